package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.GameState

@Composable
fun TableScreen(s: GameState, art: Map<String, ImageBitmap>, app: AppState, keepArmed: Boolean) {
    val focus = app.focus
    Box(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 14.dp)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val f = cardHeight(maxWidth, maxHeight, s.colsOf(0) + s.colsOf(1))
            Column(Modifier.fillMaxSize()) {
                TableHeader(s, focus)
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(GAP_MID, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SeatPanel(s, s.opponent, art, app, f, false)
                    MiddleColumn(s, art, focus, f, keepArmed, app.geo, app.moves.pendingDiscard)
                    SeatPanel(s, s.you, art, app, f, true)
                }
                TableFooter(s, focus, keepArmed)
            }
        }
    }
}

private val GAP_MID = 16.dp
private val GAP_CELL = 6.dp
private val PANEL_PAD = 12.dp
private val HEADER_H = 40.dp
private val FOOTER_H = 42.dp
private val NAME_H = 22.dp

/**
 * Card height that fits both the grids side by side across the width and three card rows
 * in the height left between header and footer, clamped to 60..190 dp.
 */
private fun cardHeight(w: Dp, h: Dp, gridCols: Int): Dp {
    // Each grid has one gap fewer than its columns, so two grids have gridCols - 2; the floor
    // keeps empty grids from giving negative gap width.
    val n = (gridCols - 2).coerceAtLeast(0)
    // Card widths plus 1.15 more fill the width left after two middle gaps, two padded panels and
    // n cell gaps; dividing by 0.6667 turns width into height. With 1000 dp and 8 columns:
    // (1000-32-48-36)/9.15/0.6667 ≈ 145 dp.
    val byWidth = (w - GAP_MID * 2f - PANEL_PAD * 4f - GAP_CELL * n) / (gridCols + 1.15f) / 0.6667f
    // Three rows share two cell gaps.
    val byHeight = (h - HEADER_H - FOOTER_H - NAME_H - GAP_CELL * 2f - PANEL_PAD * 2f - 8.dp) / 3
    return minOf(byWidth, byHeight).coerceIn(60.dp, 190.dp)
}
