package de.zenlavia.skyjo.core

// Which actions the local player may take in the current state.
object Turn {
    // Alphabet for game codes; leaves out I, O, 0 and 1.
    const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Uses a Unicode minus sign, so -3 becomes "−3".
     */
    fun num(v: Int): String = if (v < 0) "−${-v}" else v.toString()

    fun actions(s: GameState): List<ActionId> {
        if (s.waiting || s.over || !s.myTurn || s.phase != Phase.DECIDE) return emptyList()
        val hidden = s.hidden.getOrElse(s.you) { 0 }
        // TOSS is offered only while the player still has hidden cards; a missing count means 0.
        return if (hidden > 0) listOf(ActionId.KEEP, ActionId.TOSS) else listOf(ActionId.KEEP)
    }

    fun canDraw(s: GameState) = s.myTurn && s.phase == Phase.DRAW && !s.waiting && !s.over

    // Whether the player may pick one of their own slots.
    fun canPickMine(s: GameState, slot: Slot, keepArmed: Boolean): Boolean {
        if (s.over || s.waiting || slot.gone) return false
        // During setup up to two face-down cards may be opened, whoever's turn it is.
        if (s.phase == Phase.SETUP) return s.open.getOrElse(s.you) { 0 } < 2 && !slot.up
        if (!s.myTurn) return false
        return when (s.phase) {
            Phase.DECIDE -> keepArmed
            Phase.MUST_PLACE -> true
            Phase.FLIP -> !slot.up
            else -> false
        }
    }
}
