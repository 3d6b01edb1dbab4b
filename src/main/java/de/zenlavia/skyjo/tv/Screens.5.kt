package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Ink
import de.zenlavia.skyjo.core.Label

private val GAP_CELL = 6.dp

private val PANEL_PAD = 12.dp

private val HEADER_H = 40.dp

private val FOOTER_H = 42.dp

@Composable
private fun TableHeader(state: GameState, target: Target) {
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
        // A player with no entry in totals shows 0 instead of failing.
        Label("Du ${totals.getOrElse(state.you) { 0 }} : ${totals.getOrElse(state.opponent) { 0 }} Gegner  (bis ${state.target})", 16.dp, Ink.dim)
        // The weighted spacer pushes both buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // Head(0) and Head(1) are the focus targets of these two buttons.
        TvButton("Verlauf", target == Target.Head(0), compact = true)
        Spacer(Modifier.width(8.dp))
        TvButton("Regeln", target == Target.Head(1), compact = true)
    }
}

@Composable
private fun TableFooter(state: GameState, target: Target, z: Boolean) {
    Column(
        Modifier.fillMaxWidth().height(FOOTER_H),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Label(
            statusText(state, z),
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
    // A seat is highlighted only on its own turn, and never once the game is over or during setup.
    val z = state.turn == who && !state.over && state.phase != "setup"
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The name bar spans the grid plus the panel padding on both sides, so it matches the
        // panel width below it. With a 90dp card and 4 columns: 90 × 0.6667 × 4 ≈ 240dp, plus 3
        // gaps of 6dp = 258dp, plus 24dp padding = 282dp.
        SeatName(state, who, z, gridWidth(card, state.colsOf(who)) + PANEL_PAD * 2)
        Panel(padding = PANEL_PAD) {
            Grid(state, who, art, app, card, mine)
        }
    }
}

// A card is about two thirds as wide as it is tall.
private fun gridWidth(card: Dp, cols: Int): Dp = card * 0.6667f * cols + GAP_CELL * (cols - 1)
