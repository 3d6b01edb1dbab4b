package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Ink
import de.zenlavia.skyjo.core.Label
import de.zenlavia.skyjo.core.Turn

@Composable
fun LogOverlay(log: List<String>) {
    OverlayScrim {
        Column {
            Label("Verlauf", 28.dp, Ink.goldLight, weight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // The fixed height with scrolling keeps a long log from pushing the close hint off
            // screen.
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
            val title =
                if (s.phase == "matchEnd")
                    // Only an exact match with you is a win; a negative winner means a draw.
                    if (s.winner == you) "Du gewinnst das Spiel!"
                    else if (s.winner < 0) "Unentschieden!"
                    else "Du hast verloren."
                else
                    when {
                        // Lower round points win the round, so a smaller score for you reads as
                        // your win; a missing entry counts as 0.
                        s.roundPts.getOrElse(you) { 0 } < s.roundPts.getOrElse(s.opponent) { 0 } -> "Runde für dich!"
                        s.roundPts.getOrElse(you) { 0 } > s.roundPts.getOrElse(s.opponent) { 0 } -> "Runde geht an den Gegner."
                        else -> "Runde unentschieden."
                    }
            Label(title, 30.dp, Ink.gold, weight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            ResultRow("", "Raster", "Runde", "Gesamt", true)
            // Rows always list you first, whatever your player index is.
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
                    // A negative closer means nobody closed the round; it is checked first so that
                    // closer is never used as an index below.
                    s.closer < 0 -> "Die Runde endete, weil keine Karten mehr da waren."
                    s.doubled.getOrElse(s.closer) { false } ->
                        "${s.names.getOrElse(s.closer) { "" }} hat zu früh beendet — Punkte verdoppelt."
                    else -> "${s.names.getOrElse(s.closer) { "" }} hat die Runde beendet."
                },
                16.dp, Ink.dim, align = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            // A missing ready entry counts as not ready. Once ready, the button is disabled and
            // shows the waiting text until the next state arrives.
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
