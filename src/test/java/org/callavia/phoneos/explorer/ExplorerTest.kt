/*
 * Checks the explorer's search, its panel and its multichain queries against a MockWebServer whose
 * dispatcher picks a canned JSON body by request path. The view model tests build
 * ExplorerViewModel over a BlockExplorerClient and a MultichainQueryService that share one routed
 * client. They drive it with onQueryChange and search, then poll uiState until the expected result
 * lands. The last test calls the query service directly inside runBlocking.
 */
package org.callavia.phoneos.explorer

import android.os.Looper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.testing.routedClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The explorer hosts are constants; both classes take their OkHttpClient from the caller, which
 * here sends every request to the MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class ExplorerTest {

    /**
     * Sixty-six characters, 0x plus 64 hex digits. Search must treat this shape as a transaction
     * hash, unlike an address (0x plus 40 hex digits) or a block number.
     */
    private val evmHash = "0x" + "a1".repeat(32)
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Branch order matters. Token-balance and transaction paths also begin with
                // /api/v2/addresses/, so they are tested before the bare prefix that returns the
                // coin balance. Unmatched paths get a 404 with no body.
                val body = when {
                    path.startsWith("/apis/getTransactionByHash") ->
                        """{"code":1,"data":{"from":"0xa","to":"0xb","value":"7","status":false}}"""
                    path.startsWith("/apis/getBlockByNumber?number=12345") ->
                        """{"code":1,"data":{"hash":"0xblock","timestamp":99,"transactionCount":4}}"""
                    path.startsWith("/apis/home/getStatistics") ->
                        """{"data":{"latestBlock":777,"totalAgents":12,"activePoBNodes":3,"tps":1.5}}"""
                    path.startsWith("/apis/home/getLatestTransactions") ->
                        """{"data":{"list":[{"from":"0x1234567890abcdef","methodName":"claim"},{"from":"0xffffeeee11112222"}]}}"""
                    // 3000000000000000000 wei reads as "3", the balance expected for the first
                    // entry in multiBalances.
                    path.startsWith("/apis/home/getAddressBalance") -> """{"data":{"balance":"3000000000000000000"}}"""
                    path.endsWith("/token-balances") ->
                        """[{"token":{"symbol":"USDT","name":"Tether","address":"0xt"},"value":"5"},{"value":"1"}]"""
                    path.contains("/transactions?") ->
                        """{"items":[{"hash":"0x1"},{"hash":"0x2"},{"hash":"0x3"}]}"""
                    // coin_balance is in wei: 1500000000000000000 / 10^18 = 1.5. This one body
                    // serves every chain that looks its balance up through this route.
                    path.startsWith("/api/v2/addresses/") -> """{"coin_balance":"1500000000000000000"}"""
                    path.startsWith("/api/v1/fees/recommended") -> """{"fastestFee":30,"halfHourFee":12}"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
    }
    private val query = MultichainQueryService(server.routedClient())

    @After
    fun tearDown() = server.shutdown()

    /**
     * A fresh view model per test. Its construction alone starts the panel load, which the second
     * test waits for without calling anything.
     */
    private fun viewModel() = ExplorerViewModel(BlockExplorerClient(query, server.routedClient()), query)

    /**
     * Runs up to 300 rounds of draining the Robolectric main looper, where the view model's posted
     * work runs, then sleeps 10 ms. A condition therefore gets about three seconds before the test
     * fails.
     */
    private fun awaitUntil(check: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    @Test
    fun searchDetectsHashBlockAndAddressAndFetchesBalancesOnFourChains() {
        val vm = viewModel()

        // The surrounding spaces are padding. The expected result carries the bare hash, and
        // status false from the server becomes "failed".
        vm.onQueryChange("  $evmHash ")
        vm.search()
        awaitUntil { vm.uiState.value.searchResult != null }
        assertEquals(ExplorerResult.Transaction(evmHash, "0xa", "0xb", "7", "failed"), vm.uiState.value.searchResult)

        vm.onQueryChange("12345")
        vm.search()
        awaitUntil { vm.uiState.value.searchResult is ExplorerResult.Block }
        assertEquals(ExplorerResult.Block("12345", "0xblock", 99, 4), vm.uiState.value.searchResult)

        // Forty hex digits make this an address, which fills both searchResult and multiBalances.
        // The primary balance shows as "1.5 ETH", and the list keeps the order of the four chains.
        vm.onQueryChange("0x00000000000000000000000000000000000000aa")
        vm.search()
        awaitUntil { vm.uiState.value.multiBalances.isNotEmpty() }
        val address = vm.uiState.value.searchResult as ExplorerResult.Address
        assertEquals("1.5 ETH", address.balance)
        assertEquals(
            listOf(ChainType.RYDBERG to "3", ChainType.ETHEREUM to "1.5", ChainType.BSC to "1.5", ChainType.BASE to "1.5"),
            vm.uiState.value.multiBalances.map { it.chain.type to it.balance },
        )

        // A block searched next shows without the address's balances.
        vm.onQueryChange("12345")
        vm.search()
        awaitUntil { vm.uiState.value.searchResult is ExplorerResult.Block }
        assertTrue(vm.uiState.value.multiBalances.isEmpty())
    }

    @Test
    fun rydbergPanelLoadsOnStart() {
        val vm = viewModel()
        // Statistics fill the first four fields. Each latest transaction becomes "0x…" plus the
        // last eight characters of from, an arrow, and methodName. The second entry has no
        // methodName, so it falls back to transfer.
        awaitUntil { vm.uiState.value.rydbergData != null }
        assertEquals(
            RydbergPanelData(777, 12, 3, 1.5, listOf("0x…90abcdef → claim", "0x…11112222 → transfer")),
            vm.uiState.value.rydbergData,
        )
    }

    @Test
    fun multichainQueriesParseHistoryTokensAndFees() = runBlocking {
        // The server returns three items and limit = 2 keeps the first two. In the token list, the
        // second entry has no token object and is left out.
        val history = query.getTransactionHistory("0xme", ChainProvider.BASE, limit = 2)
        assertEquals(listOf("0x1", "0x2"), history.map { it.hash })
        assertEquals(listOf(TokenBalance("USDT", "Tether", "5", "0xt")), query.getTokenList("0xme", ChainProvider.ETHEREUM))
        // The fast and normal tiers come from fastestFee 30 and halfHourFee 12. The slow tier of
        // 10 has no matching field in the body.
        assertEquals(GasFee(ChainType.BITCOIN, "10 sat/vB", "12 sat/vB", "30 sat/vB"), query.getGasFee(ChainProvider.BITCOIN))
        assertEquals("2 Gwei", query.getGasFee(ChainProvider.BSC).normal)
        // At least the history, token and Bitcoin fee calls reach the server.
        assertTrue(server.requestCount >= 3)
    }
}
