/*
 * Drives MultichainQueryService, the portfolio cache and the asset-detail view model against one
 * MockWebServer. That server plays EVM JSON-RPC, TronGrid, a Bitcoin address API, Solana RPC and
 * the token-detail backend. Each test installs the serve() routes first. The redirecting client,
 * the Web3j registry and the Tron and Bitcoin signers all reach this one server, so every balance
 * comes from these canned replies. Asserted balances are those replies summed over the wallet's
 * legacy and standard addresses. tearDown cancels leftover calls before it stops the server.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.dapp.DAppApi
import org.callavia.phoneos.testing.redirectingClient
import org.callavia.phoneos.wallet.data.WalletRepository
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import org.callavia.phoneos.wallet.ChainTestKit.json
import org.callavia.phoneos.wallet.ChainTestKit.route
import org.callavia.phoneos.wallet.ChainTestKit.rpcResult
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// EVM RPCs, TronGrid and the Bitcoin API are reached through their own URL settings (EvmChain
// urls, tronGridUrl, apiBaseUrl). The Solana RPC is a ChainConfig literal: the injected client
// sends it here too.
@RunWith(RobolectricTestRunner::class)
class MultichainQueryServiceTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { start() }
    private val std = WalletStandardizationManager(context)
    /**
     * The wallet is built once per test instance under runBlocking because the kit's wallet
     * factory is a suspend call.
     */
    private val wallet = runBlocking { ChainTestKit.wallet(context) }
    private val http = server.redirectingClient()
    /**
     * The registry records which RPC URL of a chain answered, and the portfolio test reads it back
     * through goodRpcFor.
     */
    private val registry = Web3jRegistry(http)
    /**
     * trimEnd drops the root's trailing slash so the signer's /wallet/... paths join it with a
     * single slash.
     */
    private val tron = TronTransactionSigner(wallet, http, std).apply { tronGridUrl = server.url("/").toString().trimEnd('/') }
    /**
     * Bitcoin address lookups arrive under /btc, which serve() matches with the /btc/api/address/
     * prefix.
     */
    private val btc = BitcoinTransactionSigner(wallet, http, std).apply { apiBaseUrl = server.url("/btc").toString().trimEnd('/') }
    private val service = MultichainQueryService(wallet, tron, btc, registry, http, std)
    /**
     * Counts eth_getBalance requests; the cache test uses the count to tell a cached snapshot from
     * a fresh query.
     */
    private val nativeCalls = AtomicInteger()
    private val usdc = "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48"
    private val usdt = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"

    @After
    fun tearDown() {
        // Losing RPC attempts are cancelled by the service, not by the server: drop them first.
        http.dispatcher.cancelAll()
        // Idle pooled connections are closed as well before the server goes down.
        http.connectionPool.evictAll()
        // The Retrofit client of DAppApi may still hold a keep-alive connection.
        runCatching { server.shutdown() }
    }

    /**
     * Encodes n as one 32-byte ABI word, that is 0x plus 64 hex digits; for example, word(6) is
     * 0x, then 63 zeros, then 6.
     */
    private fun word(n: Long) = "0x" + n.toString(16).padStart(64, '0')

    /**
     * Branches are tried in order, so fixed paths win over the GET catch-all, and only what is
     * left is parsed as a JSON-RPC body.
     */
    private fun serve() = server.route { req, body ->
        val path = req.path!!
        when {
            // This URL always fails and is the test chain's first RPC, so the service has to move
            // on to the next one.
            path == "/dead" -> MockResponse().setResponseCode(500)
            // The balance is in sun: 1,000,000 sun is 1 TRX for each address queried.
            path == "/wallet/getaccount" -> json("""{"balance":1000000}""")
            path == "/wallet/triggerconstantcontract" ->
                json("""{"constant_result":["${word(2_000_000).substring(2)}"]}""")
            // 1500 funded minus 500 spent leaves 1000 satoshis per address.
            path.startsWith("/btc/api/address/") -> json("""{"chain_stats":{"funded_txo_sum":1500,"spent_txo_sum":500}}""")
            path == "/token/ETH/detail" -> json("""{"symbol":"ETH","name":"Ether X","display_balance":"","usd_value":"",
                "change_24h":"+1.2%","change_positive":true,"sparkline_7d":[1.0,2.0],"chains":[],
                "activity":[{"type":"send","direction":"out","counterparty":"0xabc","amount":"-0.1 ETH","chain":"eth","timestamp":0,"positive":false}]}""")
            // Price calls under /api/ and any GET not matched above get no scripted reply.
            path.startsWith("/api/") || req.method == "GET" -> null
            else -> {
                val rpc = JSONObject(body)
                val param0 = rpc.optJSONArray("params")?.opt(0)
                when (rpc.optString("method")) {
                    "eth_getBalance" -> { nativeCalls.incrementAndGet(); rpcResult(body, "0x14d1120d7b160000") }
                    "eth_call" -> {
                        // Call data may arrive under data or under input, and either field is
                        // read.
                        val data = (param0 as JSONObject).optString("data").ifEmpty { param0.optString("input") }
                        rpcResult(body, when {
                            // The ERC-20 balanceOf selector is answered with 2,500,000, which is
                            // 2.5 at 6 decimals.
                            data.startsWith("0x70a08231") -> word(2_500_000)
                            // The ERC-20 symbol selector is answered with an ABI dynamic string:
                            // an offset word of 32, a length word of 4, then the bytes
                            // right-padded to a full word.
                            data.startsWith("0x95d89b41") -> word(32) + word(4).substring(2) + "55534443".padEnd(64, '0')
                            else -> word(6)
                        })
                    }
                    "getBalance" -> rpcResult(body, JSONObject().put("value", 500_000_000L))
                    "getTokenAccountsByOwner" -> rpcResult(body, JSONObject().put("value", JSONArray().put(JSONObject(
                        """{"account":{"data":{"parsed":{"info":{"mint":"MintXyz111","tokenAmount":{"uiAmountString":"3.5","decimals":6}}}}}}"""))))
                    else -> null
                }
            }
        }
    }

    @Test
    fun portfolioSumsEveryChainAndRemembersTheWorkingRpc() = runBlocking {
        serve()
        val evm = server.url("/evm").toString()
        // Chain ID 1 has the dead RPC first and the working /evm URL second.
        val chain = MultichainQueryService.EvmChain(1L, "Ethereum", listOf(server.url("/dead").toString(), evm), "ETH")

        val snap = service.getPortfolio(0, listOf(chain), mapOf(usdt to ("USDT" to 6)),
            evmErc20Tokens = mapOf(1L to mapOf(usdc to ("USDC" to 6))))

        // Only this one EVM chain was passed in, so exactly one EVM balance is expected.
        val eth = snap.evmBalances.single()
        // The eth_getBalance reply comes to 1.5 ETH in wei.
        assertEquals(BigDecimal("1.5"), eth.nativeAmount.stripTrailingZeros())
        assertEquals(BigDecimal("2.5"), eth.tokenBalances.single().amount.stripTrailingZeros())
        assertEquals(evm, registry.goodRpcFor(1L))
        // Legacy and standard Tron / Bitcoin addresses are both counted.
        assertEquals(BigDecimal("2"), snap.tronBalance!!.trxAmount.stripTrailingZeros())
        // Each of the two addresses holds 2 tokens, giving 4.
        assertEquals(BigDecimal("4"), snap.tronBalance!!.trc20Balances.single().amount.stripTrailingZeros())
        // Two addresses at 1000 satoshis each give 2000.
        assertEquals(2000L, snap.bitcoinBalance!!.satoshis)
        assertEquals(ChainTestKit.SOL, snap.solanaBalance!!.address)
        // 500,000,000 lamports is 0.5 SOL.
        assertEquals(BigDecimal("0.5"), snap.solanaBalance!!.solAmount.stripTrailingZeros())
        assertEquals("3.5", snap.solanaBalance!!.splTokens.single().amount.toPlainString())

        // Holdings at given prices, ERC-20 metadata, per-chain addresses.
        val holdings = PortfolioMath.collectHoldings(snap)
        // The SPL mint has no known symbol, so its label is the first four characters of the mint
        // plus an ellipsis.
        assertEquals(listOf("ETH", "USDC", "TRX", "USDT", "BTC", "SOL", "MintXyz111".take(4) + "…"), holdings.map { it.symbol })
        val prices = PriceApiService.PriceResult("USD", null, "t", mapOf(
            "ETH" to PriceApiService.AssetPrice(BigDecimal("2000"), null, "t"),
            "BTC" to PriceApiService.AssetPrice(BigDecimal("100000"), null, "t")))
        // Only ETH and BTC are priced: 1.5 × 2000 = 3000, and 2000 sat (0.00002 BTC) × 100000 = 2,
        // for 3002 in total; unpriced holdings add nothing, and compareTo ignores differences of
        // scale.
        assertEquals(0, BigDecimal("3002").compareTo(PortfolioMath.computeTotal(holdings, prices)))
        // Symbol and decimals come from the two eth_call routes above.
        assertEquals("USDC" to 6, service.fetchErc20Meta(1L, listOf(evm), usdc))

        val standard = service.getAllAddresses(0)
        assertEquals(ChainTestKit.ETH.lowercase(), standard["EVM"]!!.lowercase())
        assertEquals(ChainTestKit.TRON_STANDARD, standard["Tron"])
        assertEquals(ChainTestKit.BTC_STANDARD, standard["Bitcoin"])
        // With standardization off, getAllAddresses returns the signers' legacy Tron and Bitcoin
        // addresses instead.
        std.enabled = false
        val legacy = service.getAllAddresses(0)
        assertEquals(tron.getTronAddress(0), legacy["Tron"])
        assertEquals(btc.getBitcoinAddress(0), legacy["Bitcoin"])
    }

    /**
     * Starts a load, then checks up to 200 times, idling the main looper and sleeping 25 ms
     * between checks, so it gives up after about 5 s.
     */
    private fun AssetDetailViewModel.loaded(symbol: String): AssetDetailUiState {
        load(symbol)
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!uiState.value.loading) return uiState.value
            Thread.sleep(25)
        }
        error("asset detail did not load")
    }

    @Test
    fun assetDetailSplitsTheSymbolOverChainsAndFollowsTheViewContext() {
        serve()
        // The Retrofit base is the server root, so the token-detail call lands on the
        // /token/ETH/detail route.
        val api = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create())
            .build().create(DAppApi::class.java)
        val cache = WalletPortfolioCache(service, wallet, TokenRegistry(context, http))
        val viewContext = WalletViewContext()
        // A new view model per load reads the view context as it stands at that moment.
        fun vm() = AssetDetailViewModel(context, api, WalletRepository(context, KeyStoreManager(), wallet),
            service, viewContext, wallet, cache)

        val eth = vm().loaded("ETH")
        // Ethereum, Base, Arbitrum and Optimism each hold 1.5 ETH: four equal shares.
        assertEquals(setOf("eth", "base", "arbitrum", "optimism"), eth.chains.map { it.chainSlug }.toSet())
        assertEquals(4, eth.chains.size)
        // 25.0 each is 1.5 out of a 6.0 total across the four chains.
        assertTrue(eth.chains.all { it.pct == 25.0 && it.nativeSymbol.length == 2 })
        assertEquals("Ether X", eth.name)
        assertEquals("+1.2%", eth.change24hLabel)
        assertEquals("-0.1 ETH", eth.activity.single().amountLabel)
        assertEquals("ET", eth.activity.single().chainSymbol)

        // An imported account in view with nothing on it shows the zero placeholder row.
        viewContext.selectImported(5)
        // Loaded while imported account 5 is in view.
        val imported = vm().loaded("ETH")
        assertEquals(listOf(0.0), imported.chains.map { it.pct })
        assertEquals("probe", imported.chains.single().chainSlug)
        // Back in the identity view, the four chain rows return.
        viewContext.showIdentity()
        assertEquals(4, vm().loaded("ETH").chains.size)
    }

    @Test
    fun portfolioCacheServesOneQueryPerAccountUntilTheAccountChanges() = runBlocking {
        serve()
        val cache = WalletPortfolioCache(service, wallet, TokenRegistry(context, http))

        // The first query for account 0 goes to the network and is kept.
        val first = cache.rawSnapshot(0)!!
        val calls = nativeCalls.get()
        assertTrue(calls > 0)
        // The same account returns the identical object and sends no new eth_getBalance.
        assertSame(first, cache.rawSnapshot(0))
        assertEquals(calls, nativeCalls.get())
        // Another account is never served the cached one, and switching back queries again.
        assertTrue(cache.rawSnapshot(1)!!.evmBalances.isEmpty())
        // Returning to account 0 gives a new snapshot, so the cache keeps only the last account it
        // queried.
        assertNotSame(first, cache.rawSnapshot(0))
        assertTrue(nativeCalls.get() > calls)
    }
}
