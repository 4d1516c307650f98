package org.callavia.phoneos.wallet

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.testing.redirectingClient
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The gateway host is a literal in TokenRegistry; its injected client sends the calls here.
@RunWith(RobolectricTestRunner::class)
class TokenRegistryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    private val tokensV3 = """{"version":3,"chains":{"1":[
        {"symbol":"USDC","address":"0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48","decimals":6,"visible":false},
        {"symbol":"LINK","name":"Chainlink","address":"0x514910771AF9Ca656af840dff83E8264EcF986CA","decimals":18,"sortNum":1},
        {"symbol":"ETH","native":true}]}}"""

    @Test
    fun refreshMergesOfficialAndUserTokensAndCachesThem() = runBlocking {
        server.enqueue(MockResponse().setBody(tokensV3))
        server.enqueue(MockResponse().setBody("""{"version":3,"chains":{}}"""))
        val registry = TokenRegistry(context, server.redirectingClient())

        assertTrue(registry.refresh())
        val req = server.takeRequest()
        assertEquals("gateway.example", req.getHeader("X-Original-Host"))
        assertEquals("/api/v1/wallet/tokens", req.path)
        // Bundled ETH and USDT stay, hidden USDC goes, LINK is added, the server's native entry is ignored.
        assertEquals(listOf("ETH", "USDT", "LINK"), registry.tokensFor(1L).map { it.symbol })
        // The same version keeps the list even though the body differs.
        assertTrue(registry.refresh())
        assertEquals(3, registry.tokensFor(1L).size)

        registry.addUserToken(1L, "PEPE", "", "0x6982508145454Ce325dDbE47a25d4ec3d2311933", 18)
        val reopened = TokenRegistry(context, server.redirectingClient())
        assertEquals(listOf("ETH", "USDT", "LINK", "PEPE"), reopened.tokensFor(1L).map { it.symbol })
        assertEquals("PEPE", reopened.userTokensFor(1L).single().name)
        // The cached list survived; a failed refresh leaves it alone.
        server.enqueue(MockResponse().setResponseCode(503))
        assertFalse(reopened.refresh())
        assertEquals(4, reopened.tokensFor(1L).size)
    }
}
