package de.zenlavia.skyjo.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.nio.file.Paths
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import server.GameServer

/**
 * The app under Robolectric, driven as by the remote, against [base] or else a stand-in server of
 * its own.
 */
class Remote(base: String? = null, prepare: (android.content.Context) -> Unit = {}) {
    val server = if (base == null) GameServer(0, Paths.get("stubs/art")) else null
    val base = base ?: "http://127.0.0.1:${server!!.port()}"
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).putExtra("server", this.base),
    )
    val activity: MainActivity = controller.get()

    init {
        // Frames run only as the clock moves, or the cards' endless glow would never let idle() end.
        ShadowChoreographer.setPaused(true)
        prepare(activity.applicationContext)
        controller.setup()
        settle()
    }

    val app: AppState get() = MainActivity::class.java.getDeclaredField("app").let { it.isAccessible = true; it.get(activity) as AppState }

    /** Lets network replies, recomposition and animations run, 20 ms a round. */
    fun settle(rounds: Int = 12) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }

    fun press(vararg keys: String) = keys.forEach { key ->
        val code = when (key) {
            "up" -> KeyEvent.KEYCODE_DPAD_UP
            "down" -> KeyEvent.KEYCODE_DPAD_DOWN
            "left" -> KeyEvent.KEYCODE_DPAD_LEFT
            "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "ok" -> KeyEvent.KEYCODE_DPAD_CENTER
            "back" -> KeyEvent.KEYCODE_BACK
            else -> error("unknown key $key")
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    /** Every text that the window shows now. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    fun shows(text: String) = texts().any { text in it }

    /** Waits until [check] holds, settling the app in between. */
    fun until(check: () -> Boolean): Boolean {
        repeat(100) { if (check()) return true; settle(2) }
        return check()
    }

    val room: String get() = activity.getSharedPreferences("skyjo", 0).getString("room", "")!!

    fun close() {
        controller.pause().stop().destroy()
        server?.stop()
    }

    private fun root(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
}
