/*
 * Fixed colors for the onboarding screens, kept in one shared object.
 */
package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.ui.graphics.Color

// ── Local design tokens ──────────────────────────────────
internal object OnbPalette {
    val orangeLight = Color(0xFFFBA873)
    val orangeDeep  = Color(0xFFE66E2A)
    val OrangeInk   = Color(0xFFE0571A)
    val warm        = Color(0xFFFFF8F1)
    val chainSeed   = Color(0xFFC99A6F)
    val dotIdle     = Color(0xFFE2DED7)
    /**
     * Ordered label-to-color pairs; a List rather than a map, so entry order is kept and each pair
     * is read via first and second.
     */
    val chains = listOf(
        "Ry" to Color(0xFFF69155),
        "Pr" to Color(0xFFDF7F14),
        "ETH" to Color(0xFF627EEA),
        "BSC" to Color(0xFFF0B90B),
        "POL" to Color(0xFF8247E5),
        "BASE" to Color(0xFF0052FF),
        "TRX" to Color(0xFFEF0027),
        "BTC" to Color(0xFFF7931A),
        "SOL" to Color(0xFF19E0B0),
    )
}
