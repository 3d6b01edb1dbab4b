package de.zenlavia.skyjo.core

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Lädt die Kartenbilder vom Server: die Rückseite und die Vorderseiten −2 bis 12, unter den
 * Schlüsseln von [artKey].
 */
class CardArt(private val base: String) {
    private val _images = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    /** Each image appears here as soon as it is decoded; one that fails is left out. */
    val images: StateFlow<Map<String, ImageBitmap>> = _images

    suspend fun loadAll() {
        for (key in listOf("card-back") + (-2..12).map { artKey(it) }) {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    URL("$base/art/$key.png").openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    Log.w(TAG, "Bild $key fehlt: ${e.message}")
                    null
                }
            } ?: continue
            _images.update { it + (key to bitmap.asImageBitmap()) }
        }
    }

    companion object { private const val TAG = "SkyjoArt" }
}
