package org.callavia.phoneos.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Complete palette for one theme; isDark travels with the colors so callers can branch on light or
 * dark mode without comparing individual colors.
 */
data class CallaViaColors(
    val isDark: Boolean,

    val background: Color,
    val card: Color,
    val cardElevated: Color,
    val inputField: Color,
    val cardBorder: Color,

    val divider: Color,
    val disabledBg: Color,

    val primary: Color,
    val primaryDim: Color,

    val buy: Color,
    val sell: Color,
    val warn: Color,

    val text: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textDisabled: Color,

    val bottomBar: Color,
    val bottomBarBorder: Color,
    val statusBar: Color,

    val shimmerBase: Color,
    val shimmerHighlight: Color,
)
