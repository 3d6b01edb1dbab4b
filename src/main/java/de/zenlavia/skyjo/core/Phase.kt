/*
 * String names of game phases; Turn compares GameState.phase against them to decide allowed
 * actions.
 */
package de.zenlavia.skyjo.core

object Phase {
    const val SETUP = "setup"
    const val FLIP = "flip"
    const val DRAW = "draw"
    const val MUST_PLACE = "mustPlace"
    const val DECIDE = "decide"
    const val ROUND_END = "roundEnd"
    const val MATCH_END = "matchEnd"
}
