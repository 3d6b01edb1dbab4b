package de.zenlavia.skyjo.core

/**
 * One animation leg — symbolic [from]/[to] anchors plus the event payload. Geometry is derived at
 * animation time from the anchors; [with] holds sub-legs that run alongside this one (a
 * simultaneous group).
 */
data class Leg(
    val from: Anchor,
    val to: Anchor,
    /** The card value, or null for a face-down back. */
    val value: Int? = null,
    val faceUp: Boolean = false,
    val faceEnd: Boolean = true,
    val flip: Boolean = false,
    /** Sub-legs that fly simultaneously with this one. */
    val with: List<Leg> = emptyList(),
)
