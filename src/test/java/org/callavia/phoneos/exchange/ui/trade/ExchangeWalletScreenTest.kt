/*
 * Runs the wallet screen on a real ExchangeWalletViewModel whose repository talks to an
 * ExchangeTestRig serving canned spot assets, futures balances, empty coin config and address
 * lists, and a successful withdrawal. The single test walks the screen in order: the summed total,
 * hiding small balances, the Futures tab, back to Spot, then the withdraw dialog, whose posted
 * JSON body is read back from the rig.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletScreen
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExchangeWalletScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Saved tokens give the view model a logged-in user, id 77, before the screen loads.
     */
    private val rig = ExchangeTestRig().apply { authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() = rig.shutdown()

    /**
     * Polls the semantics tree for up to five seconds; substring matching finds values that sit
     * inside longer labels.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** XT-7: balances sum to the total, small ones hide, futures balances list, and a withdrawal is sent. */
    @Test
    fun balancesListAndAWithdrawalIsSent() {
        rig.on("POST", "/prozuul/exAssetV3/exchangeUserAsset/getExchangeUserAsset",
            ok("""[{"coinName":"USDT","available":20.0,"freeze":1.0,"balance":21.0,"usdtValue":21.0},{"coinName":"DOGE","available":0.1,"balance":0.1,"usdtValue":0.01}]"""))
        rig.on("GET", "/prozuul/futures/orderProbe/balance/list", ok("""[{"coinName":"BTC","available":0.5,"freeze":0.25,"balance":0.75}]"""))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/queryCoinConfigList", ok("[]"))
        rig.on("POST", "/prozuul/exAssetV3/exchangeWalletAddress/getExchangeWalletAddressByUserId", ok("[]"))
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin", ok("true"))
        val vm = ExchangeWalletViewModel(compose.activity.applicationContext, rig.repository)
        compose.setContent { ExchangeWalletScreen(vm) }

        // The total adds usdtValue over the spot assets: 21.0 + 0.01 = 21.01.
        waitFor("≈ 21.01 USDT")
        compose.onNodeWithText("DOGE").assertExists()
        // The only toggleable on the screen is the small-balance switch; DOGE, worth 0.01 USDT,
        // then disappears.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("DOGE").assertDoesNotExist()
        compose.onNodeWithText("Futures").performClick()
        // The BTC futures balance of 0.75 shows with six decimals.
        waitFor("0.750000")
        compose.onNodeWithText("Spot").performClick()

        // The first "Withdraw" is the action on the USDT row; the last one, pressed further down,
        // is the dialog's confirm button.
        compose.onAllNodesWithText("Withdraw")[0].performClick()
        waitFor("Withdraw USDT")
        val fields = compose.onAllNodes(hasSetTextAction())
        // The search field comes first, then amount, address and fund password.
        fields[1].performTextInput("5")
        fields[2].performTextInput("0xabc")
        fields[3].performTextInput("Pwd12345")
        compose.onAllNodesWithText("Withdraw").onLast().performClick()
        // take returns the withdrawal request the rig recorded, whose body is parsed as JSON.
        val sent = JsonParser.parseString(rig.take("/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin").body.readUtf8()).asJsonObject
        assertEquals("USDT", sent["coinName"].asString)
        assertEquals(5.0, sent["amount"].asDouble, 0.0)
        assertEquals("0xabc", sent["toAddress"].asString)
    }
}
