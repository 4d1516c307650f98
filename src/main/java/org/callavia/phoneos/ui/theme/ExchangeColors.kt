package org.callavia.phoneos.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color palette for exchange screens, in a light or dark variant.
 */
data class ExchangeColors(
    val isDark: Boolean,
    // ── Primary ──
    val orange: Color,
    val orangeBg: Color,
    val orangeDim: Color,
    // ── Semantic ──
    val green: Color,
    val greenBg: Color,
    val red: Color,
    val redBg: Color,
    val yellow: Color,
    val blue: Color,
    val cyan: Color,
    val prLavender: Color,
    // ── Backgrounds ──
    val card: Color,
    val bg: Color,
    val heroCard: Color,
    // ── Borders & Dividers ──
    val cardBorder: Color,
    val chipBg: Color,
    val divider: Color,
    // ── Text ──
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
)
