package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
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
import de.zenlavia.skyjo.core.Turn
import de.zenlavia.skyjo.core.cardRect

// Deck and discard piles with their labels, followed by the actions of the current turn.
@Composable
private fun MiddleColumn(
    state: GameState, map: Map<String, ImageBitmap>, target: Target?, f: Dp, z: Boolean,
    geometry: Geometry, card: Card?,
) {
    val drawn = state.drawn
    // drawnFrom counts only while a card is drawn, so a leftover drawnFrom with no drawn card
    // lifts neither pile.
    val fromDeck = drawn != null && state.drawnFrom == "deck"
    val fromDiscard = drawn != null && state.drawnFrom == "discard"
    // The column and buttons are 15% wider than a card, e.g. 100.dp gives 115.dp.
    val f1 = f * 1.15f
    Column(
        modifier = Modifier.width(f1),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The deck shows a value only for a card just drawn from it; otherwise it gets null.
        CardFace(
            map, if (fromDeck) drawn?.value else null, fromDeck && drawn?.value != null, f,
            target == Target.Pile(true), lifted = fromDeck,
            modifier = Modifier.onGloballyPositioned { geometry.markDeck(it.cardRect()) },
        )
        PileLabel(
            when {
                fromDeck && state.myTurn -> "gezogen"
                // Without a name for state.opponent, the label falls back to an empty name before
                // " zieht".
                fromDeck -> "${state.names.getOrElse(state.opponent) { "" }} zieht"
                else -> "${state.deckCount} Karten"
            }, f,
        )

        // An explicitly passed card takes precedence over the state's discard top, so the caller
        // can override what the pile shows.
        val discardTop = card ?: state.discardTop
        val discardModifier = Modifier.onGloballyPositioned { geometry.markDiscard(it.cardRect()) }
        // All three branches get the same discard modifier, so geometry.markDiscard receives the
        // slot's bounds whether it shows the taken card, an empty slot or the top card.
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

        val actions = Turn.actions(state)
        // The gap is added only when there are buttons below it.
        if (actions.isNotEmpty()) Spacer(Modifier.height(2.dp))
        for (id in actions) {
            // Any action other than KEEP is labelled "Ablegen" and drawn in the bad colour.
            val s = if (id == ActionId.KEEP) {
                if (z) "Platz wählen" else "Behalten"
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
    Label(text, 11.dp, Ink.dim, align = TextAlign.Center, modifier = Modifier.width(f), maxLines = 1)
}

/** Rules shown over a scrim. */
@Composable
fun RulesOverlay() = OverlayScrim {
    Text("SKYJO · SPIELREGELN", color = Ink.warn, style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Black))
    Spacer(Modifier.height(16.dp))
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
    val opt = boxModifier(Ink.info)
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
