package de.zenlavia.skyjo.tv

/** Which overlay is open. */
enum class Overlay { NONE, RULES, LOG, RESULT }
