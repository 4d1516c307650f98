package org.callavia.phoneos.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Design token: Spacing
 * Spacing scale
 */
object SpacingTokens {
    val XXS = 2.dp
    val XS = 4.dp
    val SM = 8.dp
    val MD = 12.dp
    val LG = 16.dp
    val XL = 20.dp
    val XXL = 24.dp
    val XXXL = 32.dp

    // Common Layout Spacing
    val ScreenHorizontal = LG       // Standard horizontal padding for screens
    val CardPadding = XL            // Internal padding for standard cards
    val CardInnerGap = SM           // Gap between elements inside a card
    val ListItemGap = MD            // Gap between items in a vertical list

    // Component Heights
    val ButtonHeight = 48.dp        // Standard button height (TouchTargetMin)
    val IconSize = 24.dp            // Default icon dimension
    val IconSizeSmall = 20.dp       // Small icon
    val IconSizeLarge = 32.dp       // Large icon
    val AvatarSize = 48.dp          // Avatar dimension
    val BottomBarHeight = 64.dp     // Navigation bar height

    // Corner Radii
    val CardCornerRadius = 16.dp    // Standard card corner radius
    val ChipCornerRadius = 8.dp     // Chip/Badge corner radius
    val ButtonCornerRadius = 12.dp  // Button corner radius
    val DividerThickness = 1.dp     // Standard divider line width

    // Chat-specific
    val BubbleCornerLarge = 16.dp   // Message bubble main corner
    /**
     * With BubbleCornerLarge, one small corner against three large ones marks the bubble's pointer
     * side.
     */
    val BubbleCornerSmall = 4.dp    // Message bubble pointer corner
    val InputFieldHeight = 40.dp    // Text input field standard height
    val BubbleMaxWidth = 280.dp     // Maximum width for message bubbles

    // Touch targets
    val TouchTargetMin = 48.dp      // Minimum touch target dimension
}
