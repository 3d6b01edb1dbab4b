package de.zenlavia.skyjo.core

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Spricht mit dem Spielserver: Beitritt, Ereignisstrom und Aktionen. Alle Netzarbeit läuft auf
 * [Dispatchers.IO]; die Rückrufe des Stroms laufen im Kontext des Aufrufers.
 */
class Api(private val base: String) {
    /** Der Platz, den der Server beim Beitritt vergibt. */
    data class Seat(val room: String, val token: String, val seat: Int)

    /** Tritt einem Raum bei; eine Ablehnung wirft mit der Meldung des Servers. */
    suspend fun join(room: String, token: String, name: String): Seat = withContext(Dispatchers.IO) {
        val body = JSONObject().put("room", room).put("token", token).put("name", name)
        val o = JSONObject(send(open("POST", "$base/join"), body))
        Seat(o.getString("room"), o.getString("token"), o.getInt("seat"))
    }

    /**
     * Liest den Ereignisstrom und ruft [onEvent] je Ereignis mit Name und Daten. Kehrt zurück,
     * wenn der Server den Strom beendet; wirft, wenn die Anfrage misslingt.
     */
    suspend fun stream(room: String, token: String, onEvent: (String, String) -> Unit) {
        val reader = withContext(Dispatchers.IO) {
            val c = open("GET", "$base/stream?${query(room, token)}")
            c.setRequestProperty("Accept", "text/event-stream")
            c.readTimeout = 0
            check(c)
            c.inputStream.bufferedReader()
        }
        reader.use {
            var event = ""
            val data = StringBuilder()
            while (true) {
                val line = withContext(Dispatchers.IO) { it.readLine() } ?: break
                when {
                    line.isEmpty() -> {
                        if (event.isNotEmpty()) onEvent(event, data.toString())
                        event = ""
                        data.clear()
                    }
                    line.startsWith("event:") -> event = line.substringAfter(':').trim()
                    line.startsWith("data:") -> data.append(line.substringAfter(':').trim())
                }
            }
        }
    }

    /** Schickt eine Aktion; ein Fehler wird nur protokolliert. */
    suspend fun action(room: String, token: String, build: (JSONObject) -> Unit) {
        try {
            withContext(Dispatchers.IO) {
                send(open("POST", "$base/action?${query(room, token)}"), JSONObject().also(build))
            }
        } catch (e: IOException) {
            Log.w(TAG, "Aktion misslungen: ${e.message}")
        }
    }

    private fun query(room: String, token: String) =
        "room=${URLEncoder.encode(room, "UTF-8")}&token=${URLEncoder.encode(token, "UTF-8")}"

    private fun open(method: String, url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
        }

    private fun send(c: HttpURLConnection, body: JSONObject): String {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        check(c)
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    /** Throws for a non-2xx answer, with the server's "message" where it sent one. */
    private fun check(c: HttpURLConnection) {
        val code = c.responseCode
        if (code in 200..299) return
        val text = c.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
        throw IOException(message?.takeIf { it.isNotEmpty() } ?: "HTTP $code")
    }

    companion object { private const val TAG = "SkyjoApi" }
}
