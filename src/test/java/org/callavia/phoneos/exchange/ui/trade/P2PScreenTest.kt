/*
 * Renders the P2P screen on its own, with a view model built on the rig's repository. The test
 * picks the USD fiat, expands the stubbed offer and orders an amount from it, then checks the
 * payment request the screen sent. Only two endpoints are stubbed: the offer list, which the fiat
 * pick loads, and the order. Offers arrive asynchronously after the click, so the test waits for
 * the vendor's nick before it touches them.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.p2p.P2PScreen
import org.callavia.phoneos.exchange.ui.p2p.P2PViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class P2PScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Only tokens are saved here, for user id 77; this screen does not need an imported wallet.
     */
    private val rig = ExchangeTestRig().apply { authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() = rig.shutdown()

    /** XT-1: offers load for the picked coin and fiat; an expanded offer places the order with the typed amount. */
    @Test
    fun offerIsListedInTheFiatAndOrdered() {
        // The single USDT offer is priced in USD, with 500 available and a trade range of 10 to
        // 900. The typed 250 lies inside both limits, and payType 3 must come back unchanged in
        // the order.
        rig.on("POST", "/prozuul/fiatProbe/fiat/bankPayPrice",
            ok("""[{"id":"of-1","coinName":"USDT","priceCoin":"USD","price":1.02,"availableAmount":500,"tradeMin":10,"tradeMax":900,"payType":3,"vendorNick":"Ann"}]"""))
        rig.on("POST", "/prozuul/fiatProbe/fiat/initiatePayment", ok("{}"))
        val vm = P2PViewModel(rig.repository)
        compose.setContent { P2PScreen(vm) }

        compose.onNodeWithText("USD").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ann")).fetchSemanticsNodes().isNotEmpty() }
        // A USD offer is priced in dollars.
        compose.onNodeWithText("$1.02").assertExists()
        compose.onNodeWithText("Ann").performClick()
        // The expanded offer's amount field is the only editable node on screen, so onNode finds
        // it without a label.
        compose.onNode(hasSetTextAction()).performTextInput("250")
        // The mode toggle reads "Buy" too; the order button is the later one.
        compose.onAllNodesWithText("Buy")[1].performScrollTo().performClick()

        val req = JsonParser.parseString(rig.take("/prozuul/fiatProbe/fiat/initiatePayment").body.readUtf8()).asJsonObject
        assertEquals("of-1", req["offerId"].asString)
        assertEquals(250.0, req["amount"].asDouble, 0.0)
        assertEquals(3, req["payType"].asInt)
        // The confirmation text shows only after the request has gone out, so it is awaited last.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Buy order placed")).fetchSemanticsNodes().isNotEmpty() }
    }
}
