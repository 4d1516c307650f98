/*
 * Robolectric test of BridgeService against a MockWebServer. The client sends its fixed host to
 * the mock server. The test checks the quote request's path and JSON body, quote parsing and
 * request-value fallbacks, a null quote on an ok:false reply, and status parsing.
 */
package org.callavia.phoneos.wallet

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.testing.redirectingClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The bridge host is a literal in BridgeService; its injected client sends the calls here.
@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {

    private val server = MockWebServer().apply { start() }
    /**
     * redirectingClient sends calls for the service's fixed host to this server.
     */
    private val bridge = BridgeService(server.redirectingClient())

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun quoteAndStatusAreReadFromTheBackend() = runBlocking {
        // Responses are queued in call order: a good quote, a refused quote, then a status.
        server.enqueue(MockResponse().setBody(
            """{"ok":true,"receiveAmountDisplay":"9.95","etaSeconds":45,"quoteId":"q1"}"""))
        server.enqueue(MockResponse().setBody("""{"ok":false,"error":"no route"}"""))
        server.enqueue(MockResponse().setBody(
            """{"status":"Delivered","destTxHash":"0xdest","confirmations":12,"confirmationsRequired":12}"""))

        // Arguments are source chain 1, destination chain 56, symbol, amount as text, and
        // recipient.
        val quote = bridge.getQuote(1, 56, "USDT", "10", "0xabc")!!
        val sent = server.takeRequest()
        assertEquals("rpc.bridge-api.example", sent.getHeader("X-Original-Host"))
        assertEquals("/wallet/bridge/quote", sent.path)
        // The quote request is a JSON body carrying the symbol and the destination chain id.
        val body = JSONObject(sent.body.readUtf8())
        assertEquals("USDT", body.getString("symbol"))
        assertEquals(56, body.getInt("destChainId"))
        assertEquals("9.95", quote.receiveAmountDisplay)
        assertEquals(45, quote.etaSeconds)
        // Fields the backend leaves out fall back to the request's own values.
        assertEquals("0xabc", quote.recipient)
        assertEquals("10", quote.sendAmount)

        // A reply with ok false gives null, not a quote.
        assertNull(bridge.getQuote(1, 56, "USDT", "10", "0xabc"))
        // The refused request is taken off the queue, so the next takeRequest returns the status
        // call.
        server.takeRequest()

        val status = bridge.getStatus("0xsrc")!!
        // The source transaction hash becomes part of the status path.
        assertEquals("/wallet/bridge/0xsrc/status", server.takeRequest().path)
        // The backend's "Delivered" text maps to the DELIVERED enum value.
        assertEquals(BridgeService.BridgeStatus.DELIVERED, status.status)
        assertEquals("0xdest", status.destTxHash)
        // The body has no txHash, so the result uses the hash the caller passed in.
        assertEquals("0xsrc", status.txHash)
    }
}
