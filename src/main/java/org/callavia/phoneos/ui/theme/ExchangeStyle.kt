/*
 * Holds fixed dimension and color constants that are read directly rather than through a
 * composition local, so they stay the same in dark mode. Its colors repeat the LightExchangeColors
 * literals as separate values, so an edit to either must be copied to the other to keep them
 * matching.
 */
package org.callavia.phoneos.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────
// Fixed exchange palette (light values), geometry, spacing and type sizes.
// ─────────────────────────────────────────────────────────────

object ExchangeStyle {
    // ── Primary ──
    val orange = Color(0xFFF69155)
    val orangeBgLight = Color(0xFFFFF5EE)
    val OrangeDim = Color(0xFFE07A3E)

    // ── Semantic ──
    val Green = Color(0xFF16C784)
    val GreenBgLight = Color(0xFFEEFBF6)
    val Red = Color(0xFFEA3943)
    val RedBgLight = Color(0xFFFDECEC)
    val Yellow = Color(0xFFFFCC48)

    // ── Backgrounds ──
    val CardWhite = Color(0xFFFFFFFF)
    val BgDefault = Color(0xFFF5F5F5)

    // ── Borders & Dividers ──
    val CardBorder = Color(0xFFE5E7EB)
    val ChipBg = Color(0xFFF5F6F7)
    val Divider = Color(0xFFE5E7EB)

    // ── Text ──
    val textPrimary = Color(0xFF23242E)
    val textSecondary = Color(0xFF646464)
    val TextTertiary = Color(0xFFB0B3B8)

    // ── Geometry ──
    val cardRadius = 8.dp
    val cardBorderWidth = 0.5.dp
    /**
     * Same 12 dp as Spacing.md and Spacing.itemPadding, but set on its own, so changing one does
     * not change the others.
     */
    val CardPadding = 12.dp
    val cardPaddingLarge = 20.dp
    val ListItemMarginH = 10.dp
    /**
     * Half of pillHeight (25 of 50 dp), so a pill's ends form full semicircles. Change both
     * together to keep that shape.
     */
    val pillRadius = 25.dp
    val pillHeight = 50.dp

    // ── Spacing ──
    object Spacing {
        /**
         * The named steps grow by 2 dp, then by 4 dp: 2, 4, 8, 12, 16, 20, 24. The page and item
         * values below use 8, 12, 16 and 20.
         */
        val xxs = 2.dp
        val xs = 4.dp
        val sm = 8.dp
        val md = 12.dp
        val lg = 16.dp
        val xl = 20.dp
        val xxl = 24.dp
        val pageHorizontal = 16.dp
        val pageVertical = 12.dp
        val itemMarginH = 8.dp
        val itemPadding = 12.dp
        val sectionGap = 12.dp
        val inputFieldGap = 12.dp
        val ctaTopGap = 20.dp
    }

    // ── Typography Scale ──
    object Type {
        /**
         * Sizes are in sp, so they scale with the user's font size setting, unlike the dp values
         * above.
         */
        val displayLarge = 26.sp
        val titleLarge = 18.sp
        val title = 17.sp
        val titleSmall = 16.sp
        val body = 14.sp
        val bodySmall = 13.sp
        val caption = 12.sp
        val captionSmall = 11.sp
        val micro = 10.sp
    }
}
