/*
 * Defines the app's type scale as named font sizes and weights in one object, then builds the
 * Material 3 Typography that the theme uses from them. Each Typography slot pairs one size token
 * with one weight token, so changing a token's value changes every slot that reads it.
 */
package org.callavia.phoneos.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holds only raw sp sizes and FontWeight constants; it builds no TextStyle, so code that reads
 * these tokens directly gets no line height or letter spacing from here.
 */
object TypographyTokens {
    val DisplayLarge = 36.sp
    val DisplayMedium = 28.sp
    val HeadlineLarge = 22.sp
    val HeadlineMedium = 20.sp
    val HeadlineSmall = 18.sp
    /**
     * TitleLarge equals HeadlineSmall at 18 sp, and both slots use SemiBold below, so
     * headlineSmall and titleLarge render the same; change one of the sizes to tell them apart.
     */
    val TitleLarge = 18.sp
    val TitleMedium = 16.sp
    val TitleSmall = 14.sp
    /**
     * Body sizes repeat title and label sizes (14 sp appears three times), so bodyMedium,
     * titleSmall and labelLarge differ only by weight: Normal for body, Medium for the other two.
     */
    val BodyLarge = 16.sp
    val BodyMedium = 14.sp
    val BodySmall = 12.sp
    val LabelLarge = 14.sp
    val LabelMedium = 12.sp
    val LabelSmall = 10.sp

    /**
     * Four weights cover the scale: Bold for display, SemiBold for the headlines and titleLarge,
     * Medium for the other titles and all labels, and Normal for body.
     */
    val WeightBold = FontWeight.Bold
    val WeightSemiBold = FontWeight.SemiBold
    val WeightMedium = FontWeight.Medium
    val WeightNormal = FontWeight.Normal
}

/**
 * Material type scale of CallaViaTheme, built from the token sizes and weights above.
 */
val callaViaTypography = Typography(
    displayLarge = TextStyle(fontSize = TypographyTokens.DisplayLarge, fontWeight = TypographyTokens.WeightBold),
    displayMedium = TextStyle(fontSize = TypographyTokens.DisplayMedium, fontWeight = TypographyTokens.WeightBold),
    headlineLarge = TextStyle(fontSize = TypographyTokens.HeadlineLarge, fontWeight = TypographyTokens.WeightSemiBold),
    headlineMedium = TextStyle(fontSize = TypographyTokens.HeadlineMedium, fontWeight = TypographyTokens.WeightSemiBold),
    headlineSmall = TextStyle(fontSize = TypographyTokens.HeadlineSmall, fontWeight = TypographyTokens.WeightSemiBold),
    titleLarge = TextStyle(fontSize = TypographyTokens.TitleLarge, fontWeight = TypographyTokens.WeightSemiBold),
    titleMedium = TextStyle(fontSize = TypographyTokens.TitleMedium, fontWeight = TypographyTokens.WeightMedium),
    titleSmall = TextStyle(fontSize = TypographyTokens.TitleSmall, fontWeight = TypographyTokens.WeightMedium),
    bodyLarge = TextStyle(fontSize = TypographyTokens.BodyLarge, fontWeight = TypographyTokens.WeightNormal),
    bodyMedium = TextStyle(fontSize = TypographyTokens.BodyMedium, fontWeight = TypographyTokens.WeightNormal),
    bodySmall = TextStyle(fontSize = TypographyTokens.BodySmall, fontWeight = TypographyTokens.WeightNormal),
    labelLarge = TextStyle(fontSize = TypographyTokens.LabelLarge, fontWeight = TypographyTokens.WeightMedium),
    labelMedium = TextStyle(fontSize = TypographyTokens.LabelMedium, fontWeight = TypographyTokens.WeightMedium),
    labelSmall = TextStyle(fontSize = TypographyTokens.LabelSmall, fontWeight = TypographyTokens.WeightMedium),
)
