package org.callavia.phoneos.ui.theme

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemePreferencesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun modeDefaultsToLightAndPersists() {
        ThemePreferences.init(context)
        assertEquals(ThemePreferences.MODE_LIGHT, ThemePreferences.themeMode.value)

        ThemePreferences.setThemeMode(context, ThemePreferences.MODE_DARK)
        val prefs = context.getSharedPreferences("callavia_settings", Context.MODE_PRIVATE)
        assertEquals("dark", prefs.getString("theme_mode", null))
        ThemePreferences.init(context)
        assertEquals(ThemePreferences.MODE_DARK, ThemePreferences.themeMode.value)
    }

    @Test
    fun toggleFlipsDarkAndLightAndLeavesSystemForDark() {
        ThemePreferences.setThemeMode(context, ThemePreferences.MODE_LIGHT)
        ThemePreferences.toggle(context)
        assertEquals(ThemePreferences.MODE_DARK, ThemePreferences.themeMode.value)
        ThemePreferences.toggle(context)
        assertEquals(ThemePreferences.MODE_LIGHT, ThemePreferences.themeMode.value)
        ThemePreferences.setThemeMode(context, ThemePreferences.MODE_SYSTEM)
        ThemePreferences.toggle(context)
        assertEquals(ThemePreferences.MODE_DARK, ThemePreferences.themeMode.value)
    }
}
