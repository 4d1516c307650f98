/*
 * Checks that typing an amount on the swap screen leads to a single quote request and a displayed
 * route once the debounce has passed. Every chain, price and quote client runs on a redirecting
 * client aimed at one MockWebServer. Its dispatcher answers only the dex quote path, records each
 * quote body in quotes, and returns 404 for every other path. The view model is assembled by hand
 * from those services and passed to the screen.
 */
package org.callavia.phoneos.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.testing.redirectingClient
import org.callavia.phoneos.wallet.BitcoinTransactionSigner
import org.callavia.phoneos.wallet.ChainTestKit
import org.callavia.phoneos.wallet.DexSwapService
import org.callavia.phoneos.wallet.MultichainQueryService
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.defi.ProSwapClient
import org.callavia.phoneos.wallet.SwapAggregatorService
import org.callavia.phoneos.wallet.TransactionSigner
import org.callavia.phoneos.wallet.TronTransactionSigner
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.callavia.phoneos.wallet.Web3jRegistry
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The swap quote and the portfolio backends are one local server, reached through the injected clients. */
@RunWith(RobolectricTestRunner::class)
class SwapScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Filled on the server's dispatch thread and read after the wait; single() then proves exactly
     * one quote was requested.
     */
    private val quotes = mutableListOf<JSONObject>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/faucet/wallet/dex/quote") {
                    quotes += JSONObject(request.body.readUtf8())
                    // At 18 decimals this amountOutDisplay is 2.5, which the test expects to see
                    // as 2.5000.
                    MockResponse().setBody("""{"id":"q1","amountOutDisplay":"2500000000000000000","txData":{"to":"0xrouter","data":"0x","value":"0","gasLimit":"210000"}}""")
                } else MockResponse().setResponseCode(404)
        }
        start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun typedAmountIsQuotedAfterTheDebounceAndShowsTheRoute() {
        val context = compose.activity
        val http = server.redirectingClient()
        val wallet = runBlocking { ChainTestKit.wallet(context) }
        val std = WalletStandardizationManager(context)
        val tron = TronTransactionSigner(wallet, http, std)
        val btc = BitcoinTransactionSigner(wallet, http, std)
        val vm = SwapViewModel(
            context, SwapAggregatorService(ProSwapClient(TransactionSigner()), DexSwapService(http)), wallet,
            MultichainQueryService(wallet, tron, btc, Web3jRegistry(http), http, std), PriceApiService(http),
        )
        compose.setContent { SwapScreen(viewModel = vm, onBack = {}) }

        // Receive PROBE as well, so the pair stays on the probe chain that ProSwap quotes.
        compose.onNodeWithText("USDT").performClick()
        // PROBE now appears more than once, so onLast takes the last match as the entry in the
        // picker.
        compose.onAllNodesWithText("PROBE").onLast().performClick()
        // The first text field is the amount to pay.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("10")

        // Up to 10 s lets the debounce and the server round trip finish.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2.5000").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ProSwap").assertExists()
        // The typed 10 at 18 decimals is 10 × 10^18 base units, the amountIn of the single quote
        // body.
        assertEquals("10000000000000000000", quotes.single().getString("amountIn"))
    }
}
