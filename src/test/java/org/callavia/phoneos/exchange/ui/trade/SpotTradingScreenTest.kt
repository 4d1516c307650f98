/*
 * Builds a full exchange repository with a market socket manager whose hosts point at the rig's
 * server, then renders the spot screen. The test cancels the one stubbed open order and places a
 * limit buy from the form. The cancel and buy requests are checked only through take, which waits
 * until the request arrives; their bodies are not read. The socket is disconnected before the rig
 * shuts down, so no connection is left open after the server stops.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.network.WebSocketManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository_Factory
import org.callavia.phoneos.exchange.ui.spot.SpotTradingScreen
import org.callavia.phoneos.exchange.ui.spot.SpotTradingViewModel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotTradingScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig().apply { authManager.saveTokens("t", "r", 77) }
    // The market socket's hosts go to the local server too.
    private val ws = WebSocketManager(ExchangeNetworkModule.provideWebSocketClient(rig.toServer))
    /**
     * The generated factory wires the rig's API, the auth manager, this socket manager and the
     * host rerouting into one repository.
     */
    private val repository = ExchangeRepository_Factory.newInstance(rig.api, rig.authManager, ws, rig.toServer)

    @After
    fun stop() {
        ws.disconnect()
        rig.shutdown()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** XT-6: visible pairs sort by sortNum; an open order is cancelled and a limit buy is placed from the form. */
    @Test
    fun firstPairIsTradedAndAnOpenOrderCancelled() {
        // SO/SHKD has sortNum 1 and comes before SP/SHKD, which has 2. X/SHKD has sortNum 0 but is
        // hidden on the phone, so SO/SHKD is the first pair and the button reads "Buy SO".
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findSymbolConfig",
            ok("""[{"symbol":"SP/SHKD","phoneVisible":true,"sortNum":2},{"symbol":"SO/SHKD","phoneVisible":true,"sortNum":1},{"symbol":"X/SHKD","phoneVisible":false,"sortNum":0}]"""))
        // The account has 500 SHKD to buy with and 3 SO. The limit buy of 4 at 2.5 costs 10 SHKD,
        // well within the balance.
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"SHKD","available":500.0},{"coinName":"SO","available":3.0}]"""))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":1,"coinName":"SHKD"},{"id":2,"coinName":"SO"}]}""")
        // A single open order, which is why the screen shows "Open orders (1)".
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findOrderByBean",
            ok("""{"OrderList":[{"orderId":"901","symbol":"SO/SHKD","side":"BUY","price":2.0,"volume":5,"status":3}]}"""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findHistoryOrder", ok("""{"OrderList":[]}"""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/bbtradeBuy", ok("\"o-1\""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/bbtradeRevoke", ok("true"))
        val vm = SpotTradingViewModel(compose.activity.applicationContext, repository)
        compose.setContent { SpotTradingScreen(vm) }

        waitFor("SO/SHKD")
        // Trade is pressed once the pair list shows, and the SHKD balance is then awaited on the
        // form.
        compose.onNodeWithText("Trade").performClick()
        waitFor("500.00 SHKD")
        // Cancelled before the buy, whose snackbar would cover the bottom of the list.
        waitFor("Open orders (1)")
        // onNodeWithContentDescription needs exactly one match, and the only node described as
        // Cancel belongs to the single open order.
        compose.onNodeWithContentDescription("Cancel").performScrollTo().performClick()
        rig.take("/prozuul/exOrderV3/orderManage/bbtradeRevoke")

        // The first editable field takes the price, 2.5, and the second takes the quantity, 4.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("2.5")
        fields[1].performTextInput("4")
        compose.onNodeWithText("Buy SO").performScrollTo().performClick()
        rig.take("/prozuul/exOrderV3/orderManage/bbtradeBuy")
        waitFor("Buy order placed")
    }
}
