package de.zenlavia.skyjo.core

import androidx.compose.ui.graphics.Color

/**
 * Theme colors: the felt, the gold accent family, the readable text/dim values, the good/bad state
 * colors, and the dim backdrop.
 */
object Ink {
    /** The felt table background. */
    val felt = Color(0xFF0D1522)

    /** Translucent panel surface. */
    val panel = Color(0x8C12203A)

    /** A translucent gold hairline edge stroke. */
    val panelEdge = Color(0x3DE8B23C)

    /** The base accent gold. */
    val gold = Color(0xFFE8B23C)

    /** The brighter gold stop for gold gradients. */
    val goldLight = Color(0xFFFFD97A)

    /** Almost-white readable text. */
    val text = Color(0xFFEEF2F8)

    /** Dim secondary text and muted surfaces. */
    val dim = Color(0xFF95A1B3)

    /** Bad values. */
    val bad = Color(0xFFE0705E)

    /** Good values. */
    val good = Color(0xFF74C79A)

    /** The dim dialog backdrop. */
    val backdrop = Color(0xCC050A12)

    /** Good state color. */
    val clear = good

    /** Warm accent for headings that call for attention. */
    val warn = Color(0xFFF0A35E)

    /** Cool accent for informational boxes. */
    val info = Color(0xFF6FA8DC)

    /** Subdued body text, between [text] and [dim]. */
    val sub = Color(0xFFC3CCD8)
}
