package de.zenlavia.skyjo.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The live map of where every card slot and pile can be found on screen.
 * [resolve] turns an intent-level [Leg] into concrete dealer coordinates read from those rects, so
 * the choreography works with anchors only and the animator with rects only.
 */
class Geometry {
    /**
     * Snapshot state map, so readers recompose on change; a later put for the same ref replaces
     * the earlier rect.
     */
    val slots = mutableStateMapOf<Ref, Rect>()

    /** Measured rect of the deck pile, observable as snapshot state. */
    var deck by mutableStateOf<Rect?>(null)

    /** Measured rect of the discard pile, observable as snapshot state. */
    var discard by mutableStateOf<Rect?>(null)

    /** The dealer's own top-left; [resolve] translates rects by `-origin` into dealer space. */
    var origin: Offset = Offset.Zero

    /** Records the rect for [ref]. */
    fun put(ref: Ref, r: Rect) {
        slots[ref] = r
    }

    fun markDeck(r: Rect) {
        deck = r
    }

    fun markDiscard(r: Rect) {
        discard = r
    }

    /**
     * Resolves [leg]'s symbolic anchors to `(from, to)` rects for the animator, or `null` while either
     * endpoint hasn't been measured yet.
     */
    fun resolve(leg: Leg): Pair<Rect, Rect>? {
        val a = rect(leg.from) ?: return null
        val b = rect(leg.to) ?: return null
        // Both rects shift by the same -origin, so a slot at (120, 300) with origin (20, 100)
        // arrives at (100, 200) in dealer space.
        return a.translate(-origin.x, -origin.y) to b.translate(-origin.x, -origin.y)
    }

    /** The recorded rect an [Anchor] refers to, or `null` if it isn't known yet. */
    private fun rect(anchor: Anchor): Rect? = when (anchor.spot) {
        Spot.DECK -> deck
        Spot.DISCARD -> discard
        // A SLOT anchor without a ref yields null, so resolve skips that leg like an unmeasured
        // one.
        Spot.SLOT -> anchor.ref?.let { slots[it] }
    }
}
