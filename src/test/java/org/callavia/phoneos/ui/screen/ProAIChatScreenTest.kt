/*
 * Checks the ProAI chat screen against trading confirmation cards loaded from chat history. It
 * cancels one of two cards, swipes the other to place a spot buy, and checks both outcomes on
 * screen. The ExchangeTestRig server answers the history, confirmation and buy endpoints. A real
 * ProAIChatViewModel is built on the rig's Retrofit, repository and API, with the voice recorder
 * and player on a client pointed at the same server. Each step lands asynchronously, so the test
 * waits on tags and texts rather than reading state.
 */
package org.callavia.phoneos.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.google.gson.Gson
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.proai.ProAIChatRepository
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.exchange.proai.SttRecorder
import org.callavia.phoneos.exchange.proai.TtsPlayer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The exchange gateway is the rig's local server, reached through the app's exchange line setting. */
@RunWith(RobolectricTestRunner::class)
class ProAIChatScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig()

    @After
    fun stop() = rig.shutdown()

    @Test
    fun swipedCardPlacesTheOrderAndCancelledCardIsReplaced() {
        // Saves tokens for user 77 before the view model is built.
        rig.authManager.saveTokens("t", "r", 77)
        // Each card's content is a JSON trading confirmation to buy 1.5 tco/shkd at market, with
        // the given confirmation_id.
        fun card(id: String) = """{"type":"trading_confirmation","confirmation_id":"$id","message":"Buy 1.5 TCO $id","intent":{"action":"buy","symbol":"tco/shkd","quantity":1.5,"price_type":"market","estimated_price":2.0}}"""
        // Both cards become assistant messages with ids 1 and 2, in list order.
        val history = listOf(card("c-1"), card("c-2")).mapIndexed { i, c -> mapOf("id" to i + 1, "role" to "assistant", "content" to c) }
        rig.on("GET", "/prozuul/aiChat/chat/history", ok(Gson().toJson(history)))
        rig.on("POST", "/prozuul/aiChat/trading/confirm", ok("""{"success":true}"""))
        // The buy endpoint answers with the JSON string o-1.
        rig.on("POST", "/prozuul/exOrderV3/orderManage/bbtradeBuy", ok("\"o-1\""))
        // Voice calls go to the rig's server with the rig's auth.
        val voice = ExchangeNetworkModule.provideVoiceOkHttp(rig.toServer, rig.authManager)
        val vm = ProAIChatViewModel(
            rig.context,
            ProAIChatRepository(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit), rig.authManager),
            rig.repository, SttRecorder(rig.context, voice), TtsPlayer(rig.context, voice), rig.api,
        )
        compose.setContent { ProAIChatScreen(onNavigateToSettings = {}, viewModel = vm) }

        compose.waitUntil(15_000) { compose.onAllNodesWithTag("swipe_to_confirm").fetchSemanticsNodes().size == 2 }
        // Cancels the second card, so one swipe control is left.
        compose.onAllNodesWithText("Cancel")[1].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("swipe_to_confirm").fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithTag("swipe_to_confirm").onFirst().performTouchInput { swipeRight() }

        val ctx = rig.context
        // Expected fill text: the buy label, quantity 1.5 and the pair in upper case, TCO/SHKD,
        // although the card sent tco/shkd.
        val filled = ctx.getString(R.string.proai_spot_filled_fmt, ctx.getString(R.string.proai_action_buy), "1.5", "TCO/SHKD")
        compose.waitUntil(15_000) { compose.onAllNodesWithText(filled).fetchSemanticsNodes().isNotEmpty() }
        // Takes the recorded buy request, confirming that the order went to the exchange endpoint.
        rig.take("/prozuul/exOrderV3/orderManage/bbtradeBuy")
        // The cancelled card now shows the cancelled notice in place of its controls.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(ctx.getString(R.string.proai_cancelled)).fetchSemanticsNodes().isNotEmpty() }
    }
}
