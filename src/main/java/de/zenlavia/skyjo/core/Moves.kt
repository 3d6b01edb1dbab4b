package de.zenlavia.skyjo.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Derives card flight animations from successive server states.
class Moves {

    var legs by mutableStateOf<List<Leg>>(emptyList())
        private set
    /**
     * Index of the leg now flying; -1 means none has started. awaited counts the current leg,
     * waiting only later ones.
     */
    var step by mutableStateOf(-1)
    private var legFrom: List<Set<Ref>> = emptyList()
    private var legTo: List<Set<Ref>> = emptyList()
    var leaving by mutableStateOf<Set<Ref>>(emptySet())
        private set
    var pendingDiscard by mutableStateOf<Card?>(null)
        private set

    // True while a leg at or after the current step still flies into this slot.
    fun awaited(ref: Ref) = legTo.indices.any { it >= step && ref in legTo[it] }

    // True while a leg after the current step still flies out of this slot.
    fun waiting(ref: Ref) = legFrom.indices.any { it > step && ref in legFrom[it] }

    fun clear() { legs = emptyList(); legFrom = emptyList(); legTo = emptyList(); step = -1; leaving = emptySet(); pendingDiscard = null }

    // State seen in the previous update
    private var prevIds: List<List<Int>> = emptyList()
    private var prevUp: List<List<Boolean>> = emptyList()
    private var prevVals: List<List<Int?>> = emptyList()
    private var prevGone: Set<Ref> = emptySet()
    private var prevRound = -1
    private var prevDrawn: Card? = null
    private var prevDrawnFrom = ""
    private var prevDiscard: Card? = null

    fun onState(s: GameState) {
        val ids = s.grids.map { g -> g.map { it.id } }
        val up = s.grids.map { g -> g.map { it.up } }
        val vals = s.grids.map { g -> g.map { it.value } }
        val gone = buildSet {
            s.grids.forEachIndexed { o, g -> g.forEachIndexed { i, sl -> if (sl.gone) add(Ref(o, i)) } }
        }
        // A new round resets everything and only records the state, so the fresh deal does not
        // animate.
        if (s.round != prevRound) { clear(); keep(s, ids, up, vals, gone); prevRound = s.round; return }

        val newLegs = mutableListOf<Leg>()

        // The drawn card left the hand: it went either into a slot (the replaced card
        // goes to the discard pile alongside) or straight onto the discard pile.
        if (prevDrawn != null && s.drawn == null) {
            val kept = prevDrawn!!
            var loc: Ref? = null
            for ((o, g) in s.grids.withIndex()) {
                val i = g.indexOfFirst { it.id == kept.id }
                if (i >= 0) loc = Ref(o, i)
            }
            // Any source other than "discard" is treated as the deck.
            val src = if (prevDrawnFrom == "discard") Spot.DISCARD else Spot.DECK
            if (loc != null) {
                // A known value means the drawn card was face up; otherwise its value is read from
                // the slot it landed in.
                val fresh = kept.value != null
                val value = if (fresh) kept.value else vals.getOrNull(loc.owner)?.getOrNull(loc.slot)
                // The replaced card flies from the slot to the discard pile in the same step.
                val out = s.discardTop?.value
                val revealed = prevUp.getOrNull(loc.owner)?.getOrNull(loc.slot) ?: false
                val with = listOf(Leg(Anchor(Spot.SLOT, loc), Anchor(Spot.DISCARD), out, revealed,
                                      true, !revealed))
                newLegs.add(Leg(Anchor(src), Anchor(Spot.SLOT, loc), value, fresh, true, !fresh, with))
            } else if (s.discardTop?.id == kept.id) {
                newLegs.add(Leg(Anchor(src), Anchor(Spot.DISCARD), s.discardTop?.value, kept.value != null, true, kept.value == null))
            }
        }

        // Slots cleared since the last state fly to the discard pile together in one leg.
        val vanished = (gone - prevGone).sortedBy { it.slot }
        if (vanished.isNotEmpty()) {
            val each = vanished.map { r ->
                val value = vals.getOrNull(r.owner)?.getOrNull(r.slot) ?: prevVals.getOrNull(r.owner)?.getOrNull(r.slot)
                Leg(Anchor(Spot.SLOT, r), Anchor(Spot.DISCARD), value, true, true)
            }
            // The lowest slot leads and carries the others in with, so all cleared slots fly in
            // one step.
            newLegs.add(each.first().copy(with = each.drop(1)))
        }
        // When nothing moved, the previous legs and step are left as they are.
        if (newLegs.isNotEmpty()) {
            // Restart at -1; legFrom and legTo are indexed like legs, each set also covering that
            // leg's with legs.
            legs = newLegs; step = -1
            val all = newLegs.map { listOf(it) + it.with }
            legFrom = all.map { it.mapNotNull { p -> p.from.ref.takeIf { p.from.spot == Spot.SLOT } }.toSet() }
            legTo = all.map { it.mapNotNull { p -> p.to.ref.takeIf { p.to.spot == Spot.SLOT } }.toSet() }
            leaving = legFrom.flatten().toSet()
            // Keep showing the previous discard top while a card is still flying onto the pile.
            pendingDiscard = if (newLegs.any { it.to.spot == Spot.DISCARD || it.with.any { p -> p.to.spot == Spot.DISCARD } })
                prevDiscard else null
        }

        // The snapshot is taken on every update, animated or not.
        keep(s, ids, up, vals, gone)
    }

    private fun keep(s: GameState, ids: List<List<Int>>, up: List<List<Boolean>>,
                     vals: List<List<Int?>>, gone: Set<Ref>) {
        prevIds = ids; prevUp = up; prevVals = vals; prevGone = gone
        prevDrawn = s.drawn; prevDrawnFrom = s.drawnFrom; prevDiscard = s.discardTop
    }
}
