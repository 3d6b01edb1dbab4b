package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Ink
import de.zenlavia.skyjo.core.Label
import de.zenlavia.skyjo.core.Turn

private val NAME_H: Dp = 22.dp

// Name label of one seat, with its open sum and hidden card count while a round is running.
@Composable
private fun SeatName(state: GameState, seat: Int, active: Boolean, width: Dp) {
    val builder = StringBuilder()
    val names = state.names
    builder.append(if (seat >= 0 && seat < names.size) names[seat] else "\u2014")
    if (seat == state.you) {
        builder.append(" (du)")
    }
    // The closing seat shows only the closing note, so its sum and hidden count are dropped once
    // it ends the round.
    if (state.closer == seat) {
        builder.append(" \u00b7 beendet die Runde")
    } else if (!state.waiting && !state.over && state.phase != "setup") {
        val sums = state.sums
        // A seat outside the sums or hidden lists shows 0 rather than failing.
        builder.append(" \u00b7 offen " + Turn.num(if (seat >= 0 && seat < sums.size) sums[seat] else 0))
        val hidden = state.hidden
        builder.append(" \u00b7 " + (if (seat < 0 || seat >= hidden.size) 0 else hidden[seat]).toString() + " verdeckt")
    }
    val s = builder.toString()
    // Fixed height with clipping keeps a long label from growing the seat row.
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
