/*
 * Keeps the chosen theme mode in Compose state, loads it from SharedPreferences in init and saves
 * it in setThemeMode, and rememberIsDarkTheme turns it into a dark flag. Until init runs, the mode
 * reads as light.
 */
package org.callavia.phoneos.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit

/**
 * Theme preferences using SharedPreferences.
 * Default theme is "light".
 */
object ThemePreferences {
    private const val PREFS_NAME = "callavia_settings"
    private const val KEY_THEME_MODE = "theme_mode"

    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"
    const val MODE_SYSTEM = "system"

    private val _themeMode: MutableState<String> = mutableStateOf(MODE_LIGHT)
    val themeMode: State<String>
        get() = _themeMode

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _themeMode.value = prefs.getString(KEY_THEME_MODE, MODE_LIGHT) ?: MODE_LIGHT
    }

    fun setThemeMode(context: Context, mode: String) {
        _themeMode.value = mode
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putString(KEY_THEME_MODE, mode) }
    }

    fun toggle(context: Context) {
        // Only flips between dark and light, so a system mode becomes dark.
        val next = if (_themeMode.value == MODE_DARK) MODE_LIGHT else MODE_DARK
        setThemeMode(context, next)
    }
}

@Composable
fun rememberIsDarkTheme(): Boolean {
    // Reading the state here makes callers recompose when the mode changes. Any value other than
    // dark or light follows the system setting.
    val mode = ThemePreferences.themeMode.value
    return when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
}
