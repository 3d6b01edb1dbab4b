package de.zenlavia.skyjo.core

// One end of a card flight: a pile, or with [ref] a grid slot.
data class Anchor(val spot: Spot, val ref: Ref? = null)
