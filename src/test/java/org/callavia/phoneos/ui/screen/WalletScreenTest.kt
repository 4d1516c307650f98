/*
 * Follows a faucet claim on the wallet screen, then checks that the export-key dialog is secured.
 * One MockWebServer answers both the faucet and the chain RPC. A request to /faucet/claim is
 * recorded in claims and answered with a fixed hash. JSON-RPC bodies are answered by method, with
 * an error for any method not listed. The view model gets a real database from AppModule and the
 * redirecting client, so history and balance come from these responses.
 */
package org.callavia.phoneos.ui.screen

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.di.AppModule
import org.callavia.phoneos.testing.redirectingClient
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.ChainTestKit
import org.callavia.phoneos.wallet.FeeService
import org.callavia.phoneos.wallet.Web3jRegistry
import org.callavia.phoneos.wallet.data.WalletRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The chain RPC and the faucet hosts are constants: the injected clients send them to the local server. */
@RunWith(RobolectricTestRunner::class)
class WalletScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val claims = mutableListOf<JSONObject>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request with no body parses as an empty object and falls to the error reply
                // instead of throwing.
                val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
                if (request.path == "/faucet/claim") {
                    claims += body
                    return MockResponse().setBody("""{"success":true,"amount":"10","txHash":"0xfaucet1"}""")
                }
                // Each reply echoes the request's id, since JSON-RPC answers are matched to
                // requests by id.
                val result = when (body.optString("method")) {
                    "web3_clientVersion" -> "\"mock\""
                    "eth_getBalance" -> "\"0x8ac7230489e80000\"" // 10 PROBE
                    else -> return MockResponse().setBody("""{"jsonrpc":"2.0","id":${body.opt("id")},"error":{"code":-1,"message":"no"}}""")
                }
                return MockResponse().setBody("""{"jsonrpc":"2.0","id":${body.opt("id")},"result":$result}""")
            }
        }
        start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun faucetClaimIsRecordedInHistoryAndTheBalanceReloads() {
        val context = compose.activity
        val http = server.redirectingClient()
        val wallet = runBlocking { ChainTestKit.wallet(context) }
        val db = AppModule.provideAppDatabase(context)
        val vm = WalletViewModel(
            context, WalletRepository(context, KeyStoreManager(), wallet), Web3Repository(Web3jRegistry(http)),
            AppModule.provideTransactionDao(db), http, AddressBookManager(context), FeeService(),
        )
        compose.setContent { WalletScreen(onBack = {}, viewModel = vm) }

        compose.onNodeWithText("Faucet claim").performClick()
        // The hash 0xfaucet1 appearing in any text shows the claim was written to history.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("0xfaucet1", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Compared in lowercase so that a checksummed address and a plain hex address match.
        assertEquals(ChainTestKit.ETH.lowercase(), claims.single().getString("address").lowercase())
        // Waits for 10, the balance eth_getBalance returns, to appear as part of any text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("10", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // The exported key's dialog is kept out of screenshots and the recents preview.
        compose.onNodeWithText("Export key").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Private key").fetchSemanticsNodes().isNotEmpty() }
        // Masking the flags with FLAG_SECURE yields FLAG_SECURE only when that bit is set on the
        // latest dialog's window.
        assertEquals(FLAG_SECURE, ShadowDialog.getLatestDialog().window!!.attributes.flags and FLAG_SECURE)
    }
}
