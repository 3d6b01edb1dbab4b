/*
 * Robolectric tests that run GameClient, Api and AppState against a GameServer started in this
 * process on a free port. Most tests join a room, push states or errors through server calls, and
 * poll with eventually until the client's flows show them. After each test the coroutine scope is
 * cancelled and the server stopped.
 */
package de.zenlavia.skyjo.tv

import android.view.KeyEvent
import de.zenlavia.skyjo.core.Api
import de.zenlavia.skyjo.core.GameClient
import java.io.IOException
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.GameServer

/** The network client, the event stream and the key handling, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private val server = GameServer(0, Paths.get("stubs/art"))
    private val base = "http://127.0.0.1:${server.port()}"
    /**
     * Passed to join, ready and AppState. It is cancelled after every test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val client = GameClient(RuntimeEnvironment.getApplication(), base)

    @After fun stop() {
        scope.cancel()
        server.stop()
    }

    /**
     * Polls up to 250 times, 20 ms apart (about five seconds), and fails the test if check never
     * holds.
     */
    private fun eventually(check: () -> Boolean) {
        repeat(250) { if (check()) return; Thread.sleep(20) }
        fail("never came true")
    }

    @Test fun rejoiningARoomByCodeUsesThatRoomsOwnToken() = runBlocking {
        client.join(scope, "", "")
        eventually { client.state.value?.room?.isNotEmpty() == true }
        val mine = client.state.value!!.room
        // A second room, made by a separate Api join as Bo. The client joining it by code then
        // becomes seat 1.
        val other = Api(base).join("", "", "Bo").room
        client.join(scope, other, "")
        eventually { client.state.value?.room == other }
        assertEquals(1, client.state.value!!.you)
        // The first room's stream ended with the second join: its states no longer arrive.
        val rooms = mutableListOf<String>()
        client.onState = { rooms += it.room }
        // Both rooms get a state, but only the joined room's round 2 may reach onState, so rooms
        // ends up holding just that room.
        server.setState(mine, """{"phase":"draw","round":1}""")
        server.setState(other, """{"phase":"draw","round":2}""")
        eventually { client.state.value?.round == 2 }
        assertEquals(listOf(other), rooms)
        // A new client, as after a restart.
        val again = GameClient(RuntimeEnvironment.getApplication(), base)
        again.join(scope, mine, "")
        eventually { again.state.value?.room == mine }
        // Seat 0 again: the fresh client finds the token it stored for the first room and gets its
        // old seat back instead of a new one.
        assertEquals(0, again.state.value!!.you)
    }

    /**
     * Trace: KEEP armed in decide survives a new decide state (drawn 1 to 2). A draw state clears
     * it. Arming during draw (drawn 3) is not carried into the next decide (drawn 4).
     */
    @Test fun keepStaysArmedOnlyWhileTheDecidePhaseLasts() = runBlocking {
        client.join(scope, "", "")
        eventually { client.state.value != null }
        val room = client.state.value!!.room
        // Waits on the drawn id, so each call returns only after that exact state has arrived.
        fun show(phase: String, drawn: Int) {
            server.setState(room, """{"phase":"$phase","round":1,"drawn":{"id":$drawn}}""")
            eventually { client.state.value?.drawn?.id == drawn }
        }
        show("decide", 1)
        client.armKeep()
        show("decide", 2)
        assertTrue(client.keepArmed.value)
        show("draw", 3)
        assertFalse(client.keepArmed.value)
        client.armKeep()
        show("decide", 4)
        assertFalse(client.keepArmed.value)
    }

    @Test fun errorEventsReachTheClientUntilTheNextMove() = runBlocking {
        client.join(scope, "", "")
        eventually { client.state.value != null }
        server.error(client.state.value!!.room, "Nicht dran")
        eventually { client.error.value == "Nicht dran" }
        // ready clears the error itself: the check runs straight after the call, with no waiting
        // for the server.
        client.ready(scope)
        assertNull(client.error.value)
    }

    @Test fun streamReadsEventsUntilTheServerEndsIt() = runBlocking {
        val api = Api(base)
        val seat = api.join("", "", "Ana")
        val events = mutableListOf<Pair<String, String>>()
        // The callback runs inside stream. After the first event (the initial state) it has the
        // server send an error and end the stream, so stream returns with exactly two events.
        api.stream(seat.room, seat.token) { event, data ->
            events += event to data
            if (events.size == 1) { server.error(seat.room, "weg"); server.end(seat.room) }
        }
        assertEquals(listOf("state", "error"), events.map { it.first })
        assertEquals("""{"message":"weg"}""", events[1].second)
        try {
            // A wrong token makes the server refuse the stream, and check turns the JSON message
            // of the refusal into the IOException's message.
            api.stream(seat.room, "falsch") { _, _ -> }
            fail("a refused stream must throw")
        } catch (e: IOException) {
            assertEquals("Kein Platz mit diesem Ausweis.", e.message)
        }
        // A failed action is only logged.
        api.action("ZZZZ", "", { it.put("type", "ready") })
    }

    @Test fun keysEditTheCodeAndOverlaysAndBackComeFirst() {
        val app = AppState(client, scope)
        fun key(vararg codes: Int) = codes.map { app.onKey(it) }
        app.lobbyRow = 1
        // On the code row, OK starts editing and DOWN turns 'A' into '9'. UP restores it, four
        // RIGHTs stop at the last place, and UP turns its A into B.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals('9', app.code[0])
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("AAAB", String(app.code))

        // An overlay takes the D-pad; other keys go to the system.
        app.overlay = Overlay.RULES
        // With RULES open, LEFT is consumed and lobbyCol stays 3. KEYCODE_A returns false.
        assertEquals(listOf(true, false), key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A))
        assertEquals(3, app.lobbyCol)
        // BACK closes the code editing first, then the overlay, then leaves.
        assertEquals(listOf(true, true, false), List(3) { app.onBack() })
        assertEquals(listOf(false, Overlay.NONE), listOf(app.editingCode, app.overlay))
        app.overlay = Overlay.RESULT
        assertFalse(app.onBack())
    }

    @Test fun withNothingToActOnTheFirstPressGoesToTheHead() {
        val app = AppState(client, scope)
        app.enterGame()
        // A waiting state offers no pile, grid or action to focus.
        app.refresh(de.zenlavia.skyjo.core.GameState.from(org.json.JSONObject("""{"waiting":true}""")), false)
        assertNull(app.focus)
        app.onKey(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(Target.Head(0), app.focus)
        app.onKey(KeyEvent.KEYCODE_DPAD_DOWN)
        assertNull(app.focus)
    }
}
