package de.zenlavia.skyjo.core

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Hellere Variante einer Farbe fürs Glühen. */
fun Color.lighten(amount: Float = 0.32f): Color = Color(
    red + (1f - red) * amount,
    green + (1f - green) * amount,
    blue + (1f - blue) * amount,
    alpha,
)

/** Einfacher Text mit Größe, Farbe, Gewicht und Ausrichtung. */
@Composable
fun Label(
    text: String,
    size: Dp = 14.dp,
    color: Color = Ink.text,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The Dp value is reused as sp, so 14.dp becomes 14.sp and follows the font scale.
    BasicText(
        text,
        modifier = modifier,
        style = TextStyle(color, size.value.sp, weight).copy(textAlign = align),
        maxLines = maxLines,
    )
}

/**
 * Mehrlagiger Schein rund um eine Karte. [strength] reguliert die Intensität
 * (breiter fallender Schein).
 */
fun Modifier.halo(color: Color, strength: Float, radius: Dp): Modifier = drawBehind {
    val r = radius.toPx()
    // The glow reaches 4.5% of the card height; at 100 px that is 4.5 px, with each stroke about
    // 0.68 px wide.
    val reach = size.height * 0.045f
    val layers = 16
    for (i in layers downTo 1) {
        val t = i / layers.toFloat()
        val grow = reach * t
        // Layers are drawn outermost first, and alpha falls off quadratically with distance. The
        // outermost layer (t = 1) is invisible, while the innermost (t = 1/16) gets about 0.62 ×
        // strength.
        val a = (1f - t) * (1f - t) * 0.7f * strength
        drawRoundRect(
            color = color.copy(alpha = a),
            topLeft = Offset(-grow, -grow),
            size = Size(size.width + 2 * grow, size.height + 2 * grow),
            cornerRadius = CornerRadius(r + grow),
            style = Stroke(width = reach / layers * 2.4f),
        )
    }
    // The inner ring stays at least 70% opaque and reaches full opacity at strength 1.
    val ring = size.height * 0.013f
    drawRoundRect(
        color = color.copy(alpha = 0.3f * strength + 0.7f),
        topLeft = Offset(-ring, -ring),
        size = Size(size.width + 2 * ring, size.height + 2 * ring),
        cornerRadius = CornerRadius(r + ring),
        style = Stroke(width = ring * 1.7f),
    )
}

/** Ring in Goldgelb, solange [active] gesetzt ist. */
fun Modifier.ringed(active: Boolean, radius: Dp): Modifier = drawBehind {
    // When inactive, nothing is drawn.
    if (!active) return@drawBehind
    val r = radius.toPx()
    val t = 3.dp.toPx()
    drawRoundRect(
        color = Ink.goldLight,
        topLeft = Offset(-t, -t),
        size = Size(size.width + 2 * t, size.height + 2 * t),
        cornerRadius = CornerRadius(r + t),
        style = Stroke(width = t),
    )
}

/**
 * Eine Karte als Bild: Vorderseite [art] "card-<wert>" bei [value], sonst
 * (oder bei null) Rückseite. Optionales [label] erscheint dezent in der Ecke der
 * Rückseite. [highlighted] oder [glowing] umgeben sie mit einem pulsierenden
 * Schein in [glow]; [dimmed] dunkelt sie ab.
 */
@Composable
fun CardFace(
    art: Map<String, ImageBitmap>,
    value: Int?,
    flipped: Boolean,
    size: Dp,
    highlighted: Boolean = false,
    dimmed: Boolean = false,
    label: String? = null,
    glowing: Boolean = false,
    glow: Color = Ink.gold,
    /** Aus: die Karte nimmt ihren Zustand direkt an statt zu animieren. */
    animated: Boolean = true,
    /** Angehoben: die Karte liegt sichtbar erhöht auf ihrem Stapel. */
    lifted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // size is the card height, and the width is two thirds of it.
    val cardWidth = size * 0.6667f
    val radius = size * 0.06f
    // Eigener Y-Drehwert: 0° Rückseite, 180° Vorderseite; ab 90° wird die
    // Vorderseite gezeigt.
    val spin by animateFloatAsState(
        targetValue = if (flipped) 180f else 0f,
        animationSpec = tween(durationMillis = 420),
        label = "drehung",
    )
    // With animation off, the card jumps straight to 0° or 180°, though spin keeps animating in
    // the background.
    val turn = if (animated) spin else if (flipped) 180f else 0f
    val showFront = turn > 90f
    // A null value shows the back even when flipped, and a key missing from art leaves image null,
    // which falls back to the felt background.
    val key = if (showFront && value != null) artKey(value) else "card-back"
    val image = art[key]
    val scaleAnim by animateFloatAsState(
        targetValue = if (highlighted) 1.06f else 1f,
        label = "karte",
    )
    val dwelling = highlighted || glowing
    val infinite = rememberInfiniteTransition(label = "schein")
    val breathe by infinite.animateFloat(
        initialValue = 0.42f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "schein",
    )
    // The halo comes before clip, so its strokes drawn outside the card's bounds stay visible;
    // only later layers are clipped to the rounded shape.
    val cardModifier = modifier
        // A lifted card leaves its shadow on the pile, drawn where the card lay.
        .then(if (lifted) Modifier.drawBehind { drawRoundRect(Color(0x99000000), cornerRadius = CornerRadius(radius.toPx())) } else Modifier)
        .graphicsLayer {
            scaleX = scaleAnim
            scaleY = scaleAnim
            // A lifted card rises into the 4 dp gap above it, up to the label of the pile there.
            translationY = if (lifted) -4.dp.toPx() else 0f
            // Vorderseite um 180° zurückdrehen, damit sie nicht gespiegelt erscheint.
            rotationY = if (showFront) turn - 180f else turn
            // Scaling by density keeps the flip perspective the same across screen densities.
            cameraDistance = 14f * density
        }
        .size(cardWidth, size)
        .then(
            if (dwelling) Modifier.halo(glow, if (highlighted) breathe else breathe * 0.7f, radius)
            else Modifier,
        )
        .clip(RoundedCornerShape(radius))
        .background(if (image == null) Ink.felt else Color.Transparent)
    Box(modifier = cardModifier, contentAlignment = Alignment.Center) {
        if (image != null) {
            // Das Bild füllt die Karte; Crop schneidet überstehende Ränder ab.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (dimmed) {
            Box(Modifier.fillMaxSize().background(Color(0x66040810)))
        }
        // The label appears only on the back.
        if (!showFront && label != null) {
            Box(
                Modifier.fillMaxSize().padding(size * 0.045f),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier
                        .background(Color(0x8C090E18), RoundedCornerShape(50))
                        .padding(horizontal = size * 0.05f, vertical = size * 0.012f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Label(
                        label, size * 0.085f, Ink.text.copy(alpha = 0.7f),
                        FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** Schlüssel "card-<wert>" (z.B. card-minus-2). */
fun artKey(value: Int): String {
    // For example, -2 gives "card-minus-2" and 0 gives "card-0".
    var v = value
    var minus = false
    if (v < 0) {
        minus = true
        v = -v
    }
    val sb = StringBuilder("card-")
    if (minus) sb.append("minus-")
    sb.append(v)
    return sb.toString()
}

/**
 * Leerer Platzhalter in Kartengröße. [active] umrandet ihn mit einem goldenen Ring.
 */
@Composable
fun EmptySlot(size: Dp, active: Boolean = false, modifier: Modifier = Modifier) {
    val cardWidth = size * 0.6667f
    val radius = size * 0.06f
    Box(
        modifier = modifier
            .size(cardWidth, size)
            .ringed(active, radius)
            .clip(RoundedCornerShape(radius))
            .background(Color(0x0FFFFFFF))
            .border(1.dp, Color(0x1FE8B23C), RoundedCornerShape(radius))
    )
}
