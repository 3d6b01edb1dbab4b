/*
 * Builds a focus board from the game state and moves arrow-key focus across it. build gathers the
 * own grid slots that can be picked now, the deck and discard piles when drawing is allowed, and
 * the turn actions. step takes the current Target and a direction character ('l', 'r', 'u', 'd')
 * and returns a neighbour from the board's cell grid, its left-hand column list or its head row,
 * or null to keep focus where it is.
 */
package de.zenlavia.skyjo.tv

import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Turn

/** Arrow-key focus movement across the board. */
object Nav {
    fun build(s: GameState?, keepArmed: Boolean): Board {
        // With no state, or while waiting, every list is empty, so primary returns null and steps
        // from the head find nothing.
        if (s == null || s.waiting) return Board(emptyList(), emptyList(), emptyList(), 4)
        val me = s.you
        val hand = s.grid(me)
        // Cells hold slot indices, and only slots that Turn.canPickMine accepts under keepArmed
        // can take focus.
        val cells = hand.indices.filter { Turn.canPickMine(s, hand[it], keepArmed) }
        val canDraw = Turn.canDraw(s)
        val piles = buildList {
            // The deck is offered only if a draw is allowed and it still has cards; the discard
            // pile only if it has a top card. The deck always comes first.
            if (canDraw && s.deckCount > 0) add(Target.Pile(deck = true))
            if (canDraw && s.discardTop != null) add(Target.Pile(deck = false))
        }
        return Board(cells, piles, Turn.actions(s), s.colsOf(me))
    }

    /**
     * Focus goes to the first pickable cell; without one it goes to the first column entry, or to
     * null on an empty board.
     */
    fun primary(b: Board): Target? =
        b.cells.firstOrNull()?.let { Target.Cell(it) } ?: b.column.firstOrNull()

    /** One step from [from] in [dir]; null to stay put. */
    fun step(b: Board, from: Target, dir: Char): Target? = when (from) {
        is Target.Head -> when (dir) {
            'l' -> b.head.getOrNull(from.index - 1)
            'r' -> b.head.getOrNull(from.index + 1)
            'd' -> primary(b)
            else -> null
        }
        is Target.Cell -> cellStep(b, from.slot, dir)
        else -> columnStep(b, from, dir)
    }

    private fun columnStep(b: Board, from: Target, dir: Char): Target? {
        // indexOf relies on Target value equality; a focus not in the column list stays put.
        val i = b.column.indexOf(from)
        if (i < 0) return null
        return when (dir) {
            'u' -> b.column.getOrNull(i - 1) ?: b.head.firstOrNull()
            'd' -> b.column.getOrNull(i + 1)
            'r' -> nearestCell(b, i.coerceAtMost(rows(b) - 1), 0)
            else -> null
        }
    }

    /**
     * One row when the board has zero columns, otherwise three.
     */
    private fun rows(b: Board) = if (b.cols == 0) 1 else 3

    private fun cellStep(b: Board, slot: Int, dir: Char): Target? {
        val r = b.row(slot)
        val c = b.col(slot)
        // Up falls back to the first head entry. Left falls back to the column entry at row r,
        // clamped to the column's last index and kept at zero or above, so an empty column gives
        // null. Right has no fallback.
        return when (dir) {
            'd' -> nearestCell(b, r + 1, c, preferDown = true)
            'u' -> nearestCell(b, r - 1, c, preferDown = false) ?: b.head.firstOrNull()
            'l' -> b.cells.filter { b.row(it) == r && b.col(it) < c }
                .maxByOrNull { b.col(it) }?.let { Target.Cell(it) }
                ?: b.column.getOrNull(r.coerceAtMost((b.column.lastIndex).coerceAtLeast(0)))
            'r' -> b.cells.filter { b.row(it) == r && b.col(it) > c }
                .minByOrNull { b.col(it) }?.let { Target.Cell(it) }
            else -> null
        }
    }

    /** Slot nearest to [col] in the first row, walked from [row], that has one; [preferDown]
     *  picks the direction, null walks all rows ordered by distance from [row]. */
    private fun nearestCell(b: Board, row: Int, col: Int, preferDown: Boolean? = null): Target? {
        val rows = when (preferDown) {
            // Going down from row 3 gives an empty range, so no cell is found.
            true -> (row..2).toList()
            false -> (row downTo 0).toList()
            // Rows are ordered by distance from row, and the stable sort keeps the lower row first
            // on a tie. For row 1 the order is 1, 0, 2.
            null -> (0..2).sortedBy { kotlin.math.abs(it - row) }
        }
        for (y in rows) {
            val line = b.cells.filter { b.row(it) == y }
            if (line.isEmpty()) continue
            // On a column-distance tie, minBy keeps the earliest slot in cells order.
            return Target.Cell(line.minBy { kotlin.math.abs(b.col(it) - col) })
        }
        return null
    }
}
