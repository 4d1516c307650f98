package org.callavia.phoneos.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

@Composable
fun rememberIsDarkTheme(): Boolean {
    val mode = ThemePreferences.themeMode.value
    // Any value other than "dark" or "light" follows the system setting.
    return when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
}
