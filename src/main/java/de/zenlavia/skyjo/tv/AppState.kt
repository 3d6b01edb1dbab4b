package de.zenlavia.skyjo.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.zenlavia.skyjo.core.ActionId
import de.zenlavia.skyjo.core.GameClient
import de.zenlavia.skyjo.core.GameState
import de.zenlavia.skyjo.core.Geometry
import de.zenlavia.skyjo.core.Moves
import kotlinx.coroutines.CoroutineScope

/**
 * The TV's state holder. Keeps the navigable [Board], the [Moves] log, the
 * lobby, the overlays and the focus cursor, and reacts to the D-pad.
 */
class AppState(private val client: GameClient, private val scope: CoroutineScope) {
    /** True once the lobby has been left for the table. */
    var inGame by mutableStateOf(false)
        private set

    var overlay by mutableStateOf(Overlay.NONE)

    var board by mutableStateOf(emptyBoard())
        private set
    var focus by mutableStateOf<Target?>(null)
        private set

    private var lastSignature = ""

    val moves = Moves()
    val geo = Geometry()

    // ---- lobby ----------------------------------------------------------------

    var lobbyRow by mutableStateOf(0)
    var lobbyCol by mutableStateOf(0)
    var editingCode by mutableStateOf(false)

    // ---- code join screen -----------------------------------------------------
    var code by mutableStateOf(charArrayOf('A', 'A', 'A', 'A'))
    var joining by mutableStateOf(false)
    var joinError by mutableStateOf<String?>(null)
    var artReady by mutableStateOf(false)

    private val lobbyRows: Int
        get() = 3
    private var onJoin: ((String) -> Unit)? = null

    // ---- wiring ----------------------------------------------------------------

    fun track(s: GameState?) {
        s?.let { moves.onState(it) }
    }

    /** Advance out of the lobby onto the table. */
    fun enterGame() {
        inGame = true
        // Focus isn't seeded here; the first D-pad press seeds it in tableKey.
    }

    fun showResult() {
        // Doesn't replace an open rules or log overlay.
        if (overlay == Overlay.NONE) overlay = Overlay.RESULT
    }

    /** Rebuild the board and keep focus on a kept key. */
    fun refresh(s: GameState?, keepArmed: Boolean) {
        val b = Nav.build(s, keepArmed)
        board = b
        // The result overlay only stays up while the game is over.
        if (s?.over != true && overlay == Overlay.RESULT) overlay = Overlay.NONE
        // While an overlay is up, lastSignature stays unchanged, so the first refresh after it
        // closes compares against the layout from before it opened.
        if (overlay != Overlay.NONE) return

        // The layout's identity is every target in order, so a change in count, order or piles
        // counts as changed.
        val sig = b.all.joinToString(",") { it.toString() }
        val changed = sig != lastSignature
        lastSignature = sig
        val kept = focus != null && b.has(focus!!)
        // Nothing on the table to act on: drop the focus unless it sits on the head.
        val dead = b.cells.isEmpty() && b.column.isEmpty()
        if (dead) {
            if (focus !is Target.Head) focus = null
            return
        }
        // The focus stays while the layout is unchanged and still holds it.
        if (!changed && kept) return
        // Nav.primary may return null, which leaves nothing focused.
        focus = Nav.primary(b)
    }

    // ---- input ------------------------------------------------------------------

    /** Returns true when the key was consumed (so Activity can swallow it). */
    fun onKey(code: Int): Boolean {
        val dir = when (code) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> 'u'
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 'd'
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> 'l'
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> 'r'
            else -> null
        }
        val ok = code == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            code == android.view.KeyEvent.KEYCODE_ENTER ||
            code == android.view.KeyEvent.KEYCODE_BUTTON_A
        if (dir == null && !ok) return false
        // The overlay is checked first, so it swallows D-pad keys even in the lobby.
        if (overlay != Overlay.NONE) return overlayKey(dir, ok)
        if (!inGame) return lobbyKey(dir, ok)
        return tableKey(dir, ok)
    }

    /** Let the Activity forward BACK so it can close code editing or the rules/log
     *  overlay instead of finishing the app. Returns true when it handled the press. */
    fun onBack(): Boolean {
        // Code editing is closed before any overlay, one level per BACK press.
        if (editingCode) { editingCode = false; return true }
        if (overlay == Overlay.RULES || overlay == Overlay.LOG) { overlay = Overlay.NONE; return true }
        return false
    }

    /** An overlay takes every key. OK on the result readies for the next round;
     *  on any other overlay it closes it. */
    private fun overlayKey(dir: Char?, ok: Boolean): Boolean {
        if (ok) {
            when (overlay) {
                Overlay.RESULT -> client.ready(scope)
                else -> overlay = Overlay.NONE
            }
        }
        return true
    }

    /** Lobby rows: 0 joins with an empty code, 1 holds the four code letters and
     * the join button, 2 opens the rules. While editing the code, left/right moves
     * between letters and up/down cycles the active letter; any other key leaves
     * edit mode. */
    private fun lobbyKey(dir: Char?, ok: Boolean): Boolean {
        if (editingCode) {
            when (dir) {
                'l' -> lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
                'r' -> lobbyCol = (lobbyCol + 1).coerceAtMost(3)
                'u', 'd' -> {
                    val cur = CODE_CHARS.indexOf(code[lobbyCol])
                    // Wraps in both directions over the 32 letters: 'd' on 'A' gives (0 - 1 + 32)
                    // % 32 = 31, the last letter, '9'.
                    val next = (cur + (if (dir == 'u') 1 else -1) + CODE_CHARS.length) % CODE_CHARS.length
                    // A fresh array is assigned because the state compares arrays by reference;
                    // changing the old array in place would not redraw.
                    code = code.copyOf().also { it[lobbyCol] = CODE_CHARS[next] }
                }
                else -> editingCode = false
            }
            return true
        }
        // lobbyRow is publicly writable, so clamp it before stepping.
        lobbyRow = lobbyRow.coerceIn(0, lobbyRows - 1)
        when (dir) {
            'u' -> lobbyRow = (lobbyRow - 1).coerceAtLeast(0)
            'd' -> lobbyRow = (lobbyRow + 1).coerceAtMost(lobbyRows - 1)
            'l' -> if (lobbyRow == 1) lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
            'r' -> when (lobbyRow) {
                // Column 4 is the join button, one past the four letters; edit mode stops at 3 so
                // it never lands there.
                1 -> lobbyCol = (lobbyCol + 1).coerceAtMost(4)
            }
            else -> return lobbyActivate()
        }
        return true
    }

    fun onJoin(f: (String) -> Unit) { onJoin = f }
    fun openRules() { overlay = Overlay.RULES }

    private fun lobbyActivate(): Boolean {
        when (lobbyRow) {
            0 -> onJoin?.invoke("")
            // Columns 0 to 3 are the code letters, so OK there starts editing the letter under the
            // cursor.
            1 -> if (lobbyCol < 4) editingCode = true else onJoin?.invoke(String(code))
            2 -> overlay = Overlay.RULES
        }
        return true
    }

    private fun tableKey(dir: Char?, ok: Boolean): Boolean {
        val b = board
        val cur = focus
        // The first press after focus is lost only seeds the focus; it neither moves nor
        // activates.
        if (cur == null || !b.has(cur)) {
            val seed = Nav.primary(b) ?: b.head.firstOrNull()
            focus = seed
            return true
        }
        if (ok) {
            activate(cur)
            return true
        }
        if (dir == null) return true

        val next = Nav.step(b, cur, dir)
        if (next != null) {
            focus = next
        } else if (dir == 'd' && cur is Target.Head) {
            focus = null
        }
        return true
    }

    private fun activate(t: Target) {
        // With no game state yet, activation does nothing.
        val s = client.state.value ?: return
        when (t) {
            is Target.Pile -> client.draw(scope, if (t.deck) "deck" else "discard")
            is Target.Cell -> onCell(s, t.slot)
            is Target.Act -> when (t.id) {
                ActionId.KEEP -> client.armKeep()
                ActionId.TOSS -> client.toss(scope)
            }
            is Target.Head -> overlay = if (t.index == 0) Overlay.LOG else Overlay.RULES
        }
    }

    private fun onCell(s: GameState, slot: Int) {
        when (s.phase) {
            // Both decide and mustPlace place the held card on the slot.
            "flip", "setup" -> client.flip(scope, slot)
            "decide", "mustPlace" -> client.place(scope, slot)
            else -> Unit
        }
    }

    companion object {
        /** Alphabet for game codes, without the look-alike I, O, 0 and 1. */
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

/**
 * cols is 4, not 0, so row and col never divide by zero.
 */
private fun emptyBoard() = Board(emptyList(), emptyList(), emptyList(), 4)
