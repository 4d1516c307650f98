package org.callavia.phoneos.ui.theme

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemePreferencesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    // The tested object keeps its mode in Compose state, written here outside any composition.
    // Compose applies such writes from a task on the main looper; run it before Robolectric drops
    // the queue, or the next Compose test in this JVM never gets idle.
    @After
    fun runComposeSnapshotApply() = shadowOf(Looper.getMainLooper()).idle()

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
