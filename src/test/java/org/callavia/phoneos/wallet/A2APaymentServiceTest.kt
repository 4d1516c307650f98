/*
 * Robolectric test of A2APaymentService against a MockWebServer. The client sends its fixed host
 * to the mock server and keeps the original host in a header. The test checks request paths and
 * bearer auth, parsing of pending payments, and how a 404 and a 500 map to ServiceUnavailable.
 */
package org.callavia.phoneos.wallet

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.testing.redirectingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The A2A host is a literal in A2APaymentService; its injected client sends the calls here.
@RunWith(RobolectricTestRunner::class)
class A2APaymentServiceTest {

    /**
     * The server starts while the test instance is built, so the client below can target it.
     */
    private val server = MockWebServer().apply { start() }
    private val a2a = A2APaymentService(server.redirectingClient())

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun pendingPaymentsAndSessionKeysCarryTheBearerTokenAnd404MeansNotDeployed() = runBlocking {
        // The three responses are consumed in call order: success for the pending list, 404 for
        // the first session-key call, 500 for the second.
        server.enqueue(MockResponse().setBody(
            """{"payments":[{"id":"p1","fromAgent":"0xagent","amountDisplay":"1.5 USDT","chainId":8004,"status":"pending"}]}"""))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(500))

        val pending = a2a.getPendingPayments("tok") as A2APaymentService.A2AResult.Success
        val req = server.takeRequest()
        // The header shows the call was meant for the service's fixed host.
        assertEquals("rpc.wallet-backend.example", req.getHeader("X-Original-Host"))
        assertEquals("/faucet/wallet/a2a/pending", req.path)
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        assertEquals("p1", pending.data.single().id)
        // Numeric fields such as chainId are parsed as numbers, not kept as text.
        assertEquals(8004, pending.data.single().chainId)

        val missing = a2a.getSessionKeys("tok") as A2APaymentService.A2AResult.ServiceUnavailable
        assertEquals("/faucet/wallet/a2a/session-keys", server.takeRequest().path)
        // A 404 is read as the endpoint not existing on the backend.
        assertFalse(missing.backendDeployed)
        val failing = a2a.getSessionKeys("tok") as A2APaymentService.A2AResult.ServiceUnavailable
        // A 500 means the backend exists but failed, so backendDeployed is true.
        assertTrue(failing.backendDeployed)
    }
}
