package de.zenlavia.skyjo.core

// Where a card sits: deck, discard pile or a grid slot.
enum class Spot { DECK, DISCARD, SLOT }
