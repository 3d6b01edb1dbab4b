package de.zenlavia.skyjo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.CardFace

@Composable
private fun LobbyArt(map: Map<String, ImageBitmap>) {
    // With no bitmaps, nothing is drawn at all, not even the glow.
    if (map.isEmpty()) return
    // Card values for the tilted 3×4 grid; null slots are shown without a value.
    val pattern = listOf(null, -2, null, 12, 7, null, 0, 12, null, 3, null, 12)
    Box(contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(400.dp, 380.dp)
                .background(
                    Brush.radialGradient(
                        listOf(Color(0x664E8FE0), Color(0x1A2A5BA0), Color.Transparent),
                    ),
                ),
        )
        // Only the card grid is tilted; the glow behind it stays upright.
        Column(
            modifier = Modifier.graphicsLayer { rotationZ = -4f },
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            repeat(3) { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    repeat(4) { c ->
                        val v = pattern[r * 4 + c]
                        // The third argument is false exactly for null slots.
                        CardFace(map, v, v != null, 92.dp, dimmed = false)
                    }
                }
            }
        }
    }
}
