package org.callavia.phoneos.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Compatibility alias for color tokens.
 *
 * Maps the canonical CallaVia light color palette to the short names used
 * by shared UI components.
 * The canonical Dark* / Light* identifiers are defined in [Color.kt].
 */
object ProbeColors {
    // Backgrounds
    val Background = Light1
    /**
     * Always the light palette; these values never follow dark mode.
     */
    val CardBackground = Light3
    /**
     * Surface is Light1 here, while LightColors.surface is Light3.
     */
    val Surface = Light1

    // Orange accent
    val Primary = orangeCta
    /**
     * Same literal as primaryDim in the theme palettes; change them together.
     */
    val PrimaryDim = Color(0xFFE07D3E)

    // Text
    val TextPrimary = TextLight1
    val TextSecondary = TextLight2
    val TextMuted = TextLight3

    // Status
    val Success = GreenBuy
    val Error = RedSell
    val Secondary = YellowWarn

    // Border / divider
    val CardBorder = Light5
}
