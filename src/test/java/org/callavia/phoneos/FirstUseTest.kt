package org.callavia.phoneos

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.callavia.phoneos.wallet.importFromPrivateKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Faults a new user met going through the app from its start (issue 24). */
@RunWith(RobolectricTestRunner::class)
class FirstUseTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)
    private val app get() = driver.app as CallaViaApp

    @After
    fun closeApp() = driver.close()

    private fun s(id: Int) = app.getString(id)

    /** The first run, then the first-launch gate's new wallet at account 0, binding left for later. */
    private fun startWithGateWallet() {
        driver.launch()
        driver.passFirstRun()
        driver.waitFor(s(R.string.first_launch_dialog_title))
        driver.click(s(R.string.first_launch_dialog_confirm))
        driver.waitFor(s(R.string.first_launch_choose_bind_title))
        driver.click(s(R.string.first_launch_choose_bind_later))
    }

    private fun type(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun waitForToast(text: String) = try {
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no toast \"$text\"; the last is \"${ShadowToast.getTextOfLatestToast()}\", the screen shows ${driver.texts()}", e)
    }

    @Test
    fun `an imported phrase gets a free account and shows in the Imported view, the gate's wallet stays`() {
        startWithGateWallet()
        val gateWallet = app.walletManager.getWalletAddress(0)
        driver.click(s(R.string.nav_node))
        driver.click(s(R.string.eco_mode_imported))
        driver.waitFor(s(R.string.eco_imported_empty_title))
        driver.click(s(R.string.mcw_import_wallet))
        type(0, "abandon abandon")
        driver.click(s(R.string.wallet_action_import))
        waitForToast(s(R.string.walletvm_err_invalid_mnemonic))

        type(0, "abandon ".repeat(11) + "about")
        driver.click(s(R.string.wallet_action_import))
        driver.waitFor("0x9858effd232b4033e47d90003d41ec34ecaeda94")
        assertEquals(gateWallet, app.walletManager.getWalletAddress(0))
    }
}
