package de.zenlavia.skyjo.core

// A slot in a player's grid.
data class Ref(val owner: Int, val slot: Int)
