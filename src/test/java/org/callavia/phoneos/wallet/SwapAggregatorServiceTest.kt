package org.callavia.phoneos.wallet

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.defi.ProSwapClient
import org.callavia.phoneos.testing.redirectingClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger

// The swap backend and aggregator hosts are literals on SwapAggregatorService's own client and do
// not resolve here; the ProSwap leg goes through DexSwapService, whose injected client sends it to
// this server.
@RunWith(RobolectricTestRunner::class)
class SwapAggregatorServiceTest {

    private val server = MockWebServer().apply { start() }
    private val swap = SwapAggregatorService(ProSwapClient(TransactionSigner()), DexSwapService(server.redirectingClient()))

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun probeQuoteFallsBackToProSwapAndOtherChainsGetNothing() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"id":"q1","amountOutDisplay":"987","txData":{"to":"0xrouter","data":"0xabcd","value":"0","gasLimit":"210000"}}"""))

        val quote = swap.quote("probe", "0xA", "probe", "0xB", BigInteger("1000"), 1.0)!!
        val sent = server.takeRequest()
        assertEquals("rpc.wallet-node.example", sent.getHeader("X-Original-Host"))
        assertEquals("/faucet/wallet/dex/quote", sent.path)
        val body = JSONObject(sent.body.readUtf8())
        assertEquals("1000", body.getString("amountIn"))
        assertEquals(0.01, body.getDouble("slippage"), 1e-9)
        assertEquals("ProSwap", quote.sourceLabel)
        assertEquals(BigInteger("987"), quote.amountOutWei)
        assertEquals("0xrouter", quote.txTo)
        assertEquals(0, quote.alternativeRouteCount)

        // Cross-chain swaps are quoted by the backend alone; unreachable, there is no quote.
        assertNull(swap.quote("probe", "0xA", "eth", "0xB", BigInteger("1000"), 1.0))
        assertEquals(1, server.requestCount)

        val executed = swap.executeSwap("probe", "0xA", "probe", "0xB", BigInteger("1000"), 1.0)
        assertFalse(executed.success)
        assertEquals("网络不通, 请稍后重试", executed.error)

        // An output that isn't a whole number of wei gives no quote, not one at the input amount.
        server.enqueue(MockResponse().setBody("""{"id":"q2","amountOutDisplay":"2.5"}"""))
        assertNull(swap.quote("probe", "0xA", "probe", "0xB", BigInteger("1000"), 1.0))
    }
}
