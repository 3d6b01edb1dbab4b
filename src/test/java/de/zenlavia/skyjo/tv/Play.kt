package de.zenlavia.skyjo.tv

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app against the server that -Dserver names, reads the remote's keys from
 * standard input (up, down, left, right, ok, back; an empty line or a word that is not a key
 * presses nothing), and after each line writes a screenshot of the window and prints its path.
 * See the README.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Play {
    @Test fun play() {
        val tv = Remote(System.getProperty("server") ?: "http://127.0.0.1:8080")
        val lines = LinkedBlockingQueue<String>()
        Thread { while (true) lines.put(readLine() ?: break); lines.put(END) }.apply { isDaemon = true }.start()
        val dir = File("target/screens").apply { mkdirs() }
        var shot = 0
        while (true) {
            // Between lines the app keeps running, so states that the server pushes show.
            val line = lines.poll(20, TimeUnit.MILLISECONDS) ?: run { tv.settle(1); null } ?: continue
            if (line == END) break
            val key = line.trim().lowercase()
            // A mistyped word presses nothing; the app goes on.
            if (key in Remote.KEYS) tv.press(key)
            else if (key.isNotEmpty()) println("\"$key\" is not a key; the keys are ${Remote.KEYS.keys.joinToString()}")
            tv.settle(60)
            val bitmap = tv.screenshot()
            val file = File(dir, "screen-${++shot}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(file.absolutePath)
        }
        tv.activity.finish()
        tv.close()
    }

    private companion object { const val END = "\u0000" }
}
