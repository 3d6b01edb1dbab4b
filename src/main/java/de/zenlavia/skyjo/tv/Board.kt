package de.zenlavia.skyjo.tv

import de.zenlavia.skyjo.core.ActionId

/**
 * One navigable layout: card slots + action piles + the head. Rebuilt on every
 * refresh from the current game state.
 */
data class Board(
    val cells: List<Int>,
    val piles: List<Target.Pile>,
    val actions: List<ActionId>,
    val cols: Int,
) {
    /** Every vertical slot — piles first, then the action buttons. */
    val column: List<Target> = piles + actions.map { Target.Act(it) }

    val head: List<Target> = listOf(Target.Head(0), Target.Head(1))

    /**
     * The order here (column, cells, head) feeds the refresh signature, so reordering it counts as
     * a layout change.
     */
    val all: List<Target> = column + cells.map { Target.Cell(it) } + head

    fun has(t: Target) = t in all

    /**
     * With 4 columns, slot 5 is row 1, column 1.
     */
    fun row(slot: Int) = slot / cols
    fun col(slot: Int) = slot % cols
}
