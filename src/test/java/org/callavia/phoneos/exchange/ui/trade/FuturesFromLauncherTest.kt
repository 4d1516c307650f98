/*
 * Drives the whole app from its launcher into the futures screen, places a limit long and then
 * sets a take-profit on the open position. Every endpoint the screen calls is stubbed on the rig
 * before driver.launch(), so the first loads already find answers. The rig records each request,
 * and body() reads a request back as JSON so the test can check what the screen sent. The position
 * comes from its own stub and not from the order post.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import org.callavia.phoneos.AppDriver
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the launcher: Trade → Futures, a limit long, then the position's take-profit through its dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FuturesFromLauncherTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)
    /**
     * Wallet import and token saving run when the test object is built, before launch, so the app
     * finds them from the start. The third argument, 77, is the user id saved with the tokens.
     */
    private val rig = ExchangeTestRig().apply { importWallet(); authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() {
        // The driver is closed before the rig shuts down, so the app stops before the stubbed
        // server it talks to goes away.
        driver.close()
        rig.shutdown()
    }

    /**
     * Several nodes can show the same text, so onFirst takes the first in tree order. The node is
     * scrolled into view before it is clicked.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    /**
     * Matches the one editable node whose text includes label, such as a label drawn inside the
     * field. onNode fails if no field or more than one field matches.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /**
     * Takes the recorded request for path and parses its body as a JSON object. readUtf8 consumes
     * the body, so each recorded request can be read only once.
     */
    private fun body(path: String) = JsonParser.parseString(rig.take(path).body.readUtf8()).asJsonObject

    @Test
    fun limitLongIsPlacedAndTheTakeProfitDialogSetsIt() {
        // The pair config allows leverage up to 50, but the user config sets 3 in cross margin.
        // GMYD is the base coin, which is why the quantity field is found as "Quantity (GMYD)".
        rig.on("GET", "/prozuul/futures/orderProbe/publicInfoMarket/symbolConfig", ok("""[{"symbol":"GMYD/SCNH","base":"GMYD","quote":"SCNH","maxLeverage":50}]"""))
        rig.on("GET", "/prozuul/futures/orderProbe/userConfig", ok("""{"leverage":3,"marginMode":"CROSS"}"""))
        rig.on("GET", "/prozuul/futures/orderProbe/balance", ok("""{"coinName":"SCNH","available":100.0}"""))
        // An open LONG position p1 is stubbed from the start, so its id is what the TP/SL request
        // must carry.
        rig.on("GET", "/prozuul/futures/orderProbe/positions/open", ok("""[{"id":"p1","symbol":"GMYD/SCNH","side":"LONG","leverage":3,"quantity":3.0,"entryPrice":1.6}]"""))
        rig.on("GET", "/prozuul/futures/orderProbe/order/open", ok("[]"))
        // The order post answers with a new order id, o-1.
        rig.on("POST", "/prozuul/futures/orderProbe/order", ok("\"o-1\""))
        rig.on("POST", "/prozuul/futures/orderProbe/positions/tpSl", ok("true"))

        driver.launch()
        driver.passFirstRun()
        driver.click(driver.app.getString(R.string.nav_trade))
        tap(driver.app.getString(R.string.exchange_tab_futures))
        // The form fields appear only after the screen loads, and typing before they exist would
        // find no node.
        driver.waitFor("Price")
        type("Price", "1.6")
        type("Quantity (GMYD)", "3")
        tap(driver.app.getString(R.string.futures_open_long))
        val order = body("/prozuul/futures/orderProbe/order")
        // 1.6 and 3 were typed into the form, so the order must carry them exactly; the 0.0 delta
        // allows no rounding.
        assertEquals(1.6, order["price"].asDouble, 0.0)
        assertEquals(3.0, order["quantity"].asDouble, 0.0)

        driver.waitFor(driver.app.getString(R.string.futures_tp_sl)) // the position loads apart from the order
        tap(driver.app.getString(R.string.futures_tp_sl))
        // This field is inside the dialog, so text is typed into it without a scroll first.
        compose.onNode(hasSetTextAction() and hasText("TP Price")).performTextInput("2")
        driver.click("Confirm")
        val tpSl = body("/prozuul/futures/orderProbe/positions/tpSl")
        assertEquals("p1", tpSl["positionId"].asString)
        assertEquals(2.0, tpSl["takeProfit"].asDouble, 0.0)
    }
}
