package de.zenlavia.skyjo.tv

import androidx.compose.ui.unit.dp

// TV spacing.
private val GAP_MID = 16.dp
/**
 * Values are in dp, so they scale with screen density.
 */
private val GAP_CELL = 6.dp
private val PANEL_PAD = 12.dp
private val HEADER_H = 40.dp
private val FOOTER_H = 42.dp
private val NAME_H = 22.dp
