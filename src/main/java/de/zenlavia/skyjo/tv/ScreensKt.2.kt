package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.Ink
import de.zenlavia.skyjo.core.Label
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Slot

/** Sum of the cards still on the grid. */
private fun gridSum(g: List<Slot>): Int = g.filter { !it.gone }.sumOf { it.value ?: 0 }

/** One line of the result overlay: a label and three right-aligned values. */
@Composable
private fun ResultRow(
    vorlage: String,
    wert: String,
    gesamt: String,
    strafe: String,
    dick: Boolean = false,
) {
    // A dick row is drawn dimmer and at 15 dp instead of 19 dp.
    val c = if (dick) Ink.dim else Ink.text
    Row(
        Modifier.width(560.dp).padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The value columns take a fixed 120 + 120 + 110 = 350 dp, leaving the label the other 210
        // dp of the 560 dp row.
        Label(vorlage, if (dick) 15.dp else 19.dp, c, modifier = Modifier.weight(1f))
        Label(wert, if (dick) 15.dp else 19.dp, c, align = TextAlign.End, modifier = Modifier.width(120.dp))
        Label(gesamt, if (dick) 15.dp else 19.dp, c, align = TextAlign.End, modifier = Modifier.width(120.dp))
        Label(strafe, if (dick) 15.dp else 19.dp, c, align = TextAlign.End, modifier = Modifier.width(110.dp))
    }
}

/** The central status line - who plays, what is asked. */
private fun statusText(s: GameState, keepArmed: Boolean): String =
    when {
        // Checked first, so the room code shows while waiting even if over or phase are set.
        s.waiting -> "Warte auf die zweite Person — Raumcode ${s.room}"
        s.over -> ""
        s.phase == "setup" -> {
            // Count of your face-up cards in setup; no entry for s.you counts as 0, giving
            // "(0/2)".
            val dec = s.open.getOrElse(s.you) { 0 }
            if (dec < 2) "Deck zwei deiner Karten auf ($dec/2)" else "Warte auf die andere Person…"
        }
        // An unknown phase shows only "…", and a missing opponent name leaves a leading space.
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
private fun hintText(s: GameState, fokus: Target?): String =
    when (fokus) {
        // With no focus, the history hint is hidden while waiting.
        null -> if (!s.waiting) "▲ Verlauf · Regeln" else ""
        is Target.Cell -> "◀▶▲▼ Platz · OK bestätigen"
        is Target.Pile -> "▲▼ Auswahl · ▶ zum Raster · OK bestätigen"
        is Target.Act -> "▲▼ Auswahl · OK bestätigen"
        is Target.Head -> "◀▶ Auswahl · ▼ zurück zum Tisch · OK bestätigen"
    }
