package de.zenlavia.skyjo.core

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hält den Spielstand aktuell: liest den Ereignisstrom und schickt Aktionen.
 */
class GameClient(context: Context, private val base: String) {
    private val api = Api(base)
    private val prefs = context.getSharedPreferences("skyjo", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /** Vormerkung des Spielers; gilt nur, solange die Phase „decide“ andauert. */
    private val _keepArmed = MutableStateFlow(false)
    val keepArmed: StateFlow<Boolean> = _keepArmed
    fun armKeep() { _keepArmed.value = true }

    /** Der gemerkte Raumcode. */
    val savedRoom: String?
        get() = prefs.getString("room", null)

    private var room = ""
    private var token = ""
    private var listening: Job? = null

    /** Wird bei jedem neuen Zustand gerufen. */
    var onState: ((GameState) -> Unit)? = null

    /**
     * An empty room never reads the preferences.
     */
    private fun tokenFor(room: String): String =
        if (room.isEmpty()) "" else prefs.getString("token_$room", "") ?: ""

    /** Tritt bei und startet danach den Lauschstrom. Ohne gewünschten Raum
     *  wird zuerst der gemerkte Raum mit seinem Ausweis versucht. */
    suspend fun join(scope: CoroutineScope, wantedRoom: String, name: String) {
        val stored = prefs.getString("room", "") ?: ""
        // Reihenfolge: ein gewünschter Raum wird allein mit dem eigenen Ausweis für
        // genau diesen Raum versucht; sonst zuerst der gemerkte Raum, zuletzt ein
        // ungetrübter Eintritt in einen neuen Raum.
        val tries = mutableListOf<Pair<String, String>>()
        // A wanted room gets exactly one try, with no fallback to a new room.
        if (wantedRoom.isNotEmpty()) tries += wantedRoom to tokenFor(wantedRoom)
        else {
            if (stored.isNotEmpty()) tries += stored to tokenFor(stored)
            // The empty room and token pair is always tried last.
            tries += "" to ""
        }
        var last: Exception? = null
        for ((r, t) in tries) {
            try {
                val seat = api.join(r, t, name)
                room = seat.room
                token = seat.token
                // Tokens are stored per room, so rejoining a known room reuses its own token.
                prefs.edit()
                    .putString("room", seat.room)
                    .putString("token_${seat.room}", seat.token)
                    .apply()
                Log.i(TAG, "Platz ${seat.seat} in Raum ${seat.room}")
                // Starts only after room and token are set, because the stream loop reads both;
                // the stream of an earlier join ends first.
                listening?.cancel()
                listening = listen(scope)
                return
            } catch (e: Exception) {
                last = e
                Log.w(TAG, "Beitritt misslungen: ${e.message}")
            }
        }
        // The fallback exception is never reached, because tries always holds at least one entry
        // and every failure sets last.
        throw last ?: IllegalStateException("Beitreten fehlgeschlagen")
    }

    /** Der Strom darf nie endgültig tot sein: beendete oder abgerissene
     *  Verbindungen werden mit wachsender Pause neu aufgebaut. */
    private fun listen(scope: CoroutineScope): Job = scope.launch {
        Log.i(TAG, "Strom startet für Raum $room")
        var backoff = 1_000L
        while (true) {
            try {
                _connected.value = true
                api.stream(room, token) { event, data -> onEvent(event, data) }
                Log.i(TAG, "Strom beendet, neuer Versuch")
            } catch (e: Exception) {
                Log.w(TAG, "Strom abgerissen: ${e.message}")
            }
            _connected.value = false
            delay(backoff)
            // Pauses run 1, 2, 4, 8 s, then stay at 15 s.
            backoff = minOf(backoff * 2, 15_000L)
        }
    }

    private fun onEvent(name: String, data: String) {
        when (name) {
            "state" -> applyState(GameState.from(JSONObject(data)))
            "error" -> _error.value = runCatching { JSONObject(data).optString("message") }.getOrNull()
        }
    }

    private fun applyState(next: GameState) {
        val prev = _state.value
        // Die Vormerkung bleibt nur, solange die Phase „decide“ fortbesteht.
        if (next.phase != "decide" || prev?.phase != next.phase) _keepArmed.value = false
        // The callback runs before the flow updates, so state still holds the previous value while
        // it runs.
        onState?.invoke(next)
        _state.value = next
    }

    fun flip(scope: CoroutineScope, slot: Int) = send(scope) { it.put("type", "flip").put("slot", slot) }
    fun draw(scope: CoroutineScope, source: String) = send(scope) { it.put("type", "draw").put("source", source) }
    fun place(scope: CoroutineScope, slot: Int) = send(scope) { it.put("type", "place").put("slot", slot) }
    fun toss(scope: CoroutineScope) = send(scope) { it.put("type", "discard") }
    fun ready(scope: CoroutineScope) = send(scope) { it.put("type", "ready") }

    private fun send(scope: CoroutineScope, build: (JSONObject) -> Unit) {
        _error.value = null
        scope.launch { api.action(room, token, build) }
    }

    fun clearError() { _error.value = null }

    companion object { private const val TAG = "SkyjoClient" }
}
