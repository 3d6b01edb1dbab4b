package de.zenlavia.skyjo.core

// The buttons of the decide phase: keep the drawn card, or toss it and flip a hidden one.
enum class ActionId { KEEP, TOSS }
