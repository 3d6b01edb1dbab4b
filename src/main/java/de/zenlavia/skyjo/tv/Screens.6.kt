package de.zenlavia.skyjo.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.CardFace
import de.zenlavia.skyjo.core.EmptySlot
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Ref
import de.zenlavia.skyjo.core.cardRect

private val GAP_CELL: Dp = 6.dp

@Composable
private fun Grid(
    state: GameState,
    gridIndex: Int,
    images: Map<String, ImageBitmap>,
    appState: AppState,
    card: Dp,
    focused: Boolean
) {
    val gridSlots = state.grid(gridIndex)
    val cols = state.colsOf(gridIndex)
    // With zero rows every column would test empty and vanish; at least one row is always checked.
    val rows = state.rows.coerceAtLeast(1)
    // Width is two thirds of the height, e.g. 90dp tall gives about 60dp wide.
    val cardWidth = card * 0.6667f
    val moves = appState.moves
    // A column stays visible while any of its slots still holds a card
    // or one of its cards is still leaving.
    val visible = (0 until cols).filter { col ->
        val colCards = (0 until rows).map { Ref(gridIndex, it * cols + col) }
        // A slot index past the end of the list counts as still holding a card, keeping the column
        // visible.
        val anyLeft = (0 until rows).any { gridSlots.getOrNull(it * cols + col)?.gone != true }
        anyLeft || colCards.any { it in moves.leaving }
    }
    // Width is taken from the full column count, not only the visible columns.
    Box(Modifier.width(gridWidth(card, cols)), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.Top) {
            for (col in 0 until cols) {
                // Keying by grid and column ties each animation state to its own column.
                key(gridIndex, col) {
                    // Columns animate between full and zero width.
                    val amount by animateFloatAsState(
                        targetValue = if (col in visible) 1f else 0f,
                        animationSpec = tween(360), label = "spalte"
                    )
                    // The first visible column gets no leading gap.
                    val pre = if (col == visible.firstOrNull()) 0.dp else GAP_CELL
                    // Skipping a fully collapsed column removes it from layout entirely, so it
                    // takes no leading gap either.
                    if (amount > 0f) {
                        // The card and its leading gap shrink together; at 0.5 with a 60dp card
                        // and 6dp gap the box is 33dp wide. Clipping applies only mid-animation,
                        // and end alignment makes the left side disappear first.
                        Box(
                            Modifier
                                .width((cardWidth + pre) * amount)
                                .then(if (amount < 1f) Modifier.clipToBounds() else Modifier),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(GAP_CELL),
                            horizontalAlignment = Alignment.Start
                        ) {
                            for (row in 0 until rows) {
                                // Slots are row-major, e.g. row 1, column 2 in a four-column grid
                                // is index 6.
                                val index = row * cols + col
                                val slot = gridSlots.getOrNull(index)
                                if (slot == null) {
                                    // A card-sized spacer keeps the rows aligned where a slot is
                                    // missing.
                                    Spacer(Modifier.size(cardWidth, card)); continue
                                }
                                val selected = focused && appState.focus == Target.Cell(index)
                                val rawRef = Ref(gridIndex, index)
                                // Records where the card sits on screen.
                                val locate = Modifier.onGloballyPositioned {
                                    appState.geo[rawRef] = it.cardRect()
                                }
                                when {
                                    // Order matters: an awaited slot shows empty even if its card
                                    // is gone and waiting.
                                    moves.awaited(rawRef) ->
                                        // The slot only holds the place of the awaited card.
                                        EmptySlot(card, selected, locate)

                                    // The face is forced up here, whatever slot.up holds.
                                    slot.gone && moves.waiting(rawRef) ->
                                        // A gone card that is still waiting keeps showing its face.
                                        CardFace(
                                            images, slot.value, true, card, selected,
                                            modifier = locate
                                        )

                                    slot.gone -> EmptySlot(card, selected, locate)
                                    else -> CardFace(
                                        images, slot.value, slot.up, card, selected,
                                        label = if (slot.up) null else "${row + 1}/${col + 1}",
                                        modifier = locate
                                    )
                                }
                            }
                        }
                        }
                    }
                }
            }
        }
    }
}
