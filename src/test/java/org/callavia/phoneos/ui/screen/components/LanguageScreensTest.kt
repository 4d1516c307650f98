/*
 * Robolectric Compose tests that drive the language picker and the language switch dialog by their
 * visible labels, then check what LocaleHelper reports as picked and saved. The first test also
 * checks that the choice reaches the JVM default locale.
 */
package org.callavia.phoneos.ui.screen.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.callavia.phoneos.core.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Locale
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageScreensTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun firstRunChoiceIsSavedAndApplied() {
        // Precondition: a new Robolectric application starts with no saved choice, so the screen
        // is in its first-run state.
        assertFalse(LocaleHelper.hasUserPickedLanguage(compose.activity))
        compose.setContent { LanguageSelectScreen() }

        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Continue").performClick()

        assertTrue(LocaleHelper.hasUserPickedLanguage(compose.activity))
        assertEquals("en", LocaleHelper.savedLanguageTag(compose.activity))
        // The saved tag alone is not enough: the choice must also be applied to the process
        // default locale.
        assertEquals("en", Locale.getDefault().language)
    }

    @Test
    fun switchDialogSwitchesOnlyToAnotherLanguage() {
        LocaleHelper.switchLanguage(compose.activity, "en")
        // Held in Compose state so the test can close and reopen the dialog from outside
        // composition; onDismiss is the only thing that sets it false.
        var open by mutableStateOf(true)
        compose.setContent { if (open) LanguageSwitchDialog(onDismiss = { open = false }) }

        // Confirming with the current language still selected closes the dialog and leaves the
        // saved tag at "en".
        compose.onNodeWithText("OK").performClick()
        assertFalse(open)
        assertEquals("en", LocaleHelper.savedLanguageTag(compose.activity))

        // Reopening recomposes a fresh dialog, where picking another entry and confirming changes
        // the saved tag.
        open = true
        compose.onNodeWithText("Traditional Chinese").performClick()
        compose.onNodeWithText("OK").performClick()
        assertEquals("zh-TW", LocaleHelper.savedLanguageTag(compose.activity))
    }
}
