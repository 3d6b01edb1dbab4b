/*
 * Animates cards flying between two window-space rectangles, one leg at a time. FlightLayer runs a
 * coroutine that waits until the geometry resolves each leg to a pair of rects, then drives one
 * shared 0-to-1 progress value. Flyer reads that progress to interpolate the card's position,
 * height and optional flip. Companions in a leg's `with` list use the same progress, so they move
 * in lock-step. The `step` state picks the leg to draw, and -1 draws nothing.
 */
package de.zenlavia.skyjo.core

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal const val TRAVEL_MS = 760

/** Window-space bounds of a laid-out composable. */
internal fun LayoutCoordinates.cardRect(): Rect {
    val p = positionInWindow()
    return Rect(p.x, p.y, p.x + size.width, p.y + size.height)
}

/**
 * Renders a paced, flying-card animation. Legs play in order; when a Leg
 * declares `with`, its companions fly in lock-step. Legs whose rects are not
 * reported in time are skipped. Calls onDone when the sequence finished.
 */
@Composable
internal fun FlightLayer(
    legs: List<Leg>,
    art: Map<String, ImageBitmap>,
    geo: Geometry,
    onStep: (Int) -> Unit = {},
    onDone: () -> Unit
) {
    if (legs.isEmpty()) return
    // Keyed on legs, so a new list restarts at -1, meaning no leg is drawn.
    val step = remember(legs) { mutableStateOf(-1) }
    val t = remember(legs) { Animatable(0f) }

    LaunchedEffect(legs) {
        for (i in legs.indices) {
            val leg = legs[i]
            // Wait (bounded) for the layout to report both rects.
            val ready = withTimeoutOrNull(1200) { snapshotFlow { geo.resolve(leg) != null }.first { it } }
            // After 1200 ms without both rects, the leg is skipped without calling onStep.
            if (ready == null) continue
            // Progress is reset before `step` changes, so the new leg never draws at the previous
            // leg's end position.
            t.snapTo(0f)
            step.value = i
            onStep(i)
            t.animateTo(1f, tween(TRAVEL_MS, easing = FastOutSlowInEasing))
            // During this pause the card stays drawn at its destination, since progress remains 1.
            delay(140)
        }
        step.value = -1
        onDone()
    }

    // `getOrNull(-1)` yields null, so nothing is drawn before the first ready leg or after the
    // last.
    val s = legs.getOrNull(step.value) ?: return
    Box(Modifier.fillMaxSize()) {
        Flyer(s, t.value, art, geo)
        s.with.forEach { Flyer(it, t.value, art, geo) }
    }
}

@Composable
private fun Flyer(leg: Leg, p: Float, art: Map<String, ImageBitmap>, geo: Geometry) {
    val (from, to) = geo.resolve(leg) ?: return
    val d = LocalDensity.current
    val x = from.left + (to.left - from.left) * p
    val y = from.top + (to.top - from.top) * p
    val h = from.height + (to.height - from.height) * p
    // The flip runs while p goes from 0.15 to 0.75. For example, p = 0.45 gives fp = 0.5 and rotY
    // = 90.
    val fp = if (leg.flip) ((p - 0.15f) / 0.6f).coerceIn(0f, 1f) else 0f
    val rotY = fp * 180f
    val onBack = rotY <= 90f
    Box(Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }) {
        Box(Modifier.graphicsLayer {
            // Past 90 degrees, 180 is subtracted so the second face is not mirrored. For example,
            // 135 is drawn at -45.
            rotationY = if (onBack) rotY else rotY - 180f
            cameraDistance = 14f * density
        }) {
            CardFace(
                art,
                leg.value,
                if (onBack) leg.faceUp else leg.faceEnd,
                with(d) { h.toDp() },
                false,
                false,
                null,
                true,
                animated = false
            )
        }
    }
}
