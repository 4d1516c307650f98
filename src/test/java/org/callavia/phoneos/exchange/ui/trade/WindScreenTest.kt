/*
 * Renders the wind turbine screen on stubbed product, price, balance, order and earnings
 * endpoints. The test buys the single product through its subscribe sheet with a six-digit
 * password, then withdraws earnings to spot. The product is priced in USDT but paid in SHKD, and
 * the sheet converts the price using the SHKD/USDT value from the symbol config. The purchase is
 * checked through its request body, but the withdrawal only through its queued message.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.wind.WindScreen
import org.callavia.phoneos.exchange.ui.wind.WindViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall screen keeps the whole bet sheet on screen.
@Config(qualifiers = "w400dp-h1000dp")
class WindScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig().apply { authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() = rig.shutdown()

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** XT-8: a product paid in another coin shows the converted price; purchase and withdraw to spot report back. */
    @Test
    fun productIsBoughtInThePayCoinAndEarningsWithdrawn() {
        // Product 5, level L1, costs 100 USDT and is paid in SHKD.
        rig.on("POST", "/prozuul/userProbe/windTurbine/products",
            ok("""{"products":[{"id":5,"level":"L1","displayName":"Breeze","price":100,"coinName":"USDT","payCoinName":"SHKD","baseEarnings":1.5,"maxBoost":3,"investDays":30}]}"""))
        // price24Hour 0.5 is the SHKD/USDT price that the pay-coin conversion uses.
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findSymbolConfig", ok("""[{"symbol":"SHKD/USDT","price24Hour":"0.5"}]"""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"SHKD","available":300.0}]"""))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":1,"coinName":"SHKD"}]}""")
        rig.on("POST", "/prozuul/userProbe/windTurbine/orders", ok("[]"))
        // The real-time balance of 12.5 shows as 12.5000, with four decimals. The 4.0 withdrawable
        // is the same amount the withdraw answer reports as queued.
        rig.on("POST", "/prozuul/userProbe/windTurbine/earnings", ok("""{"realTimeBalance":12.5,"withdrawable":4.0}"""))
        rig.on("POST", "/prozuul/userProbe/windTurbine/purchase", ok("true"))
        rig.on("POST", "/prozuul/userProbe/windTurbine/withdraw", ok("""{"status":"QUEUED","queuedAmount":4.0}"""))
        val vm = WindViewModel(rig.repository)
        compose.setContent { WindScreen(vm) }

        // The earnings load and the product card are both awaited before the sheet is opened.
        waitFor("12.5000")
        waitFor("Breeze")
        compose.onNodeWithText("Subscribe").performScrollTo().performClick()
        // 100 USDT at 0.5 USDT per SHKD.
        waitFor("You pay: 200.0000 SHKD")
        // 300 SHKD covers the 200 SHKD price, so the purchase can be confirmed.
        compose.onNodeWithText("Balance: 300.0000 SHKD").assertExists()
        // The password field is the only editable node on the sheet.
        compose.onNode(hasSetTextAction()).performTextInput("123456")
        compose.onNodeWithText("Confirm").performClick()
        val bought = JsonParser.parseString(rig.take("/prozuul/userProbe/windTurbine/purchase").body.readUtf8()).asJsonObject
        // asString accepts id 5 whether the body sends it as a number or as a string.
        assertEquals("5", bought["id"].asString)
        assertEquals("L1", bought["level"].asString)
        assertEquals("123456", bought["password"].asString)
        waitFor("Purchase successful")

        compose.onNodeWithText("Withdraw to spot").performScrollTo().performClick()
        waitFor("Withdrawal queued")
    }
}
