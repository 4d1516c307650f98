package org.callavia.phoneos.ui.theme

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Sizes are in sp, so they follow the user's font scale. HeadlineSmall and TitleLarge are both 18.
 */
object TypographyTokens {
    val DisplayLarge = 36.sp
    val DisplayMedium = 28.sp
    val HeadlineLarge = 22.sp
    val HeadlineMedium = 20.sp
    val HeadlineSmall = 18.sp
    val TitleLarge = 18.sp
    val TitleMedium = 16.sp
    val TitleSmall = 14.sp
    val BodyLarge = 16.sp
    val BodyMedium = 14.sp
    val BodySmall = 12.sp
    val LabelLarge = 14.sp
    val LabelMedium = 12.sp
    val LabelSmall = 10.sp

    val WeightBold = FontWeight.Bold
    val WeightSemiBold = FontWeight.SemiBold
    val WeightMedium = FontWeight.Medium
    val WeightNormal = FontWeight.Normal
}
