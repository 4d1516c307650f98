/*
 * Robolectric Compose test of the onboarding flow. It goes from splash through Skip to the last
 * page, whose button calls onFinish, and checks that OnboardingPreferences records the flow as
 * seen both in memory and after being loaded again.
 */
package org.callavia.phoneos.ui.screen.onboarding

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun splashThenSkipToLastPageWhoseCtaMarksOnboardingSeenAcrossRestarts() {
        val context = compose.activity
        // init loads the stored flag; a new Robolectric application starts with it unset.
        OnboardingPreferences.init(context)
        assertFalse(OnboardingPreferences.seen.value)
        // The illustrations animate forever: the clock only moves when the test says so.
        compose.mainClock.autoAdvance = false
        compose.setContent { OnboardingScreen(onFinish = { OnboardingPreferences.setSeen(context) }) }
        // After 1 600 ms of the manual clock, the splash has given way to the first page.
        compose.mainClock.advanceTimeBy(1_600)

        compose.onNodeWithText("Connected Everywhere").assertIsDisplayed()
        compose.onNodeWithText("Skip").performClick()
        // Skip jumps to the last page; 2 000 ms let the page move settle before its text is
        // checked.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Watch Your Score Grow").assertIsDisplayed()
        compose.onNodeWithText("Enter").performClick()

        assertTrue(OnboardingPreferences.seen.value)
        // Loading again from storage still reads true, so setSeen wrote it to disk and did not
        // only change memory.
        OnboardingPreferences.init(context)
        assertTrue(OnboardingPreferences.seen.value)
    }
}
