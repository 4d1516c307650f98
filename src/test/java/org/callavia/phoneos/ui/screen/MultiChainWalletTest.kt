/*
 * Drives the multi-chain wallet screen and the standalone send screen under Robolectric, with a
 * real view model built from real services. One MockWebServer, answered by the inner Backend
 * dispatcher, stands in for every chain and price endpoint, and the redirecting OkHttpClient given
 * to every service sends each host there. Backend records what the app pushes out: decoded EVM
 * transactions in sent and raw Bitcoin broadcasts in broadcasts, which a test can then decode and
 * check. Each test builds its wallet, either empty or from ChainTestKit, builds the view model on
 * it, sets the screen and then polls with waitFor until the expected state or text appears.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.math.BigInteger
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.testing.redirectingClient
import org.callavia.phoneos.ui.screen.components.ChainId
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.BitcoinTransactionSigner
import org.callavia.phoneos.wallet.ChainTestKit
import org.callavia.phoneos.wallet.FeeService
import org.callavia.phoneos.wallet.FeeTier
import org.callavia.phoneos.wallet.MultichainQueryService
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.SecureKeyStore
import org.callavia.phoneos.wallet.SolanaTransactionSigner
import org.callavia.phoneos.wallet.TronTransactionSigner
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.WalletPortfolioCache
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.callavia.phoneos.wallet.WalletSweepService
import org.callavia.phoneos.wallet.WalletViewContext
import org.callavia.phoneos.wallet.Web3jRegistry
import org.callavia.phoneos.wallet.nft.NftRepository
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry
import org.callavia.phoneos.wallet.vault.VaultAuthInterceptor
import org.callavia.phoneos.wallet.vault.VaultModule
import org.callavia.phoneos.wallet.vault.VaultPublicKeyCache
import org.callavia.phoneos.wallet.vault.VaultRepository
import org.callavia.phoneos.wallet.vault.VaultTokenStore
import org.bitcoinj.core.Utils
import org.bitcoinj.params.MainNetParams
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder

/**
 * Every chain backend (EVM RPCs, TronGrid, the Bitcoin API, Solana) and the price gateway is one
 * local server: the view model's injected OkHttpClient sends each host there.
 */
@RunWith(RobolectricTestRunner::class)
class MultiChainWalletTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so it reads the activity on each access, which only works once the compose rule
     * has started the activity.
     */
    private val context: Context get() = compose.activity
    /**
     * Filled on the MockWebServer dispatch thread and read on the test thread, so both lists are
     * synchronized.
     */
    private val sent: MutableList<SignedRawTransaction> = Collections.synchronizedList(mutableListOf())
    private val broadcasts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * A 64-hex-digit id that /api/tx answers with; the sweep test expects it back in the success
     * toast.
     */
    private val txid = "f0".repeat(32)
    /**
     * Each test instance gets its own started server; Backend is an inner class so it can append
     * to sent and broadcasts.
     */
    private val server = MockWebServer().apply { dispatcher = Backend(); start() }
    private val http: OkHttpClient = server.redirectingClient()

    @After
    fun tearDown() {
        // Cancels calls still in flight before the server goes down; a failure from shutdown is
        // swallowed and not thrown from the teardown.
        http.dispatcher.cancelAll()
        runCatching { server.shutdown() }
    }

    private inner class Backend : Dispatcher() {
        /**
         * Every reply is labelled JSON, including the plain txid that /api/tx returns.
         */
        private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
        /**
         * A 32-byte zero word, used as the eth_call result and, without its 0x prefix, as Tron's
         * constant contract result, so token balances read as zero.
         */
        private val zero = "0x" + "0".repeat(64)

        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path.orEmpty()
            // Read once before routing, because reading consumes the body; the /api/tx branch and
            // rpc both use this copy.
            val body = request.body.readUtf8()
            return when {
                path.startsWith("/api/v1/price") ->
                    ok("""{"currency":"USD","prices":{"BTC":{"value":"50000","usd":"50000"},"ETH":{"value":"2000","usd":"2000"}}}""")
                path == "/wallet/getaccount" -> ok("{}")
                path == "/wallet/triggerconstantcontract" -> ok("""{"constant_result":["${zero.substring(2)}"]}""")
                // One unspent output of 100,000 sat at output 0 for any address. This branch must
                // come before the bare /api/address/ prefix below, which would otherwise answer
                // UTXO lookups with the stats object.
                path.startsWith("/api/address/") && path.endsWith("/utxo") -> ok("""[{"txid":"${"ab".repeat(32)}","vout":0,"value":100000}]""")
                // The raw transaction hex is recorded as it arrives, so the sweep test can decode
                // it.
                path == "/api/tx" -> ok(txid).also { broadcasts += body }
                // Every address reports 100,000 sat received and none spent, which is 0.001 BTC
                // per address.
                path.startsWith("/api/address/") -> ok("""{"chain_stats":{"funded_txo_sum":100000,"spent_txo_sum":0}}""")
                // Any other request with a JSON body is taken as a JSON-RPC call, which covers
                // both the EVM nodes and Solana. Everything else gets a 404.
                body.startsWith("{") -> rpc(JSONObject(body))
                else -> MockResponse().setResponseCode(404)
            }
        }

        private fun rpc(call: JSONObject): MockResponse {
            // Dispatches on the JSON-RPC method name. eth_getTransactionCount gives nonce 1, and
            // eth_gasPrice 0x3b9aca00 is 1,000,000,000 wei, or 1 gwei. The Solana methods report
            // no lamports and no token accounts.
            val result: Any? = when (call.optString("method")) {
                "eth_getBalance" -> "0x14d1120d7b160000" // 1.5 native
                "eth_call" -> zero
                "eth_getTransactionCount" -> "0x1"
                "eth_gasPrice" -> "0x3b9aca00"
                "eth_sendRawTransaction" -> {
                    // The raw transaction in params[0] is decoded and stored in sent; the node
                    // answers with a fixed 32-byte hash as the transaction id.
                    sent += TransactionDecoder.decode(call.getJSONArray("params").getString(0)) as SignedRawTransaction
                    "0x" + "cd".repeat(32)
                }
                "getBalance" -> JSONObject().put("value", 0)
                "getTokenAccountsByOwner" -> JSONObject().put("value", JSONArray())
                else -> null
            }
            // Echoes the caller's id, which JSON-RPC clients use to pair a reply with its request.
            val reply = JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"))
            // A method with no result here gets error code -32000, so the caller sees a failed
            // call rather than an empty value.
            if (result != null) reply.put("result", result) else reply.put("error", JSONObject().put("code", -32000).put("message", "no"))
            return ok(reply)
        }
    }

    /**
     * Sends Robolectric's log output to standard out, so the app's logs show in the test output.
     */
    init {
        org.robolectric.shadows.ShadowLog.stream = System.out
    }

    private fun emptyWallet(): WalletManager {
        // Installed first, before any of the key store and vault objects below are built.
        SoftwareAndroidKeyStore.install()
        val store = VaultTokenStore(context)
        // The vault stack uses its own plain OkHttpClient and ChainTestKit's vault server, so
        // vault traffic never reaches Backend.
        val vaultHttp = VaultModule.provideVaultOkHttp(OkHttpClient(), VaultAuthInterceptor(store))
        val client = VaultModule.provideVaultClient(
            VaultModule.provideVaultRetrofit(vaultHttp).newBuilder().baseUrl(ChainTestKit.vault.url("/")).build())
        return WalletManager(context, SecureKeyStore(KeyStoreManager()), VaultRepository(client, VaultPublicKeyCache(client), store))
    }

    /** The view model as its factory builds it, every backend on the local server. */
    private fun viewModel(wallet: WalletManager, view: WalletViewContext = WalletViewContext()): MultiChainWalletViewModel {
        // One standardization manager and one pair of Tron and Bitcoin signers are shared by the
        // query service, the sweep service and the view model. Every service gets the same
        // redirecting client.
        val std = WalletStandardizationManager(context)
        val tron = TronTransactionSigner(wallet, http, std)
        val btc = BitcoinTransactionSigner(wallet, http, std)
        val query = MultichainQueryService(wallet, tron, btc, Web3jRegistry(http), http, std)
        val tokens = TokenRegistry(context, http)
        return MultiChainWalletViewModel(
            context, wallet, query, http, tron, PriceApiService(http), WalletSweepService(wallet, btc, tron, std), btc, std,
            WalletPortfolioCache(query, wallet, tokens), SolanaTransactionSigner(wallet, http, std), tokens, view, NftRepository(http),
        )
    }

    /** The view model's work resumes on the main looper, which a plain state check does not run. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(45_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun createShowsTheNewPhraseOnceAndTheWalletLoads() {
        val wallet = emptyWallet()
        val vm = viewModel(wallet)
        compose.setContent { MultiChainWalletScreen({}, {}, {}, {}, {}, viewModel = vm) }

        compose.onNodeWithText("Create wallet").performClick()
        waitFor { compose.onAllNodesWithText("Wallet created").fetchSemanticsNodes().isNotEmpty() }
        // The dialog must show exactly the phrase the wallet stored as mnemonic 0.
        compose.onNodeWithText(runBlocking { wallet.getMnemonic(0) }!!).assertExists()
        // Masking the flags with FLAG_SECURE yields FLAG_SECURE only when that bit is set, so the
        // phrase dialog's window must be secure; Android then blocks screenshots and screen
        // recording of it.
        assertEquals(FLAG_SECURE, ShadowDialog.getLatestDialog().window!!.attributes.flags and FLAG_SECURE)
        compose.onNodeWithText("Done").performClick()
        // After Done the phrase dialog is gone, so the new phrase is shown only once.
        compose.onNodeWithText("Wallet created").assertDoesNotExist()
        waitFor { vm.uiState.value.hasWallet }
    }

    @Test
    fun importedPhraseShowsItsAddress() {
        val vm = viewModel(emptyWallet())
        compose.setContent { MultiChainWalletScreen({}, {}, {}, {}, {}, viewModel = vm) }

        compose.onNodeWithText("Import wallet").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(ChainTestKit.MNEMONIC)
        compose.onNodeWithText("Import").performClick()

        // Compared ignoring case, because an EVM address may carry mixed-case checksum letters.
        waitFor { vm.uiState.value.address.equals(ChainTestKit.ETH, ignoreCase = true) }
        // The address must also be rendered on screen, not only held in state.
        waitFor { compose.onAllNodesWithText(vm.uiState.value.address).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `the home of an existing wallet shows each chain's balance and the priced total`() {
        // A ready-made wallet whose Bitcoin side has both a legacy and a standard address, each
        // funded by Backend.
        val vm = viewModel(runBlocking { ChainTestKit.wallet(context) })
        compose.setContent { MultiChainWalletScreen({}, {}, {}, {}, {}, viewModel = vm) }

        // Balances are read only once the portfolio exists and loading has finished, so every
        // chain has reported.
        waitFor { vm.uiState.value.portfolio != null && !vm.uiState.value.isLoadingPortfolio }
        // eth_getBalance answers 1.5 native for every EVM RPC.
        assertEquals("1.5", vm.uiState.value.chainBalances.getValue(ChainConfig.ETHEREUM.key).nativeBalance)
        // legacy and standard address hold 100,000 sat each
        assertEquals("0.002", vm.uiState.value.chainBalances.getValue(ChainConfig.BITCOIN.key).nativeBalance)
        // four ETH chains at 1.5 ETH × 2,000 plus 0.002 BTC × 50,000; the other coins have no price
        compose.onNodeWithText("USD 12,100.00").assertExists()
    }

    @Test
    fun `the banner's legacy BTC is swept to the standard address and broadcast`() {
        val vm = viewModel(runBlocking { ChainTestKit.wallet(context) })
        compose.setContent { MultiChainWalletScreen({}, {}, {}, {}, {}, viewModel = vm) }

        // The banner appears only after the legacy address's 100,000 sat (0.001 BTC) has loaded.
        waitFor { compose.onAllNodesWithText("Move funds").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("0.001 BTC sits on a legacy address", substring = true).assertExists()
        compose.onNodeWithText("Move funds").performClick()
        // 1,000 sat minimum fee at the fallback 5 sat/vB
        waitFor { compose.onAllNodesWithText("You receive: 0.00099 BTC", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Confirm move").performClick()

        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast carries the id that /api/tx answered with.
        assertEquals("Transfer sent: $txid", ShadowToast.getTextOfLatestToast())
        // The recorded body is the raw transaction in hex, parsed with mainnet parameters.
        val tx = org.bitcoinj.core.Transaction(MainNetParams.get(), Utils.HEX.decode(broadcasts.single()))
        // single() requires exactly one output, so the whole amount less the fee goes to the
        // standard address with no change output.
        val output = tx.outputs.single()
        assertEquals(ChainTestKit.BTC_STANDARD, output.scriptPubKey.getToAddress(MainNetParams.get()).toString())
        // 100,000 sat in, less the 1,000 sat fee, is 99,000 sat.
        assertEquals(99_000L, output.value.value)
        // The only input spends the single UTXO that Backend lists.
        assertEquals("ab".repeat(32), tx.inputs.single().outpoint.hash.toString())
    }

    @Test
    fun sendScreenChecksTheRecipientAndHandsOnTheTransferWithItsFeeTier() {
        // Set by onConfirm, so the test sees exactly what the screen hands on.
        var confirmed: Triple<String, String, FeeTier>? = null
        // A native 18-decimal ETH asset holding 1.5, so sending 0.5 stays within the balance.
        val asset = SendAsset(symbol = "ETH", chain = ChainId.ETH, balance = "1.5", chainKey = "ethereum", decimals = 18, isNative = true)
        compose.setContent {
            SendScreen(
                walletAddress = ChainTestKit.ETH, asset = asset, addressBook = AddressBookManager(context), feeService = FeeService(),
                onBack = {}, onConfirm = { to, amount, tier -> confirmed = Triple(to, amount, tier) },
            )
        }
        val to = "0x000000000000000000000000000000000000dEaD"
        // In screen order, the first text field is the recipient and the second is the amount.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(to)
        fields[1].performTextInput("0.5")
        // The confirm button's label may carry more text, hence the substring match; the test
        // waits until it appears.
        waitFor { compose.onAllNodesWithText("Confirm send", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Confirm send", substring = true).performClick()

        waitFor { confirmed != null }
        assertEquals(to, confirmed!!.first)
        assertEquals("0.5", confirmed!!.second)
        // No tier is picked, so the transfer must carry the standard tier.
        assertEquals(FeeTier.Tier.STANDARD, confirmed!!.third.tier)
        // Confirming also stores the recipient in the address book under eth, marked verified.
        assertTrue(AddressBookManager(context).find(to, "eth")?.verified == true)
    }
}
