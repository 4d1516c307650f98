/*
 * Holds one complete set of named interface colors, with isDark recording which mode the set was
 * built for. The theme builds one dark and one light instance and passes the chosen one to
 * composables through a composition local.
 */
package org.callavia.phoneos.ui.theme

import androidx.compose.ui.graphics.Color

data class CallaViaColors(
    val isDark: Boolean,

    val background: Color,
    val cardBackground: Color,
    val surface: Color,
    val inputBackground: Color,
    val cardBorder: Color,

    val divider: Color,
    val navBar: Color,

    val primary: Color,
    val primaryDim: Color,

    val success: Color,
    val error: Color,
    val secondary: Color,

    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val textDisabled: Color,
    val navy: Color,

    val bottomBar: Color,
    val cardBorderLight: Color,
    val statusBar: Color,

    val navBarSelected: Color,
    val divider2: Color,
)
