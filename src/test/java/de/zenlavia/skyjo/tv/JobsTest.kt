/*
 * End-to-end Robolectric tests that launch MainActivity through Remote on a 960 by 540 landscape
 * screen. They press remote keys, then check texts, focus, pixels and the actions the GameServer
 * recorded. Each launch is added to opened, so the After method closes every activity and its
 * server. Most tests reach a table with game, push a fixed two-seat state with state, and compare
 * the actions sent, in order, with sent.
 */
package de.zenlavia.skyjo.tv

import android.graphics.Color
import android.view.WindowManager
import de.zenlavia.skyjo.core.ActionId
import de.zenlavia.skyjo.core.Api
import de.zenlavia.skyjo.core.Ref
import de.zenlavia.skyjo.core.Spot
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One test a job, through MainActivity against the stand-in server, pressing the remote's keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val opened = mutableListOf<Remote>()

    /**
     * JUnit runs this after a failed assertion too, so no activity or server outlives its test.
     */
    @After fun close() = opened.forEach { it.close() }

    /**
     * prepare stores the room code in the app's preferences before the activity starts, so the
     * lobby begins with that code. Without base, Remote starts a server of its own. Every launch
     * waits until the card art has loaded.
     */
    private fun launch(base: String? = null, room: String? = null) =
        Remote(base) { c -> room?.let { c.getSharedPreferences("skyjo", 0).edit().putString("room", it).commit() } }
            .also { opened += it; assertTrue(it.until { it.app.artReady }) }

    /** A new room from the lobby's quick game, the table open. */
    private fun game(): Remote = launch().apply {
        // OK on the lobby's first row starts a quick game. The table counts as open once its
        // header names the room saved in preferences.
        press("ok")
        assertTrue(until { room.isNotEmpty() && shows("Raum $room") })
    }

    /** Seat 0 (Ana, you) holds 3 and 4 open, the rest hidden; Bo the same with ids from 20. */
    private fun Remote.state(phase: String, vararg extra: Pair<String, Any>) {
        // Twelve slots per seat with ids p*20+i, e.g. id 22 for seat 1's slot 2. Only slots 0 and
        // 1 are face up, with values 3 and 4; the rest carry a null val.
        fun grid(p: Int) = JSONArray((0 until 12).map {
            JSONObject().put("id", p * 20 + it).put("val", if (it < 2) it + 3 else JSONObject.NULL).put("up", it < 2)
        })
        val o = JSONObject().put("names", JSONArray(listOf("Ana", "Bo"))).put("phase", phase)
            .put("grids", JSONArray(listOf(grid(0), grid(1)))).put("hidden", JSONArray(listOf(10, 10)))
            .put("open", JSONArray(listOf(2, 2))).put("sums", JSONArray(listOf(7, 7))).put("deckCount", 100)
            .put("discardTop", JSONObject().put("id", 90).put("val", 5)).put("round", 1)
            .put("totals", JSONArray(listOf(12, 30))).put("log", JSONArray(listOf("Bo legt eine 5 ab")))
        // Extra pairs overwrite the defaults, so a test can replace grids or open, or add drawn,
        // turn and the like.
        extra.forEach { (k, v) -> o.put(k, v) }
        server!!.setState(room, o.toString())
        // Twenty settle rounds, so the pushed state is drawn before the test asserts.
        settle(20)
    }

    private fun Remote.sent(vararg actions: String) {
        // Waits until enough actions are recorded, then requires the exact list. Each entry
        // carries the prefix "0 " of seat 0.
        assertTrue(until { server!!.actions(room).size >= actions.size })
        assertEquals(actions.map { "0 $it" }, server!!.actions(room))
    }

    @Test fun startLoadsCardArtIntoTheLobby() {
        val tv = launch()
        assertTrue(tv.until { tv.shows("▲▼ Auswahl · OK bestätigen") })
        assertFalse(tv.shows("Kartenbilder werden geladen…"))
        // The lobby art shows card-12 (stubs/art) three times.
        val shot = tv.screenshot()
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // A colour of the card-12 image in stubs/art must cover more than 1000 pixels, which shows
        // the art was drawn and not just loaded.
        assertTrue(pixels.count { it == Color.rgb(242, 60, 60) } > 1000)
    }

    @Test fun lobbyEditsTheRememberedCode() {
        val tv = launch(room = "WXYZ")
        assertEquals(listOf("W", "X", "Y", "Z"), tv.texts().filter { it.length == 1 })
        // Down to the code row, right to place 1, OK to edit. Then up turns X into Y, right moves
        // to place 2, two downs turn Y into W, and back stops editing.
        tv.press("down", "right", "ok")
        assertTrue(tv.shows("▲▼ Zeichen · ◀▶ Stelle · OK fertig"))
        tv.press("up", "right", "down", "down", "back")
        assertEquals(listOf("W", "Y", "W", "Z"), tv.texts().filter { it.length == 1 })
        assertTrue(tv.shows("▲▼ Auswahl · OK bestätigen"))
        tv.press("down", "ok")
        assertTrue(tv.shows("Skyjo — Spielregeln"))
    }

    @Test fun quickGameRejoinsTheRememberedRoomWithItsToken() {
        val first = game()
        // The quick game stored a token under token_<room> in the app's preferences.
        val token = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("skyjo", 0).getString("token_${first.room}", "")
        assertTrue(token!!.isNotEmpty())
        // A second launch on the first server. Preferences persist within the test, so OK rejoins
        // the first room with its token.
        val again = launch(first.base)
        again.press("ok")
        // The same seat again: the room still waits for its second player.
        assertTrue(again.until { again.shows("Warte auf die zweite Person — Raumcode ${first.room}") })
    }

    @Test fun joinByCodeTakesTheFreeSeatAndShowsARefusal() {
        val refused = launch(room = "ZZZZ")
        refused.press("down", "right", "right", "right", "right", "ok")
        assertTrue(refused.until { refused.shows("Raum ZZZZ gibt es nicht.") })
        // Joining again works: the quick game falls back to a new room.
        refused.press("up", "ok")
        assertTrue(refused.until { refused.shows("Raumcode ${refused.room}") })

        // Bo makes a room through the API and holds one seat. The app joining by code takes the
        // other, so it shows no waiting text.
        val room = runBlocking { Api(refused.base).join("", "", "Bo") }.room
        val tv = launch(refused.base, room)
        tv.press("down", "right", "right", "right", "right", "ok")
        assertTrue(tv.until { tv.shows("Raum $room") })
        assertFalse(tv.shows("Warte auf die zweite Person"))
    }

    @Test fun liveStateFollowsTheStreamAndSurvivesADrop() {
        val tv = game()
        tv.state("draw")
        assertTrue(tv.shows("Du bist dran."))
        // end closes the room's stream, so the next state can only arrive after the app
        // reconnects, and it must show Bo's turn.
        tv.server!!.end(tv.room)
        tv.state("draw", "turn" to 1)
        // Reconnected after a pause, the stream starts with the current state.
        assertTrue(tv.until { tv.shows("Bo ist am Zug…") })
    }

    @Test fun tableShowsHeaderSeatsPilesAndStatus() {
        val tv = game()
        // Slots 3, 7 and 11 (i % 4 == 3) are gone: the fourth column in rows of four.
        val gone = JSONArray((0 until 12).map { JSONObject().put("id", 20 + it).put("gone", it % 4 == 3) })
        tv.state("draw", "closer" to 1, "grids" to JSONArray(listOf(
            JSONArray((0 until 12).map { JSONObject().put("id", it).put("up", false) }), gone)))
        val texts = tv.texts()
        for (t in listOf("Raum ${tv.room}", "Runde 1", "Du 12 : 30 Gegner  (bis 100)", "Verlauf", "Regeln",
                         "Ana (du) · offen 7 · 10 verdeckt", "Bo · beendet die Runde", "100 Karten", "Ablage",
                         "Du bist dran.", "▲▼ Auswahl · ▶ zum Raster · OK bestätigen")) assertTrue(t, t in texts)
        // Bo's cleared fourth column collapses; Bo's hidden cards carry no labels in a gone column.
        assertEquals(1, texts.count { it == "1/4" })
        assertEquals(2, texts.count { it == "1/1" })
    }

    @Test fun focusMovesAcrossPilesAndHead() {
        val tv = game()
        tv.state("draw")
        // In the draw phase focus starts on the deck, Pile(true).
        assertEquals(Target.Pile(true), tv.app.focus)
        tv.press("down")
        assertEquals(Target.Pile(false), tv.app.focus)
        tv.press("up", "up", "right")
        assertEquals(Target.Head(1), tv.app.focus)
        assertTrue(tv.shows("◀▶ Auswahl · ▼ zurück zum Tisch · OK bestätigen"))
        tv.press("down")
        assertEquals(Target.Pile(true), tv.app.focus)
    }

    @Test fun setupFlipsOneOfOwnCards() {
        val tv = game()
        // open 0 for both seats makes the setup hint read 0/2. Right, then OK, sends a flip of
        // slot 3.
        tv.state("setup", "open" to JSONArray(listOf(0, 0)))
        assertTrue(tv.shows("Deck zwei deiner Karten auf (0/2)"))
        tv.press("right", "ok")
        tv.sent("""{"type":"flip","slot":3}""")
    }

    @Test fun drawFromDeckOrDiscard() {
        val tv = game()
        tv.state("draw")
        // The state stays draw, so after the deck draw, down and OK still take from the discard,
        // and both actions are recorded.
        tv.press("ok", "down", "ok")
        tv.sent("""{"type":"draw","source":"deck"}""", """{"type":"draw","source":"discard"}""")
    }

    @Test fun decideKeepsAndPlacesOrTossesAndFlips() {
        val tv = game()
        val drawn = "drawn" to JSONObject().put("id", 60).put("val", 11)
        tv.state("decide", drawn, "drawnFrom" to "deck")
        assertEquals(Target.Act(ActionId.KEEP), tv.app.focus)
        tv.press("ok")
        assertTrue(tv.shows("Wähl den Platz, auf den die Karte kommt."))
        tv.press("ok")
        tv.state("draw")
        tv.state("decide", drawn, "drawnFrom" to "deck")
        tv.press("down", "ok")
        // OK sends a flip of slot 2, since slots 0 and 1 are already face up.
        tv.state("flip")
        tv.press("ok")
        tv.state("mustPlace", drawn, "drawnFrom" to "discard")
        tv.press("ok")
        tv.sent("""{"type":"place","slot":0}""", """{"type":"discard"}""", """{"type":"flip","slot":2}""",
                """{"type":"place","slot":0}""")
    }

    @Test fun liftedCardRisesOnItsPileBelowTheDeckLabel() {
        val tv = game()
        tv.state("mustPlace", "drawn" to JSONObject().put("id", 60).put("val", 11), "drawnFrom" to "discard")
        val shot = tv.screenshot()
        val pile = tv.app.geo.discard!!
        val label = tv.bounds("100 Karten")
        // Samples one column at the pile's centre: the card's colour must show 2 px above the
        // pile, but in none of the deck label's rows.
        val x = pile.center.x.toInt()
        val card = shot.getPixel(x, pile.center.y.toInt())
        // Raised: the taken card shows above the place where it lies, yet nowhere on the deck's label.
        assertEquals(card, shot.getPixel(x, pile.top.toInt() - 2))
        assertTrue((label.top.toInt() until label.bottom.toInt()).none { shot.getPixel(x, it) == card })
    }

    @Test fun drawnCardFliesIntoTheSlotAndTheReplacedCardToTheDiscard() {
        val tv = game()
        tv.state("decide", "drawn" to JSONObject().put("id", 60).put("val", 11), "drawnFrom" to "deck")
        val grid = JSONArray((0 until 12).map {
            JSONObject().put("id", if (it == 3) 60 else it).put("val", if (it == 3) 11 else if (it < 2) it + 3 else JSONObject.NULL).put("up", it < 2 || it == 3)
        })
        // Slot 3 now holds card 60 face up with value 11, the discard shows card 3, and the deck
        // is one smaller. From this the moves build one deck-to-slot leg, carrying card 3 on to
        // the discard.
        tv.server!!.setState(tv.room, JSONObject().put("phase", "draw").put("turn", 1).put("round", 1).put("deckCount", 99)
            .put("grids", JSONArray(listOf(grid, JSONArray()))).put("discardTop", JSONObject().put("id", 3).put("val", 8)).toString())
        assertTrue(tv.until { tv.app.moves.legs.isNotEmpty() })
        val leg = tv.app.moves.legs.single()
        assertEquals(listOf(Spot.DECK, Spot.SLOT), listOf(leg.from.spot, leg.to.spot))
        assertEquals(Ref(0, 3), leg.to.ref)
        assertEquals(Spot.DISCARD, leg.with.single().to.spot)
        assertTrue(tv.app.moves.awaited(Ref(0, 3)))
        // Both ends are on screen, so the leg flies rather than being skipped, and the flight ends.
        assertTrue(tv.app.geo.resolve(leg) != null)
        assertTrue(tv.until { tv.app.moves.legs.isEmpty() })
    }

    @Test fun historyAndRulesOverlaysOpenFromTheHeadAndClose() {
        val tv = game()
        tv.state("draw")
        // Up from the deck reaches the head, where OK opens the history.
        tv.press("up", "ok")
        assertTrue(tv.shows("Bo legt eine 5 ab"))
        // The close hint shows whole below the history's list.
        assertTrue(tv.showsWhole("OK oder Zurück schließt"))
        tv.press("down", "ok")
        assertFalse(tv.shows("Bo legt eine 5 ab"))
        tv.press("right", "ok")
        assertTrue(tv.shows("Skyjo — Spielregeln"))
        assertTrue(tv.showsWhole("Skyjo — Spielregeln") && tv.showsWhole("OK oder Zurück schließt"))
        tv.press("back")
        assertFalse(tv.shows("Skyjo — Spielregeln"))
        assertFalse(tv.activity.isFinishing)
    }

    @Test fun resultAfterTheRoundSendsReadyAndWaits() {
        val tv = game()
        // roundPts of 10 for you and 20 for Bo yields the round-won text.
        tv.state("roundEnd", "roundPts" to JSONArray(listOf(10, 20)))
        assertTrue(tv.until { tv.shows("Runde für dich!") })
        assertTrue(tv.shows("Nächste Runde"))
        tv.press("ok")
        tv.sent("""{"type":"ready"}""")
        // ready is set for seat 0 only, so the app waits for Bo.
        tv.state("roundEnd", "roundPts" to JSONArray(listOf(10, 20)), "ready" to JSONArray(listOf(true, false)))
        assertTrue(tv.shows("Warte auf die andere Person…"))
    }

    @Test fun backLeavesTheAppAndTheScreenStaysOn() {
        val tv = launch()
        // The window keeps the screen on, and back in the lobby finishes the activity.
        assertTrue(tv.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        tv.press("back")
        assertTrue(tv.activity.isFinishing)
    }
}
