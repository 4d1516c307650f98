package org.callavia.phoneos.exchange.ui.account

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.callavia.phoneos.AppDriver
import org.callavia.phoneos.R
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Me tab, opened from the launcher through the bottom bar, and what each of its rows opens. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)

    private fun text(id: Int) = driver.app.getString(id)

    /** Scrolls the page to the first node with [label] (text, or else content description) and taps it. */
    private fun tap(label: String) {
        val byText = compose.onAllNodesWithText(label)
        val node = if (byText.fetchSemanticsNodes().isNotEmpty()) byText.onFirst() else compose.onAllNodesWithContentDescription(label).onFirst()
        node.performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Before
    fun openMeTab() {
        driver.launch()
        driver.passFirstRun()
        driver.click(text(R.string.nav_mine))
    }

    @After
    fun closeApp() = driver.close()

    @Test
    fun advancedOpensSettings() {
        tap(text(R.string.account_advanced_expand_cd))
        tap(text(R.string.account_advanced_open_dev))
        driver.waitFor(text(R.string.settings_title))
    }
}
