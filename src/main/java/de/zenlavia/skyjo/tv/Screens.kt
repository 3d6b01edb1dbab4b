/*
 * Draws the TV screens of the card game with Jetpack Compose: the lobby, the table with both
 * seats' grids around the middle piles, and the rules, history and result overlays. Every screen
 * reads a GameState and an AppState it is given and leaves game state alone; Target values in
 * app.focus, and lobbyRow and lobbyCol in the lobby, pick which button, pile or cell is
 * highlighted. TableScreen measures its space once, derives a single card height through
 * cardHeight and hands it down to SeatPanel, Grid and MiddleColumn, so every card on the table
 * shares one size. While being laid out, Grid and MiddleColumn write each card's on-screen
 * rectangle into the Geometry in app.geo, so those rectangles exist only after a layout pass. The
 * shared pieces at the end give all screens one look for panels, buttons, hints and overlays.
 */
package de.zenlavia.skyjo.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zenlavia.skyjo.core.ActionId
import de.zenlavia.skyjo.core.Card
import de.zenlavia.skyjo.core.CardFace
import de.zenlavia.skyjo.core.EmptySlot
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Geometry
import de.zenlavia.skyjo.core.Ink
import de.zenlavia.skyjo.core.Label
import de.zenlavia.skyjo.core.Ref
import de.zenlavia.skyjo.core.Slot
import de.zenlavia.skyjo.core.Turn
import de.zenlavia.skyjo.core.cardRect
import de.zenlavia.skyjo.core.lighten

// TV spacing.
private val GAP_MID = 16.dp
private val GAP_CELL = 6.dp
private val PANEL_PAD = 12.dp
/**
 * These fixed heights are also subtracted in cardHeight, so changing one also changes the card
 * size the table computes.
 */
private val HEADER_H = 40.dp
private val FOOTER_H = 42.dp
private val NAME_H = 22.dp

// lobby

@Composable
fun LobbyScreen(app: AppState, art: Map<String, ImageBitmap>) {
    // The lobby has two halves: the title, menu and status on the left, and the tilted card art on
    // the right.
    Row(
        Modifier.fillMaxSize().padding(horizontal = 54.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(40.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Label("ZWÖLF KARTEN, UND KEINE DAVON KENNST DU", 11.dp, Ink.gold, FontWeight.Bold, TextAlign.Center)
            Spacer(Modifier.height(8.dp)); Label("SKYJO", 44.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Label("Tausche Hohes gegen Niedriges und sammle drei gleiche in einer Spalte.", 15.dp, Ink.dim,
                align = TextAlign.Center, modifier = Modifier.width(400.dp))
            Spacer(Modifier.height(18.dp))
            // The menu has three rows chosen by app.lobbyRow: 0 is the quick game, 1 the room code
            // with its join button, 2 the rules; in row 1, lobbyCol 0 to 3 are the code letters
            // and 4 is the join button.
            Panel(padding = 16.dp) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TvButton("Schnelles Spiel", app.lobbyRow == 0, Modifier.width(392.dp))
                    Spacer(Modifier.height(12.dp)); Label("— oder gemeinsam im Raum —", 13.dp, Ink.dim); Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The cursor is only passed in row 1 and only for columns below 4. For
                        // example, lobbyRow 1 with lobbyCol 2 rings the third letter, while
                        // lobbyCol 4 passes null so no letter is ringed while the join button is
                        // lit.
                        CodeBox(app.code, if (app.lobbyRow == 1) app.lobbyCol.takeIf { it < 4 } else null, app.editingCode)
                        Spacer(Modifier.width(12.dp))
                        TvButton("Beitreten", app.lobbyRow == 1 && app.lobbyCol == 4)
                    }
                    Spacer(Modifier.height(12.dp)); TvButton("Spielregeln", app.lobbyRow == 2, Modifier.width(392.dp))
                }
            }
            Spacer(Modifier.height(14.dp))
            // The first true case wins, so a running join hides an old error, an error hides the
            // loading notice, and the key hints show only when none of these apply.
            when {
                app.joining -> Label("Verbinde…", 14.dp, Ink.dim)
                app.joinError != null -> Label(app.joinError!!, 14.dp, Ink.bad)
                !app.artReady -> Label("Kartenbilder werden geladen…", 14.dp, Ink.dim)
                app.editingCode -> KeyHint("▲▼ Zeichen · ◀▶ Stelle · OK fertig")
                else -> KeyHint("▲▼ Auswahl · OK bestätigen")
            }
        }
        LobbyArt(art)
    }
}

@Composable
private fun LobbyArt(map: Map<String, ImageBitmap>) {
    // With no images loaded, the art is left out entirely and the menu column stands alone in the
    // centred row.
    if (map.isEmpty()) return
    // Card values for the tilted 3×4 grid; null slots are shown without a value.
    val pattern = listOf(null, -2, null, 12, 7, null, 0, 12, null, 3, null, 12)
    Box(contentAlignment = Alignment.Center) {
        // The glow box comes first in the centred Box, so it is drawn beneath the card grid.
        Box(
            Modifier
                .size(400.dp, 380.dp)
                .background(
                    Brush.radialGradient(
                        listOf(Color(0x664E8FE0), Color(0x1A2A5BA0), Color.Transparent),
                    ),
                ),
        )
        // The tilt is applied in the graphics layer, so it only rotates the drawing; the layout
        // still measures the grid unrotated.
        Column(
            modifier = Modifier.graphicsLayer { rotationZ = -4f },
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            repeat(3) { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    repeat(4) { c ->
                        val v = pattern[r * 4 + c]
                        CardFace(map, v, v != null, 92.dp, dimmed = false)
                    }
                }
            }
        }
    }
}

@Composable
fun TableScreen(s: GameState, art: Map<String, ImageBitmap>, app: AppState, keepArmed: Boolean) {
    val focus = app.focus
    Box(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 14.dp)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The size is measured inside the padding, and the column counts of both seats are
            // added so that both grids fit side by side.
            val f = cardHeight(maxWidth, maxHeight, s.colsOf(0) + s.colsOf(1))
            Column(Modifier.fillMaxSize()) {
                TableHeader(s, focus)
                // weight(1f) gives this row all the height the header and footer leave; the
                // opponent sits on the left and your own seat on the right of the piles.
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

/**
 * Card height that fits both the grids side by side across the width and three card rows
 * in the height left between header and footer, clamped to 60..190 dp.
 */
private fun cardHeight(w: Dp, h: Dp, gridCols: Int): Dp {
    // A grid with c columns has c - 1 gaps, so two grids together have gridCols - 2; the value is
    // clamped so an empty table does not subtract negative gaps.
    val n = (gridCols - 2).coerceAtLeast(0)
    // This subtracts the two gaps beside the middle column, four panel paddings (two panels, two
    // sides each) and the cell gaps, divides by gridCols + 1.15 card widths, then converts a width
    // into a height.
    val byWidth = (w - GAP_MID * 2f - PANEL_PAD * 4f - GAP_CELL * n) / (gridCols + 1.15f) / 0.6667f
    // Three card rows share what remains after the header, footer, name line, two row gaps, the
    // panel padding and 8 dp of slack.
    val byHeight = (h - HEADER_H - FOOTER_H - NAME_H - GAP_CELL * 2f - PANEL_PAD * 2f - 8.dp) / 3
    // Example: with w 900, h 500 and 8 columns, byWidth is (900 - 32 - 48 - 36) / 9.15 / 0.6667 ≈
    // 128.5 and byHeight is 352 / 3 ≈ 117.3, so the cards are 117.3 dp tall.
    return minOf(byWidth, byHeight).coerceIn(60.dp, 190.dp)
}

@Composable
private fun TableHeader(state: GameState, target: Target?) {
    Row(
        Modifier.fillMaxWidth().height(HEADER_H),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label("SKYJO", 19.dp, Ink.goldLight, FontWeight.Bold)
        Spacer(Modifier.width(22.dp))
        Label("Raum ${state.room}", 16.dp, Ink.dim)
        Spacer(Modifier.width(18.dp))
        Label("Runde ${state.round}", 16.dp, Ink.dim)
        Spacer(Modifier.width(18.dp))
        val totals = state.totals
        // Missing totals count as 0, so the score line renders before any totals for the seats
        // have arrived.
        Label("Du ${totals.getOrElse(state.you) { 0 }} : ${totals.getOrElse(state.opponent) { 0 }} Gegner  (bis ${state.target})", 16.dp, Ink.dim)
        Spacer(Modifier.weight(1f))
        // Focus Head(0) lights the history button and Head(1) the rules button; hintText gives
        // both the same left/right hint.
        TvButton("Verlauf", target == Target.Head(0), compact = true)
        Spacer(Modifier.width(8.dp))
        TvButton("Regeln", target == Target.Head(1), compact = true)
    }
}

@Composable
private fun TableFooter(state: GameState, target: Target?, keepArmed: Boolean) {
    Column(
        Modifier.fillMaxWidth().height(FOOTER_H),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The single-line limit keeps a long status from wrapping and pushing the key hint out of
        // the fixed footer height.
        Label(
            statusText(state, keepArmed),
            17.dp,
            if (state.myTurn) Ink.goldLight else Ink.text,
            weight = FontWeight.Bold,
            maxLines = 1
        )
        KeyHint(hintText(state, target))
    }
}

@Composable
private fun SeatPanel(state: GameState, who: Int, art: Map<String, ImageBitmap>, app: AppState, card: Dp, mine: Boolean) {
    // During setup, and once the game is over, no seat name is highlighted, even if state.turn
    // points at a seat.
    val active = state.turn == who && !state.over && state.phase != "setup"
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The name box is exactly as wide as the grid plus the panel padding on both sides, so a
        // long name line is clipped to the panel's width.
        SeatName(state, who, active, gridWidth(card, state.colsOf(who)) + PANEL_PAD * 2)
        Panel(padding = PANEL_PAD) {
            Grid(state, who, art, app, card, mine)
        }
    }
}

// A card is about two thirds as wide as it is tall.
private fun gridWidth(card: Dp, cols: Int): Dp = card * 0.6667f * cols + GAP_CELL * (cols - 1)

@Composable
private fun Grid(
    state: GameState,
    gridIndex: Int,
    images: Map<String, ImageBitmap>,
    appState: AppState,
    card: Dp,
    mine: Boolean
) {
    // Slots are one flat row-major list: in a 4-column grid, row 2, column 1 is index 2 * 4 + 1 =
    // 9; Target.Cell and Ref use this same index.
    val gridSlots = state.grid(gridIndex)
    val cols = state.colsOf(gridIndex)
    // At least one row is always laid out, so a grid with no rows still takes one card's height,
    // filled by spacers.
    val rows = state.rows.coerceAtLeast(1)
    val cardWidth = card * 0.6667f
    val moves = appState.moves
    // A column stays visible while any of its slots still holds a card
    // or one of its cards is still leaving.
    val visible = (0 until cols).filter { col ->
        val colCards = (0 until rows).map { Ref(gridIndex, it * cols + col) }
        // A slot missing from the list gives null here, which is not true, so it counts as still
        // holding a card and keeps its column open.
        val anyLeft = (0 until rows).any { gridSlots.getOrNull(it * cols + col)?.gone != true }
        anyLeft || colCards.any { it in moves.leaving }
    }
    // The outer box always has the width of all columns, so collapsed columns leave empty room and
    // the remaining ones stay centred.
    Box(Modifier.width(gridWidth(card, cols)), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.Top) {
            for (col in 0 until cols) {
                // Keying by seat and column ties each column's animation state to that column
                // across recompositions.
                key(gridIndex, col) {
                    // Columns animate between full and zero width.
                    val amount by animateFloatAsState(
                        targetValue = if (col in visible) 1f else 0f,
                        animationSpec = tween(360), label = "spalte"
                    )
                    // The first visible column gets no leading gap.
                    val pre = if (col == visible.firstOrNull()) 0.dp else GAP_CELL
                    // Once the width reaches 0 the column is dropped from layout. Example: with a
                    // card width of 78 dp, a 6 dp gap and amount 0.5, the box is 42 dp wide;
                    // clipping is applied only mid-animation, and CenterEnd squeezes the leading
                    // gap and the card's left side away first.
                    if (amount > 0f) {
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
                                // Face-down cards are labelled 1-based as row/column: index 5 in a
                                // 4-column grid is row 1, column 1, so it is labelled "2/2".
                                val index = row * cols + col
                                val slot = gridSlots.getOrNull(index)
                                // A spacer of card size keeps the rows of neighbouring columns
                                // aligned when the list is shorter than rows × cols.
                                if (slot == null) {
                                    Spacer(Modifier.size(cardWidth, card)); continue
                                }
                                // Only your own grid can show a selection, and only for the cell
                                // whose flat index equals the focused Target.Cell.
                                val selected = mine && appState.focus == Target.Cell(index)
                                val ref = Ref(gridIndex, index)
                                // Records where the card sits on screen.
                                val locate = Modifier.onGloballyPositioned {
                                    // The rectangle is written on every position change, so
                                    // app.geo always holds the last laid-out place of each card.
                                    appState.geo.put(ref, it.cardRect())
                                }
                                when {
                                    // The order of the cases matters: an awaited card replaces
                                    // everything with an empty slot, then a gone card that is
                                    // still waiting keeps its face, and only after that does a
                                    // gone card become empty.
                                    moves.awaited(ref) ->
                                        // The slot only holds the place of the awaited card.
                                        EmptySlot(card, selected, locate)

                                    slot.gone && moves.waiting(ref) ->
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

// Deck and discard piles with their labels, followed by the actions of the current turn.
@Composable
private fun MiddleColumn(
    state: GameState, map: Map<String, ImageBitmap>, target: Target?, f: Dp, keepArmed: Boolean,
    geometry: Geometry, pendingDiscard: Card?,
) {
    val drawn = state.drawn
    // drawnFrom is compared with the strings "deck" and "discard"; any other value makes both
    // flags false, even when a card has been drawn.
    val fromDeck = drawn != null && state.drawnFrom == "deck"
    val fromDiscard = drawn != null && state.drawnFrom == "discard"
    // The middle column is 1.15 card heights wide, and its action buttons use that same width.
    val f1 = f * 1.15f
    Column(
        modifier = Modifier.width(f1),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The deck shows a value only for a card drawn from the deck that has a known value; the
        // deck is highlighted by Target.Pile(true).
        CardFace(
            map, if (fromDeck) drawn?.value else null, fromDeck && drawn?.value != null, f,
            target == Target.Pile(true), lifted = fromDeck,
            modifier = Modifier.onGloballyPositioned { geometry.markDeck(it.cardRect()) },
        )
        // While a card from the deck is out, the label says who drew it, using an empty name if
        // the opponent's name is missing; otherwise it shows the deck count.
        PileLabel(
            when {
                fromDeck && state.myTurn -> "gezogen"
                fromDeck -> "${state.names.getOrElse(state.opponent) { "" }} zieht"
                else -> "${state.deckCount} Karten"
            }, f,
        )

        // A passed pending discard takes precedence over the state's discard top, so the caller
        // can override what the pile shows.
        val discardTop = pendingDiscard ?: state.discardTop
        val discardModifier = Modifier.onGloballyPositioned { geometry.markDiscard(it.cardRect()) }
        // A card taken from the discard pile is shown in the discard spot ahead of any pending
        // discard, and this branch never highlights it.
        if (fromDiscard) {
            CardFace(
                map, drawn?.value, true, f, lifted = true,
                modifier = discardModifier,
            )
        } else if (discardTop == null) {
            EmptySlot(f, modifier = discardModifier)
        } else {
            CardFace(
                map, discardTop.value, true, f, highlighted = target == Target.Pile(false),
                modifier = discardModifier,
            )
        }
        PileLabel(if (fromDiscard) "genommen" else "Ablage", f)

        // The small spacer is added only when there is at least one action, so an empty action
        // list leaves no gap under the labels.
        val actions = Turn.actions(state)
        if (actions.isNotEmpty()) Spacer(Modifier.height(2.dp))
        for (id in actions) {
            // Any action other than KEEP is labelled "Ablegen" and drawn in Ink.bad; KEEP changes
            // its label once keepArmed is set.
            val s = if (id == ActionId.KEEP) {
                if (keepArmed) "Platz wählen" else "Behalten"
            } else {
                "Ablegen"
            }
            TvButton(
                s, target == Target.Act(id), Modifier.width(f1),
                color = if (id == ActionId.KEEP) Ink.gold else Ink.bad,
                compact = true,
            )
        }
    }
}

@Composable
private fun PileLabel(text: String, f: Dp) {
    // The label has the card's width and one line, so long pile text cannot widen the middle
    // column.
    Label(text, 11.dp, Ink.dim, align = TextAlign.Center, modifier = Modifier.width(f), maxLines = 1)
}

/** Rules shown over a scrim. */
@Composable
fun RulesOverlay() = OverlayScrim {
    Text("SKYJO · SPIELREGELN", color = Ink.warn, style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Black))
    Spacer(Modifier.height(16.dp))
    // Empty strings are kept as spacer lines; each one is still drawn in its own tinted box.
    val rules = listOf(
        "",
        "ZIEL",
        "Die Summe deiner 12 Karten zählt. Wer genau 100 trifft, halbiert.",
        "WER AM ENDE DIE NIEDRIGSTE SUMME HAT, GEWINNT.",
        "",
        "ABLAUF",
        "Jeder hat 12 verdeckte Karten. Zwei enden sofort spiegelbildlich.",
        "Pfeiltasten = Reihenfolge. Enter zieht. Enter tauscht. Oder geh gleich auf „Abwerfen“.",
        "Wer auf eine Zahl schiebt, die schon liegt, kassiert dieselbe Zahl noch einmal.",
        "Zweite Gleiche in einer Spalte verfällt alle beide.",
        "",
        "LÄUFT IN 5 ODER 10 RUNDEN",
        "Von einer Runde bleiben kaum Punkte hängen. Bis 100 reicht fast nie.",
    )
    // One modifier is built once and shared by every rule line.
    val opt = boxModifier(Ink.info)
    // Headings are found by exact string match, so a changed heading text must also be changed in
    // this condition or it is drawn like body text.
    OverlayList(rules, itemContent = {
        Text(
            it, color = if (it == "ZIEL" || it == "ABLAUF" || it == "LÄUFT IN 5 ODER 10 RUNDEN") Ink.text else Ink.sub,
            style =
                TextStyle(
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                ),
            modifier = opt,
        )
    })
}

@Composable
fun LogOverlay(log: List<String>) {
    OverlayScrim {
        Column {
            Label("Verlauf", 28.dp, Ink.goldLight, weight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // The list has a fixed 420 dp height and scrolls; asReversed gives a reversed view of
            // the log so the newest entry is on top.
            Column(
                Modifier
                    .height(420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // newest entries first
                log.asReversed().forEach { e ->
                    Label(e, 16.dp, Ink.dim)
                }
            }
            Spacer(Modifier.height(14.dp))
            KeyHint("OK oder Zurück schließt")
        }
    }
}

@Composable
fun ResultOverlay(s: GameState) {
    OverlayScrim {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val you = s.you
            // At the end of a match, the winner index decides the title, with a negative winner
            // meaning a draw. Otherwise the lower round score wins, so 12 points against 20 gives
            // "Runde für dich!".
            val title =
                if (s.phase == "matchEnd")
                    if (s.winner == you) "Du gewinnst das Spiel!"
                    else if (s.winner < 0) "Unentschieden!"
                    else "Du hast verloren."
                else
                    when {
                        s.roundPts.getOrElse(you) { 0 } < s.roundPts.getOrElse(s.opponent) { 0 } -> "Runde für dich!"
                        s.roundPts.getOrElse(you) { 0 } > s.roundPts.getOrElse(s.opponent) { 0 } -> "Runde geht an den Gegner."
                        else -> "Runde unentschieden."
                    }
            Label(title, 30.dp, Ink.gold, weight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            ResultRow("", "Raster", "Runde", "Gesamt", true)
            // Your own row always comes first, followed by the opponent's.
            listOf(you, s.opponent).forEach { pi ->
                val nm = s.names.getOrElse(pi) { "—" } + if (pi == you) " (du)" else ""
                val dbl = if (s.doubled.getOrElse(pi) { false }) "  ×2" else ""
                ResultRow(
                    nm, Turn.num(gridSum(s.grid(pi))),
                    Turn.num(s.roundPts.getOrElse(pi) { 0 }) + dbl,
                    s.totals.getOrElse(pi) { 0 }.toString()
                )
            }
            Spacer(Modifier.height(14.dp))
            Label(
                when {
                    // A negative closer means the round ended without a closer; otherwise the
                    // closer's doubled flag picks the wording.
                    s.closer < 0 -> "Die Runde endete, weil keine Karten mehr da waren."
                    s.doubled.getOrElse(s.closer) { false } ->
                        "${s.names.getOrElse(s.closer) { "" }} hat zu früh beendet — Punkte verdoppelt."
                    else -> "${s.names.getOrElse(s.closer) { "" }} hat die Runde beendet."
                },
                16.dp, Ink.dim, align = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            // Once you are ready, the button is both unfocused and disabled, and its text changes
            // to waiting.
            val ready = s.ready.getOrElse(you) { false }
            TvButton(
                when {
                    ready -> "Warte auf die andere Person…"
                    s.phase == "matchEnd" -> "Neues Spiel"
                    else -> "Nächste Runde"
                },
                !ready, enabled = !ready
            )
        }
    }
}

// Name label of one seat, with its open sum and hidden card count while a round is running.
@Composable
private fun SeatName(state: GameState, seat: Int, active: Boolean, width: Dp) {
    val builder = StringBuilder()
    val names = state.names
    // An index outside the names list shows a dash instead of throwing.
    builder.append(if (seat >= 0 && seat < names.size) names[seat] else "\u2014")
    if (seat == state.you) {
        builder.append(" (du)")
    }
    // The closer's line shows only the closing note, without the open sum and the hidden count.
    if (state.closer == seat) {
        builder.append(" \u00b7 beendet die Runde")
    } else if (!state.waiting && !state.over && state.phase != "setup") {
        val sums = state.sums
        // Out-of-range seats count as 0 both for the open sum and for the hidden count.
        builder.append(" \u00b7 offen " + Turn.num(if (seat >= 0 && seat < sums.size) sums[seat] else 0))
        val hidden = state.hidden
        builder.append(" \u00b7 " + (if (seat < 0 || seat >= hidden.size) 0 else hidden[seat]).toString() + " verdeckt")
    }
    val s = builder.toString()
    // The fixed height and the clipping keep a long name line inside NAME_H, so the grid below
    // does not move.
    Box(Modifier.width(width).height(NAME_H).clipToBounds(), contentAlignment = Alignment.Center) {
        Label(
            s,
            16.dp,
            if (active) Ink.goldLight else Ink.dim,
            FontWeight.Bold,
            maxLines = 1
        )
    }
}

/** Sum of the cards still on the grid. */
private fun gridSum(g: List<Slot>): Int = g.filter { !it.gone }.sumOf { it.value ?: 0 }

/** One line of the result overlay: a label and three right-aligned values. */
@Composable
private fun ResultRow(
    label: String,
    grid: String,
    round: String,
    total: String,
    header: Boolean = false,
) {
    // The header row is drawn dimmer and at 15 dp instead of 19 dp.
    val c = if (header) Ink.dim else Ink.text
    // The three value columns take 350 of the 560 dp, leaving 210 dp for the name through
    // weight(1f).
    Row(
        Modifier.width(560.dp).padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Label(label, if (header) 15.dp else 19.dp, c, modifier = Modifier.weight(1f))
        Label(grid, if (header) 15.dp else 19.dp, c, align = TextAlign.End, modifier = Modifier.width(120.dp))
        Label(round, if (header) 15.dp else 19.dp, c, align = TextAlign.End, modifier = Modifier.width(120.dp))
        Label(total, if (header) 15.dp else 19.dp, c, align = TextAlign.End, modifier = Modifier.width(110.dp))
    }
}

/** The central status line - who plays, what is asked. */
private fun statusText(s: GameState, keepArmed: Boolean): String =
    when {
        // Waiting comes first and shows the room code, so the code is visible before any phase
        // text applies.
        s.waiting -> "Warte auf die zweite Person — Raumcode ${s.room}"
        s.over -> ""
        // In setup, the count of your open cards drives the text: 1 open card gives "(1/2)", and
        // from 2 on you wait for the other player.
        s.phase == "setup" -> {
            val dec = s.open.getOrElse(s.you) { 0 }
            if (dec < 2) "Deck zwei deiner Karten auf ($dec/2)" else "Warte auf die andere Person…"
        }
        // Phases are matched as plain strings, and an unknown phase falls back to "…" for the
        // opponent and to an empty line on your own turn.
        !s.myTurn -> {
            val tat = when (s.phase) {
                "decide" -> "überlegt…"
                "draw" -> "ist am Zug…"
                "flip" -> "deckt auf…"
                "mustPlace" -> "setzt ein…"
                else -> "…"
            }
            "${s.names.getOrElse(s.opponent) { "" }} $tat"
        }
        else -> when (s.phase) {
            "draw" -> "Du bist dran."
            "decide" -> if (keepArmed) "Wähl den Platz, auf den die Karte kommt." else "Behalten — oder ablegen und dafür aufdecken?"
            "mustPlace" -> "Wähl den Platz, auf den die Karte kommt."
            "flip" -> "Deck eine deiner verdeckten Karten auf."
            else -> ""
        }
    }

/** The key hints for the current focus. */
private fun hintText(s: GameState, focus: Target?): String =
    when (focus) {
        // The when has no else, so it must cover every Target case, and a new Target type needs
        // its own hint here; with no focus and while waiting, the hint is empty.
        null -> if (!s.waiting) "▲ Verlauf · Regeln" else ""
        is Target.Cell -> "◀▶▲▼ Platz · OK bestätigen"
        is Target.Pile -> "▲▼ Auswahl · ▶ zum Raster · OK bestätigen"
        is Target.Act -> "▲▼ Auswahl · OK bestätigen"
        is Target.Head -> "◀▶ Auswahl · ▼ zurück zum Tisch · OK bestätigen"
    }

// shared pieces

/** A translucent panel with a gold hairline edge around [content]. */
@Composable
fun Panel(padding: Dp, content: @Composable () -> Unit) {
    // The padding comes after background and border, so it insets only the content, not the gold
    // edge.
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.background(Ink.panel, shape).border(1.dp, Ink.panelEdge, shape).padding(padding),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A button for the remote: [focused] fills it with [color], a disabled one is faded. */
@Composable
fun TvButton(
    text: String,
    focused: Boolean,
    modifier: Modifier = Modifier,
    color: Color = Ink.gold,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // Compact buttons get smaller corners, padding and text than full buttons.
    val shape = RoundedCornerShape(if (compact) 8.dp else 12.dp)
    // Alpha is applied first, so a disabled button fades its fill, border and text together; a
    // focused fill uses Ink.felt text and a lightened border for contrast.
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .background(if (focused) color else Ink.panel, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) color.lighten() else color.copy(alpha = 0.5f), shape)
            .padding(horizontal = if (compact) 12.dp else 22.dp, vertical = if (compact) 6.dp else 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(text, if (compact) 14.dp else 18.dp, if (focused) Ink.felt else Ink.text, FontWeight.Bold, maxLines = 1)
    }
}

/** The four code letters; the [cursor] letter is ringed, and filled while [editing]. */
@Composable
fun CodeBox(code: CharArray, cursor: Int?, editing: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null cursor matches no index, so no letter is ringed; the fill appears only when the
        // ringed letter is also being edited.
        code.forEachIndexed { i, c ->
            val at = i == cursor
            val shape = RoundedCornerShape(8.dp)
            Box(
                Modifier.size(44.dp, 56.dp)
                    .background(if (at && editing) Ink.gold else Ink.panel, shape)
                    .border(if (at) 2.dp else 1.dp, if (at) Ink.goldLight else Ink.panelEdge, shape),
                contentAlignment = Alignment.Center,
            ) {
                Label(c.toString(), 26.dp, if (at && editing) Ink.felt else Ink.text, FontWeight.Bold)
            }
        }
    }
}

/** A line of key hints. */
@Composable
fun KeyHint(text: String) {
    // Key hints are held to one line so they fit the fixed footer.
    Label(text, 13.dp, Ink.dim, align = TextAlign.Center, maxLines = 1)
}

/** The dim backdrop over the whole screen, with [content] centred on a panel. */
@Composable
fun OverlayScrim(content: @Composable ColumnScope.() -> Unit) {
    // The backdrop fills the screen behind the panel, and the panel is centred on it.
    Box(Modifier.fillMaxSize().background(Ink.backdrop), contentAlignment = Alignment.Center) {
        // The panel sits on the solid felt, so nothing behind it shows through the text. Its
        // padding leaves the history's fixed 420 dp list and close hint room on a 540 dp screen.
        Box(Modifier.background(Ink.felt, RoundedCornerShape(14.dp))) {
            // Overlay content is capped at 760 dp wide inside the panel.
            Panel(padding = 16.dp) { Column(Modifier.widthIn(max = 760.dp), content = content) }
        }
    }
}

/** A scrollable list of [items], each drawn by [itemContent]. */
@Composable
fun OverlayList(items: List<String>, itemContent: @Composable (String) -> Unit) {
    // The scroll state is remembered at this call site, so each list keeps its own scroll
    // position.
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEach { itemContent(it) }
    }
}

/** A full-width box tinted with [color], for one item of a list. */
fun boxModifier(color: Color): Modifier = Modifier
    .fillMaxWidth()
    .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
    .padding(horizontal = 10.dp, vertical = 4.dp)

/** One rule: a gold heading over its text. */
@Composable
fun RuleLine(title: String, text: String) {
    Column(Modifier.padding(bottom = 12.dp)) {
        Label(title, 18.dp, Ink.gold, FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Rule text wraps within at most 720 dp, so it stays inside the 760 dp overlay column.
        Label(text, 15.dp, Ink.text, modifier = Modifier.widthIn(max = 720.dp))
    }
}
