/*
 * Supplies the content of the rules overlay as a composable value. A vertically scrolling column,
 * whose scroll position is remembered across recompositions, shows a bold gold title, five German
 * RuleLine sections and a closing KeyHint. The sections explain the goal, a turn, clearing
 * columns, ending a round and scoring.
 */
package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.zenlavia.skyjo.core.Ink
import de.zenlavia.skyjo.core.Label

/** Scrollable rules overlay content. */
internal val RULES_LAMBDA: @Composable () -> Unit = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The title is larger than the rule text below it.
            Label("Skyjo — Spielregeln", 30.dp, Ink.goldLight, FontWeight.Bold)
            // Spacer that separates the title from the first rule.
            Spacer(Modifier.height(18.dp))
            RuleLine("Ziel",
                "Zwölf verdeckte Karten im 3 × 4-Raster, zwei davon zu Beginn aufdecken. Am Ende zählt die niedrigste Summe. Das Deck reicht von −2 bis 12.")
            RuleLine("Dein Zug",
                "Vom Nachziehstapel ziehen und die Karte auf einen Platz legen — oder abwerfen und dafür eine verdeckte Karte aufdecken. Von der Ablage genommen wird immer eingesetzt.")
            // Explains that three matching face-up cards in a column drop out, score zero and stay
            // removed in later rounds, until someone reaches 100.
            RuleLine("Spalten räumen",
                "Liegen in einer Spalte alle drei Karten offen und tragen denselben Wert, fällt die ganze Spalte weg und zählt null. Dreimal die 12 sind so nicht 36 Punkte, sondern gar keine. Und sie bleibt weg: die nächste Runde spielst du mit einem schmaleren Raster — bis jemand 100 erreicht.")
            RuleLine("Runde beenden",
                "Wer alle seine Plätze offen hat, beendet die Runde; die andere Person hat danach noch genau einen Zug.")
            // Explains that the player who ends the round must be strictly lowest, or their sum is
            // doubled.
            RuleLine("Punkte",
                "Jede Person bekommt ihre eigene Summe. Wer beendet, muss allein am niedrigsten liegen — sonst wird die Summe verdoppelt, bei Gleichstand ebenfalls. Wer 100 erreicht, beendet das Spiel; es gewinnt, wer dann weniger hat.")
            Spacer(Modifier.height(10.dp))
            // Tells the player that OK or Back closes the overlay.
            KeyHint("OK oder Zurück schließt")
        }
    }
