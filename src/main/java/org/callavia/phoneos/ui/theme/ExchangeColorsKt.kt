@file:JvmName("ExchangeColorsKt")

package org.callavia.phoneos.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ── Light Theme ──
val LightExchangeColors = ExchangeColors(
    isDark = false,
    // Primary
    orange = Color(0xFFF69155),
    orangeBg = Color(0xFFFFF5EE),
    orangeDim = Color(0xFFE07A3E),
    // Semantic
    green = Color(0xFF16C784),
    greenBg = Color(0xFFEEFBF6),
    red = Color(0xFFEA3943),
    redBg = Color(0xFFFDECEC),
    yellow = Color(0xFFFFCC48),
    blue = Color(0xFF4A90D9),
    cyan = Color(0xFF28A0F0),
    prLavender = Color(0xFFAF52DE),
    // Backgrounds
    card = Color(0xFFFFFFFF),
    bg = Color(0xFFF5F5F5),
    heroCard = Color(0xFFFFFFFF),
    // Borders & Dividers
    cardBorder = Color(0xFFE5E7EB),
    chipBg = Color(0xFFF5F6F7),
    divider = Color(0xFFE5E7EB),
    // Text
    textPrimary = Color(0xFF23242E),
    textSecondary = Color(0xFF646464),
    textTertiary = Color(0xFFB0B3B8),
)

// ── Dark Theme ──
val DarkExchangeColors = ExchangeColors(
    isDark = true,
    // Primary
    orange = Color(0xFFF69155),
    orangeBg = Color(0xFF2A1D12),
    orangeDim = Color(0xFFE07A3E),
    // Semantic
    green = Color(0xFF2EBD85),
    greenBg = Color(0xFF11261E),
    red = Color(0xFFF6465D),
    redBg = Color(0xFF2A1518),
    yellow = Color(0xFFFFCC48),
    blue = Color(0xFF4A90D9),
    cyan = Color(0xFF28A0F0),
    prLavender = Color(0xFFAF52DE),
    // Backgrounds
    card = Color(0xFF181825),
    bg = Color(0xFF101018),
    heroCard = Color(0xFF212131),
    // Borders & Dividers
    cardBorder = Color(0xFF303045),
    chipBg = Color(0xFF29293D),
    divider = Color(0xFF303045),
    // Text
    textPrimary = Color(0xFFFAFAFA),
    textSecondary = Color(0xFFC8C7D8),
    textTertiary = Color(0xFF807E98),
)

// Defaults to the light palette when no provider is present
val LocalExchangeColors: ProvidableCompositionLocal<ExchangeColors> =
    staticCompositionLocalOf { LightExchangeColors }
