/*
 * Starts the app through AppDriver as the platform would, and checks what the user first meets.
 * The tests cover the first run from the language pick through onboarding to the main screen, a
 * deep link that hands off to the import confirmation activity, every bottom bar tab, and a route
 * opened on the navigation controller. Each test begins with driver.launch, and the driver is
 * closed after each test.
 */
package org.callavia.phoneos

import android.app.Activity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.callavia.phoneos.core.LocaleHelper
import org.callavia.phoneos.exchange.ui.ShkdImportConfirmActivity
import org.callavia.phoneos.ui.navigation.Screen
import org.callavia.phoneos.ui.screen.onboarding.OnboardingPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app started as Android starts it: CallaViaApp from the manifest, then the launcher's or a link's activity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)

    /**
     * Runs after every test, passed or failed, so no launched activity carries into the next one.
     */
    @After
    fun closeApp() = driver.close()

    @Test
    fun firstRunGoesFromLanguagePickThroughOnboardingToTheMainScreen() {
        assertTrue(driver.app is CallaViaApp)
        driver.launch()
        driver.waitFor("Choose Your Language")

        driver.passFirstRun()

        driver.waitFor(driver.app.getString(R.string.nav_trade))
        // passFirstRun picks English by default, so the saved tag is en.
        assertEquals("en", LocaleHelper.savedLanguageTag(driver.app))
        assertTrue(OnboardingPreferences.seen.value)
        // The onboarding's last button is gone once the main screen replaces it.
        assertTrue(compose.onAllNodes(hasText("Enter")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun shkdDeepLinkOpensTheImportConfirmation() {
        driver.launch("probe://exchange/wallet/shkd?token=t0k&from=web")

        // Robolectric records started activities instead of starting them; the sequence drains
        // that record up to the confirmation, skipping earlier starts, and first throws if none
        // matches.
        val started = generateSequence { driver.nextStartedActivity() }
            .first { it.component?.className == ShkdImportConfirmActivity::class.java.name }
        assertEquals("t0k", started.getStringExtra("exchange_token"))
        ActivityScenario.launch<Activity>(started).use { scenario ->
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
            scenario.onActivity { assertTrue(it is ShkdImportConfirmActivity) }
        }
    }

    @Test
    fun eachTabOpensThroughTheBottomBar() {
        driver.launch()
        driver.passFirstRun()
        // From the last tab back to the first, so every tap leaves the tab shown before it.
        Screen.tabs.reversed().forEach { tab ->
            val label = driver.app.getString(tab.titleRes)
            driver.click(label)
            assertTrue(
                "tab ${tab.route} is not selected",
                compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty(),
            )
        }
    }

    @Test
    fun startRouteDexOpensTheDexHub() {
        driver.launch()
        driver.passFirstRunAndOpen("dex")
        // Vault is text the dex hub shows.
        driver.waitFor("Vault")
    }
}
