/*
 * Drives one flow through the settings screen. Typing a model name and saving writes it to the AI
 * settings shared preferences. The second toggle switches the theme to dark, and the clear action
 * removes the saved model. The test reads the preferences straight from the activity, so each
 * assertion checks what was stored, not only what the screen shows.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.callavia.phoneos.ui.theme.ThemePreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aiSettingsAreSavedDarkModeSwitchesAndClearResetsThem() {
        val prefs = compose.activity.getSharedPreferences("callavia_ai_settings", Context.MODE_PRIVATE)
        ThemePreferences.init(compose.activity) // the theme state is process-wide: start from this test's prefs
        compose.setContent { SettingsScreen(onBack = {}) }

        compose.onNode(hasSetTextAction() and hasText("Model")).apply { performTextClearance(); performTextInput("local-llm") }
        compose.onNodeWithText("Save").performScrollTo().performClick()
        assertEquals("local-llm", prefs.getString("ai_model", null))

        // Index 1 picks the second toggleable node in composition order, which the test takes as
        // the dark-mode switch, so a toggle added above it shifts this index.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertEquals(ThemePreferences.MODE_DARK, ThemePreferences.themeMode.value)
        // Calling init again rereads the stored mode, so the next assertion shows the choice was
        // persisted and not only held in memory.
        ThemePreferences.init(compose.activity)
        assertEquals(ThemePreferences.MODE_DARK, ThemePreferences.themeMode.value)

        compose.onNodeWithText("Clear AI settings").performScrollTo().performClick()
        assertEquals(null, prefs.getString("ai_model", null))
    }
}
