package de.zenlavia.skyjo.tv

import de.zenlavia.skyjo.core.ActionId
import de.zenlavia.skyjo.core.Card
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Moves
import de.zenlavia.skyjo.core.Ref
import de.zenlavia.skyjo.core.Spot
import de.zenlavia.skyjo.core.Turn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs: focus steps, permissions per phase, flight legs, state defaults. */
class RulesTest {
    private fun state(json: String) = GameState.from(JSONObject(json))

    /** Your grid of 12 slots, ids 0..11; [up] slots face up with value 5, [gone] slots cleared. */
    private fun mine(phase: String, turn: Int = 0, up: Set<Int> = emptySet(), gone: Set<Int> = emptySet(), more: String = "") = state(
        """{"phase":"$phase","turn":$turn,"round":1,"grids":[[${(0 until 12).joinToString(",") {
            """{"id":$it,"up":${it in up},"gone":${it in gone}${if (it in up || it in gone) ",\"val\":5" else ""}}"""
        }}]]$more}"""
    )

    @Test fun navStepsAcrossCellsColumnAndHead() {
        val b = Board((0 until 12).toList(), listOf(Target.Pile(true), Target.Pile(false)), emptyList(), 4)
        // Left off the grid lands on the column entry of that row, clamped to the last.
        assertEquals(Target.Pile(false), Nav.step(b, Target.Cell(8), 'l'))
        assertEquals(Target.Pile(true), Nav.step(b, Target.Cell(0), 'l'))
        assertEquals(Target.Head(0), Nav.step(b, Target.Cell(2), 'u'))
        assertNull(Nav.step(b, Target.Cell(9), 'd'))
        assertEquals(Target.Cell(4), Nav.step(b, Target.Pile(false), 'r'))
        assertEquals(Target.Head(0), Nav.step(b, Target.Pile(true), 'u'))
        assertEquals(Target.Cell(0), Nav.step(b, Target.Head(1), 'd'))
        assertNull(Nav.step(b, Target.Head(0), 'l'))

        // Only some cells focusable: down skips the empty row; right from a pile falls back to the
        // nearest row, the upper one on a tie.
        val sparse = Board(listOf(1, 11), listOf(Target.Pile(true), Target.Pile(false)), emptyList(), 4)
        assertEquals(Target.Cell(11), Nav.step(sparse, Target.Cell(1), 'd'))
        assertEquals(Target.Cell(1), Nav.step(sparse, Target.Pile(false), 'r'))
        assertEquals(Target.Pile(true), Nav.primary(Board(emptyList(), listOf(Target.Pile(true)), emptyList(), 4)))
    }

    @Test fun navBuildsOnlyWhatMayBeChosen() {
        assertTrue(Nav.build(mine("draw", more = ""","waiting":true"""), false).all.none { it !is Target.Head })
        val draw = Nav.build(mine("draw", more = ""","deckCount":0,"discardTop":{"id":50,"val":1}"""), false)
        assertEquals(listOf(Target.Pile(false)), draw.piles)
        assertEquals(3, Nav.build(mine("flip", up = setOf(0, 1, 2, 3, 4, 5, 6, 7, 8)), false).cells.size)
    }

    @Test fun turnPermitsPerPhase() {
        val hidden = ""","hidden":[3,3]"""
        assertEquals(listOf(ActionId.KEEP, ActionId.TOSS), Turn.actions(mine("decide", more = hidden)))
        assertEquals(listOf(ActionId.KEEP), Turn.actions(mine("decide", more = ""","hidden":[0,3]""")))
        assertEquals(emptyList<ActionId>(), Turn.actions(mine("decide", turn = 1, more = hidden)))
        assertTrue(Turn.canDraw(mine("draw")))
        assertFalse(Turn.canDraw(mine("draw", more = ""","waiting":true""")))
        assertFalse(Turn.canDraw(mine("decide")))

        val s = mine("setup", turn = 1, up = setOf(0), gone = setOf(4))
        val slots = s.grid(0)
        // Setup: any hidden card of one's own while fewer than two are open, whoever's turn.
        assertTrue(Turn.canPickMine(s, slots[1], false))
        assertFalse(Turn.canPickMine(s, slots[0], false))
        assertFalse(Turn.canPickMine(s, slots[4], false))
        assertFalse(Turn.canPickMine(mine("setup", more = ""","open":[2,0]"""), slots[1], false))
        assertFalse(Turn.canPickMine(mine("decide"), slots[1], false))
        assertTrue(Turn.canPickMine(mine("decide"), slots[0], true))
        assertTrue(Turn.canPickMine(mine("mustPlace"), slots[0], false))
        assertFalse(Turn.canPickMine(mine("flip"), slots[0], false))
        assertFalse(Turn.canPickMine(mine("mustPlace", turn = 1), slots[1], false))
        assertFalse(Turn.canPickMine(mine("roundEnd"), slots[1], false))
    }

    @Test fun movesDeriveLegsFromSuccessiveStates() {
        val moves = Moves()
        // The first state of a round only records.
        moves.onState(mine("decide", more = ""","drawn":{"id":60,"val":9},"drawnFrom":"discard","discardTop":{"id":40,"val":2}"""))
        assertTrue(moves.legs.isEmpty())
        // Tossed: the drawn card flies from its pile straight onto the discard.
        moves.onState(mine("flip", more = ""","discardTop":{"id":60,"val":9}"""))
        val toss = moves.legs.single()
        assertEquals(listOf(Spot.DISCARD, Spot.DISCARD, null), listOf(toss.from.spot, toss.to.spot, toss.to.ref))
        assertEquals(9, toss.value)
        assertEquals(Card(40, 2), moves.pendingDiscard)

        // A column cleared: its slots fly to the discard in one step, the lowest leading.
        moves.onState(mine("draw", gone = setOf(1, 5, 9)))
        val clear = moves.legs.single()
        assertEquals(Ref(0, 1), clear.from.ref)
        assertEquals(listOf(Ref(0, 5), Ref(0, 9)), clear.with.map { it.from.ref })
        assertEquals(setOf(Ref(0, 1), Ref(0, 5), Ref(0, 9)), moves.leaving)
        assertTrue(moves.waiting(Ref(0, 9)))
        moves.step = 0
        assertFalse(moves.waiting(Ref(0, 9)))

        // A new round resets without animating.
        moves.onState(mine("setup", more = ""","round":2"""))
        assertTrue(moves.legs.isEmpty() && moves.leaving.isEmpty())
    }

    @Test fun gameStateFallsBackForAbsentKeys() {
        val s = state("""{"grids":[[{"id":3}]],"gridCols":[2],"drawn":{"id":7,"val":null}}""")
        assertEquals(listOf(-1, -1, 100, 4, 3), listOf(s.closer, s.winner, s.target, s.cols, s.rows))
        assertEquals(listOf(2, 4), listOf(s.colsOf(0), s.colsOf(1)))
        assertNull(s.grid(0)[0].value)
        assertNull(s.drawn!!.value)
        assertTrue(s.grid(5).isEmpty() && s.names.isEmpty() && !s.waiting && s.discardTop == null)
    }
}
