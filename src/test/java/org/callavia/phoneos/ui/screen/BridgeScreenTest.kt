/*
 * Drives BridgeScreen with a BridgeViewModel whose BridgeService client sends the bridge host to a
 * local server holding one quote. The quote request fires only after a debounce, so the test
 * advances the main looper before waiting for the quote text. It then checks that the request
 * named the wallet's address as recipient, and that confirming only announces that bridging is
 * coming soon.
 */
package org.callavia.phoneos.ui.screen

import android.os.Looper
import androidx.activity.ComponentActivity
import java.time.Duration
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.testing.redirectingClient
import org.callavia.phoneos.wallet.BridgeService
import org.callavia.phoneos.wallet.ChainTestKit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bridge host is a constant: BridgeService's injected client sends it to the local server. */
@RunWith(RobolectricTestRunner::class)
class BridgeScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun quoteIsShownAndConfirmSaysComingSoon() {
        // The quote's display strings reach the screen as given, so "4,990" appears verbatim.
        server.enqueue(MockResponse().setBody("""{"ok":true,"routeLabel":"Stargate","receiveAmountDisplay":"4,990","serviceFeeDisplay":"10","etaRangeLow":30,"etaRangeHigh":90,"quoteId":"q1"}"""))
        val wallet = runBlocking { ChainTestKit.wallet(compose.activity) }
        val vm = BridgeViewModel(compose.activity, wallet, BridgeService(server.redirectingClient()))
        compose.setContent { BridgeScreen(onBack = {}, viewModel = vm) }
        // The quote waits out a 300 ms debounce on the main looper, whose clock moves only when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

        // A long timeout, since the quote travels over real HTTP on other threads.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("You receive: 4,990").fetchSemanticsNodes().isNotEmpty() }
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(ChainTestKit.ETH.lowercase(), body.getString("recipient").lowercase())
        // The button may sit below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Confirm bridge").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Bridging is coming soon.").fetchSemanticsNodes().isNotEmpty() }
    }
}
