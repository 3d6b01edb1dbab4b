package de.zenlavia.skyjo.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.toSize
import java.nio.file.Paths
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        // Animations off, as a device can set them: the cards' endless glow would never let the
        // looper go idle.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Compose's main-thread dispatcher outlives the test before, whose looper dropped its
        // pending dispatch: let it post anew.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        prepare(RuntimeEnvironment.getApplication())
        controller.setup()
        settle()
    }

    val app: AppState get() = MainActivity::class.java.getDeclaredField("app").let { it.isAccessible = true; it.get(activity) as AppState }

    /** Lets network replies, recomposition, layout and animations run, 20 ms a round. */
    fun settle(rounds: Int = 12) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // As the screen's next frame would: Robolectric draws no frames by itself.
        root(activity.window.decorView)?.measureAndLayoutForTest()
        Thread.sleep(5)
    }

    fun press(vararg keys: String) = keys.forEach { key ->
        val code = KEYS[key] ?: error("unknown key $key")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    /** A picture of the whole window, as the screen shows it (under GraphicsMode NATIVE). */
    fun screenshot(): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Every text that the window shows now. */
    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Where the first text that holds [text] sits in the window, as laid out. */
    fun bounds(text: String): Rect = node(text).bounds()

    /** Whether the first text that holds [text] shows whole: not cut short, and inside the window. */
    fun showsWhole(text: String): Boolean {
        val n = node(text)
        val layout = mutableListOf<TextLayoutResult>().also { n.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        val b = n.bounds()
        return !layout.single().didOverflowHeight && b.top >= 0 && b.bottom <= activity.window.decorView.height
    }

    private fun node(text: String) = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }

    private fun SemanticsNode.bounds() = Rect(positionInWindow, size.toSize())

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    fun shows(text: String) = texts().any { text in it }

    /** Waits until [check] holds, settling the app in between. */
    fun until(check: () -> Boolean): Boolean {
        repeat(300) { if (check()) return true; settle(2) }
        return check()
    }

    val room: String get() = RuntimeEnvironment.getApplication().getSharedPreferences("skyjo", 0).getString("room", "")!!

    fun close() {
        controller.pause().stop().destroy()
        server?.stop()
    }

    companion object {
        /** The remote's keys, by the words that the tests and the start use. */
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP,
            "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER,
            "back" to KeyEvent.KEYCODE_BACK,
        )
    }

    private fun root(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
}
