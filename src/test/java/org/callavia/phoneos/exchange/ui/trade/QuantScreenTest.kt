/*
 * Builds a quant store repository by hand on the rig's server, with its own token store and
 * interceptor, then renders the quant screen. The test starts a preset on the default pair with
 * 600 of the 800 SHKD balance and checks the start request. The start follows a quant token call
 * and runs on the main looper, so the test polls the recorded requests with until() before it
 * calls take. The expected thirdBizId is built from the user id, the strategy type and the pair.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.network.HostSwitchInterceptor
import org.callavia.phoneos.exchange.quant.QuantStoreRepository
import org.callavia.phoneos.exchange.quant.network.QuantStoreTokenInterceptor
import org.callavia.phoneos.exchange.quant.network.QuantTokenStore
import org.callavia.phoneos.exchange.ui.quant.QuantScreen
import org.callavia.phoneos.exchange.ui.quant.QuantViewModel
import org.callavia.phoneos.exchange.ui.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuantScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig().apply { authManager.saveTokens("t", "r", 77) }
    /**
     * The same store instance goes to the token interceptor and to the repository, so both work
     * with one token holder.
     */
    private val store = QuantTokenStore()
    /**
     * The store client uses the rig's base URL and the host switch interceptor, so its calls reach
     * the local server. The token API reuses the rig's own retrofit.
     */
    private val quant = QuantStoreRepository(
        ExchangeNetworkModule.provideQuantStoreApi(ExchangeNetworkModule.provideQuantStoreRetrofit(
            ExchangeNetworkModule.provideQuantStoreOkHttp(rig.base, QuantStoreTokenInterceptor(store), HostSwitchInterceptor(rig.hostSwitch)))),
        ExchangeNetworkModule.provideQuantTokenApi(rig.retrofit),
        store,
    )

    @After
    fun stop() = rig.shutdown()

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** XT-4: a preset is started on the default pair, whose quote balance is there from the start. */
    @Test
    fun presetIsStartedWithTheLoadedBalance() {
        // The quant token endpoint answers with qt-1.
        rig.on("POST", "/prozuul/userProbe/userApi/quant/token", ok("""{"apiToken":"qt-1"}"""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"SHKD","available":800.0}]"""))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":1,"coinName":"SHKD"}]}""")
        rig.on("POST", "/prozuul/aiChat/quant/strategy/start", ok("{}"))
        val vm = QuantViewModel(quant, rig.repository, rig.authManager)
        compose.setContent { QuantScreen(viewModel = vm) }

        // The preset card is found by its escaped label. Waiting for it first lets the list load
        // before the scroll.
        waitFor("\u5747\u8861\u7f51\u683c")
        compose.onNodeWithText("\u5747\u8861\u7f51\u683c").performScrollTo().performClick()
        // The amount can only be checked against the balance once this line shows the loaded 800
        // SHKD.
        waitFor("800.00 SHKD")
        // The field is cleared first, so 600 replaces any prefilled amount instead of being added
        // to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("600")
        // 600 is below the 800 SHKD balance, so no balance warning may show.
        compose.onNodeWithText("Insufficient balance").assertDoesNotExist()
        // The risk box is ticked before Start bot is pressed.
        compose.onNodeWithText("I understand the risks").performScrollTo().performClick()
        compose.onNodeWithText("Start bot").performScrollTo().performClick()
        // Without the token yet, the start asks for it first and goes on on the main looper, which take() would block.
        until("the start") { rig.requests.any { it.requestUrl!!.encodedPath == "/prozuul/aiChat/quant/strategy/start" } }

        val body = JsonParser.parseString(rig.take("/prozuul/aiChat/quant/strategy/start").body.readUtf8()).asJsonObject
        assertEquals("SP/SHKD", body["symbol"].asString)
        assertEquals("balanced", body["strategyType"].asString)
        assertEquals(600.0, body["investmentAmount"].asDouble, 0.0)
        // The expected value joins user id 77, the balanced type and the default pair SP/SHKD with
        // dashes.
        assertEquals("phone-77-balanced-SP/SHKD", body["thirdBizId"].asString)
    }
}
