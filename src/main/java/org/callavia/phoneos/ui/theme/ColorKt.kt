@file:JvmName("ColorKt")

package org.callavia.phoneos.ui.theme

import androidx.compose.ui.graphics.Color

// ── Dark Palette ──────────────────────────────────────────────────────────────

// Backgrounds
val Dark1 = Color(0xFF08080C)           // deepest bg
/**
 * Each step from Dark1 to Dark8 is slightly lighter; keep that order so stacked surfaces stay
 * distinguishable.
 */
val Dark2 = Color(0xFF101018)           // page bg
val Dark3 = Color(0xFF181825)           // card / surface
val Dark4 = Color(0xFF212131)           // elevated
val Dark5 = Color(0xFF29293D)           // input
val Dark6 = Color(0xFF303045)           // border
val Dark7 = Color(0xFF38384D)           // divider
val Dark8 = Color(0xFF464659)

// Text
val TextDark1 = Color(0xFFFAFAFA)       // primary text (white-ish)
val TextDark2 = Color(0xFFC8C7D8)       // secondary text
val TextDark3 = Color(0xFF807E98)       // muted text
val TextDark4 = Color(0xFF888891)

// ── Light Palette ─────────────────────────────────────────────────────────────

// Backgrounds
val Light1 = Color(0xFFFFFFFF)          // page bg (pure white)
val Light2 = Color(0xFFE9ECEE)          // subtle surface / shimmer
val Light3 = Color(0xFFF7F8FA)          // card bg / light surface
val Light4 = Color(0xFFEDF0F2)          // surface variant
val Light5 = Color(0xFFD5DADF)          // border / divider

// Brand
val orangeCta = Color(0xFFF69155)       // primary accent
val GreenBuy = Color(0xFF0ECB81)         // buy / success
val RedSell = Color(0xFFE45555)         // sell / error
val YellowWarn = Color(0xFFFFCC48)      // warning

// Text (light theme)
val TextLight1 = Color(0xFF1E2329)       // primary text (dark)
val TextLight2 = Color(0xFF474D57)       // secondary text
val TextLight3 = Color(0xFF848E9C)       // muted text
val TextLight4 = Color(0xFFAEB4BC)

// ── Semantic aliases (light theme) ────────────────────────────────────────────
val background = Light1
val cardBackground = Light3
/**
 * Light5 also backs DividerColor and BottomBarBorder, so editing it changes all three.
 */
val cardBorder = Light5
/**
 * Dark4 under a light-theme heading; it is the same value as ColorTokens.SurfaceElevated.
 */
val surfaceDark = Dark4
val SurfaceVariant = Light4

val primary = orangeCta
val PrimaryDim = Color(0xFFE07D3E)      // darker orange
val PrimaryContainer = Color(0xFFFFE0C8) // very light orange bg
val OnPrimary = Color(0xFFFFFFFF)       // white on orange CTA

/**
 * Same value as warning; both follow YellowWarn.
 */
val secondary = YellowWarn
val SecondaryDim = Color(0xFFCC8800)
val SecondaryContainer = Color(0xFFFFF3D0)
val OnSecondary = Color(0xFF0A0A0A)

val textPrimary = TextLight1
val textSecondary = TextLight2
val textMuted = TextLight3

val success = GreenBuy
val error = RedSell
val warning = YellowWarn

// Chart decorative
val gaugeTrack = Light3                  // gauge track
/**
 * ARGB: alpha 0x40 is 64/255, about 25% opacity, over the same RGB as orangeCta.
 */
val GaugeGlow = Color(0x40F69155)       // orange glow (semi-transparent)
val PrimaryGradientStart = orangeCta
/**
 * The gradient runs from the Primary color to the Secondary color, so it tracks both brand values.
 */
val PrimaryGradientEnd = YellowWarn
val DividerColor = Light5
val ShimmerBase = Light2
val ShimmerHighlight = Light3
val BottomBarBackground = Light1
val BottomBarBorder = Light5

// ── Web app palette (warm minimal) ──────────────────────────────────────────
val WOrange = Color(0xFFFF752B)
val WOrangeSoft = Color(0xFFF9A05D)
val WOrangeDeep = Color(0xFFDD3C28)
val WOrangeTint = Color(0xFFFFEEDF)
val WOrangeTint2 = Color(0xFFFFF6EC)
val WOrangeBurnt = Color(0xFFDF7F14)

val WBg = Color(0xFFFAFAF7)
val WBgWarm = Color(0xFFFBF5F0)
val WCard = Color(0xFFFFFFFF)
val WCardWarm = Color(0xFFFAF6F1)
val WStone = Color(0xFFF1EBE2)
val WInk = Color(0xFF1A1A1A)
val WInk2 = Color(0xFF292929)
val WGrey = Color(0xFF6B5D4F)
val WGrey2 = Color(0xFF9D9C9A)
val WLine = Color(0xFFECE6DE)
val WLineSoft = Color(0xFFF3EFE9)

val WUp = Color(0xFF16864F)
val WDown = Color(0xFFC0392B)
val WUpBg = Color(0xFFDFF2E7)
val WDownBg = Color(0xFFFBE2DE)
