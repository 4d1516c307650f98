/*
 * Drives the earn, grid, futures and KYC view models, and the futures screen, against the rig's
 * local server with user 77 signed in. Each test queues answers and builds a view model on the
 * rig's repository. It polls the view model's state until loading ends, then acts and reads back
 * the request that action caused with body. The futures test builds its own repository so the
 * market socket also reaches the rig. The KYC test ends by feeding the face verifier's result back
 * into its view model.
 */
package org.callavia.phoneos.exchange.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.network.WebSocketManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository_Factory
import org.callavia.phoneos.exchange.ui.earn.EarnViewModel
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingScreen
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingViewModel
import org.callavia.phoneos.exchange.ui.grid.GridViewModel
import org.callavia.phoneos.exchange.ui.kyc.AliyunFaceVerifier
import org.callavia.phoneos.exchange.ui.kyc.KycViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Earn, grid bots, futures trading and KYC against the exchange on this machine. */
@RunWith(RobolectricTestRunner::class)
class ProductScreensTest {

    /**
     * A compose rule with a plain ComponentActivity host, used only by the futures screen test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A new rig for each test instance, so queued answers never carry over between tests.
     */
    private val rig = ExchangeTestRig()

    @Before
    fun session() = rig.authManager.saveTokens("t", "r", 77)

    @After
    fun stop() = rig.shutdown()

    /** Waits for the app's background work; on timeout tells which requests went out. */
    private fun waitFor(what: String, check: () -> Boolean) = try {
        // Polls check through until. Any failure, a timeout included, is rethrown with the paths
        // of the requests the rig has recorded.
        until(what, check)
    } catch (e: Throwable) {
        throw AssertionError("no $what; requests: ${rig.requests.map { it.requestUrl!!.encodedPath }}", e)
    }

    /**
     * Takes the recorded request for path and parses its body as a JSON object.
     */
    private fun body(path: String) = JsonParser.parseString(rig.take(path).body.readUtf8()).asJsonObject

    /** Loading ends only once summary and products are in; a deposit reports success and reloads. */
    @Test
    fun earnLoadsBeforeClearingTheSpinnerAndDeposits() {
        rig.on("GET", "/prozuul/exAssetV3/earn/products", ok("""{"totalAsset":5.0,"products":[{"coinName":"USDT","apy":4.0}]}"""))
        rig.on("GET", "/prozuul/exAssetV3/earn/products/public", ok("""[{"coinName":"USDT"},{"coinName":"OZ"}]"""))
        rig.on("POST", "/prozuul/exAssetV3/earn/deposit", ok("""{"coinName":"USDT"}"""))
        val vm = EarnViewModel(rig.repository)
        // Loading is already under way as soon as the view model is built, before any answer is
        // in.
        assertTrue(vm.state.value.isLoading)
        until("the earn data") { !vm.state.value.isLoading }
        assertEquals(5.0, vm.state.value.summary!!.totalAsset, 0.0)
        // Both public products count here; they come from the /public answer, separate from the
        // user's summary.
        assertEquals(2, vm.state.value.publicProducts.size)

        vm.deposit("USDT", 10.0)
        // successMsg turning non-null marks the end of the deposit; the amount sent is then
        // checked in its body.
        until("the deposit") { vm.state.value.successMsg != null }
        assertEquals(10.0, body("/prozuul/exAssetV3/earn/deposit")["amount"].asDouble, 0.0)
    }

    /** Lists load before the spinner clears; smart parameters fill the form and a created strategy closes it. */
    @Test
    fun gridLoadsSmartParametersAndCreates() {
        rig.on("GET", "/prozuul/grid-trading/api/v1/strategy/list", ok("""[{"id":1,"symbol":"OZ/USDT","status":"RUNNING"}]"""))
        rig.on("GET", "/prozuul/grid-trading/api/v1/trading-pairs", ok("""[{"symbol":"OZ/USDT"}]"""))
        rig.on("POST", "/prozuul/grid-trading/api/v1/strategy/smart-mode", ok("""{"upperPrice":2.0,"lowerPrice":1.0,"gridLevels":10}"""))
        rig.on("POST", "/prozuul/grid-trading/api/v1/strategy/create", ok("""{"id":2}"""))
        val vm = GridViewModel(rig.repository)
        // Once loading ends, both the strategy list and the trading pairs have arrived.
        until("the grid lists") { !vm.state.value.isLoading }
        assertEquals(1, vm.state.value.strategies.size)
        assertEquals(1, vm.state.value.tradingPairs.size)

        // Asks smart mode for OZ/USDT with 100; its answer of upper 2.0, lower 1.0 and 10 levels
        // lands in smartMode.
        vm.getSmartParams("OZ/USDT", 100.0)
        until("the smart parameters") { vm.state.value.smartMode != null }
        // The create form is opened first, so a successful create can be seen closing it.
        vm.showCreate()
        val sm = vm.state.value.smartMode!!
        // Feeds the smart parameters straight back, so the body's gridLevels must be 10.
        vm.createStrategy("OZ/USDT", sm.upperPrice, sm.lowerPrice, sm.gridLevels, 100.0)
        until("the created strategy") { vm.state.value.successMsg != null }
        assertTrue(!vm.state.value.showCreate)
        assertEquals(10, body("/prozuul/grid-trading/api/v1/strategy/create")["gridLevels"].asInt)
    }

    /** The screen shows the pair and funding rate; a limit long goes out with the account's leverage; a position gets its take-profit. */
    @Test
    fun futuresScreenPlacesALimitLongAndSetsTpSl() {
        // The market stream goes to this machine too.
        val repository = ExchangeRepository_Factory.newInstance(
            rig.api, rig.authManager, WebSocketManager(ExchangeNetworkModule.provideWebSocketClient(rig.toServer)), rig.toServer,
        )
        // The pair allows 50x, but the order must use the account's 10x from userConfig.
        rig.on("GET", "/prozuul/futures/orderProbe/publicInfoMarket/symbolConfig", ok("""[{"symbol":"GMYD/SCNH","base":"GMYD","quote":"SCNH","maxLeverage":50}]"""))
        rig.on("GET", "/prozuul/futures/orderProbe/userConfig", ok("""{"leverage":10,"marginMode":"CROSS"}"""))
        rig.on("GET", "/prozuul/futures/orderProbe/balance", ok("""{"coinName":"SCNH","available":100.0}"""))
        rig.on("GET", "/prozuul/futures/orderProbe/publicInfoMarket/fundingRate", ok("""{"symbol":"GMYD/SCNH","fundingRate":0.0001}"""))
        rig.on("GET", "/prozuul/futures/orderProbe/positions/open", ok("""[{"id":"p1","symbol":"GMYD/SCNH","side":"LONG","leverage":10,"quantity":2.0,"entryPrice":1.5}]"""))
        rig.on("GET", "/prozuul/futures/orderProbe/order/open", ok("[]"))
        rig.on("POST", "/prozuul/futures/orderProbe/order", ok("\"o-1\""))
        rig.on("POST", "/prozuul/futures/orderProbe/positions/tpSl", ok("true"))
        // Built on the repository above rather than rig.repository, so its socket goes to the rig
        // too.
        val vm = FuturesTradingViewModel(rig.context, repository)
        compose.setContent { FuturesTradingScreen(vm) }
        // All three must hold at once: leverage from userConfig, the open position and the funding
        // rate.
        waitFor("the pair's data") { vm.state.value.leverage == 10 && vm.state.value.positions.isNotEmpty() && vm.state.value.fundingRate != null }
        // A rate of 0.0001 shows as a percentage with four decimals: 0.0001 × 100 gives 0.0100%.
        compose.onNodeWithText("Funding rate 0.0100%").assertExists()
        compose.onNodeWithText("Leverage 10x").assertExists()

        // Each field is scrolled into view before typing, since the form can reach past the
        // visible screen.
        compose.onNodeWithText("Price").performScrollTo().performTextInput("1.6")
        compose.onNodeWithText("Quantity (GMYD)").performScrollTo().performTextInput("3")
        compose.onNodeWithText("Open long").performScrollTo().performClick()
        // Waits until the order request is recorded, without taking it, so body can take it next.
        waitFor("the order") { rig.requests.any { it.requestUrl!!.encodedPath == "/prozuul/futures/orderProbe/order" } }
        val order = body("/prozuul/futures/orderProbe/order")
        // A typed price makes the order LIMIT. Leverage and margin mode come from the account
        // config, and the price is the typed 1.6.
        assertEquals("LIMIT", order["type"].asString)
        assertEquals("LONG", order["positionSide"].asString)
        assertEquals(10, order["leverage"].asInt)
        assertEquals("CROSS", order["marginMode"].asString)
        assertEquals(1.6, order["price"].asDouble, 0.0)

        // Take-profit 2.0 with no stop-loss; the body must name position p1.
        vm.setTpSl("p1", 2.0, null)
        waitFor("the TP/SL") { rig.requests.any { it.requestUrl!!.encodedPath == "/prozuul/futures/orderProbe/positions/tpSl" } }
        val tpSl = body("/prozuul/futures/orderProbe/positions/tpSl")
        assertEquals("p1", tpSl["positionId"].asString)
        assertEquals(2.0, tpSl["takeProfit"].asDouble, 0.0)
    }

    /** Real-name verification needs the privacy consent, hands back a certify id, and without the face SDK the face step ends in its error. */
    @Test
    fun kycSubmitsAndEndsInTheFaceSdkError() {
        // The view model loads user info first; this answer reports isVerify as "0".
        rig.on("GET", "/prozuul/userProbe/userUser/getUserUserById/77", ok("""{"userId":77,"isVerify":"0"}"""))
        rig.on("POST", "/prozuul/userProbe/userUser/realVerify", ok("\"cert-1\""))
        val vm = KycViewModel(rig.repository, rig.context)
        until("the user info") { vm.state.value.userInfo != null }
        vm.setRealName("Li Lei")
        // The id ends in a lowercase x, which the realVerify body later shows uppercased.
        vm.setIdCard("11010119900101123x")
        vm.submit()
        // Without consent, submit stops at this error.
        assertEquals("请先同意《隐私协议》和《人脸信息处理告知书》", vm.state.value.errorMsg)

        vm.setPrivacyAgreed(true)
        vm.submit()
        // The realVerify answer, cert-1, becomes the pending certify id.
        until("the certify id") { vm.state.value.pendingFaceVerify != null }
        assertEquals("11010119900101123X", body("/prozuul/userProbe/userUser/realVerify")["idCard"].asString)

        // What the screen does once a certify id is pending.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        // verify suspends, so runBlocking waits for its result on a freshly created activity
        // before the view model receives it.
        vm.onFaceVerifyResult(runBlocking { AliyunFaceVerifier.verify(activity, "cert-1") })
        // The result clears the pending id, and its error text lands in errorMsg.
        assertEquals(null, vm.state.value.pendingFaceVerify)
        assertTrue(vm.state.value.errorMsg!!.contains("Identity verification service not yet integrated"))
    }
}
