/*
 * Exercises the network wiring from ExchangeNetworkModule against the rig's MockWebServer:
 * exchange calls following the active origin in HostSwitchManager, the quant store token that an
 * interceptor attaches and drops, and WebSocketManager's subscribe, ticker, ping and socket
 * handling. Every test gets a fresh ExchangeTestRig, whose server is shut down after the test. The
 * two stream tests replace the rig's dispatcher with one that upgrades every request to a
 * WebSocket, so the rig's queued routes and its request log play no part in them.
 */
package org.callavia.phoneos.exchange.network

import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.quant.QuantStoreRepository
import org.callavia.phoneos.exchange.quant.QuantTokenResult
import org.callavia.phoneos.exchange.quant.network.QuantStoreTokenInterceptor
import org.callavia.phoneos.exchange.quant.network.QuantTokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExchangeNetworkTest {

    /**
     * JUnit creates one instance per test method, so each test starts with its own server, routes
     * and request queue.
     */
    private val rig = ExchangeTestRig()

    @After
    fun stop() = rig.shutdown()

    /** The exchange client follows the chosen line; other hosts are left alone. */
    @Test
    fun exchangeRequestsFollowTheActiveLine() = runBlocking {
        // A second server stands in for another line; its one queued response answers the call
        // made after the switch.
        val other = MockWebServer().apply {
            enqueue(MockResponse().setBody(ok("\"k\"")))
            start()
        }
        try {
            // The rig set the active origin to its own server, so this first call lands here.
            rig.on("GET", "/prozuul/userProbe/userLogin/getPublicKey", ok("\"k\""))
            rig.api.getPublicKey()
            val first = rig.take("/prozuul/userProbe/userLogin/getPublicKey")
            // The header is checked on the request the server recorded, so it must come from the
            // exchange client stack and not from the test.
            assertEquals("walletDAO", first.getHeader("source"))

            // The origin changes at runtime, and the next call must follow it without the client
            // being rebuilt.
            rig.hostSwitch.setActiveOrigin(other.url("/").toString())
            rig.api.getPublicKey()
            assertEquals("/prozuul/userProbe/userLogin/getPublicKey", other.takeRequest(5, TimeUnit.SECONDS)!!.path)
            // poll() without a timeout returns at once, null when empty; take() already consumed
            // the first request, so anything left here would mean the second call reached the rig
            // server.
            assertNull(rig.requests.poll())
        } finally {
            // Runs even when an assertion fails, so the extra server never outlives the test.
            other.shutdown()
        }
    }

    /** The quant token is opened once and sent on store calls; a 403 drops it. */
    @Test
    fun quantStoreCallsCarryTheTokenUntilRejected() = runBlocking {
        // Session with access token "t" and uid 77; the token call below must carry "t".
        rig.authManager.saveTokens("t", "r", 77)
        val store = QuantTokenStore()
        // The store client is built on rig.base rather than the exchange client, and the assertion
        // that store calls carry no accessToken depends on that.
        val storeClient = ExchangeNetworkModule.provideQuantStoreOkHttp(rig.base, QuantStoreTokenInterceptor(store), HostSwitchInterceptor(rig.hostSwitch))
        // The token API shares rig.retrofit and so goes through the exchange client's
        // AuthInterceptor, unlike the store API.
        val quant = QuantStoreRepository(
            ExchangeNetworkModule.provideQuantStoreApi(ExchangeNetworkModule.provideQuantStoreRetrofit(storeClient)),
            ExchangeNetworkModule.provideQuantTokenApi(rig.retrofit),
            store,
        )
        // Overview gets a 200 once, then the 403 repeats for every later call, because the rig
        // serves the last queued response again.
        rig.on("POST", "/prozuul/userProbe/userApi/quant/token", ok("""{"apiToken":"qt-1"}"""))
        rig.on("GET", "/prozuul/aiChat/quant/overview", ok("""{"totalValue":12.5}"""))
        rig.on("GET", "/prozuul/aiChat/quant/overview", "{}", code = 403)

        // ensureToken posts to the token endpoint and keeps the returned "qt-1" in store.
        assertEquals(QuantTokenResult.Ready, quant.ensureToken())
        assertEquals("t", rig.take("/prozuul/userProbe/userApi/quant/token").getHeader("accessToken"))
        assertEquals(12.5, quant.overview()!!.totalValue, 0.0)
        val call = rig.take("/prozuul/aiChat/quant/overview")
        // The token the store keeps goes out as X-API-TOKEN, together with a nonce header.
        assertEquals("qt-1", call.getHeader("X-API-TOKEN"))
        assertNotNull(call.getHeader("X-Nonce"))
        assertNull(call.getHeader("accessToken"))

        // The second overview hits the 403: the call yields null and the store no longer holds a
        // token.
        assertNull(quant.overview())
        assertFalse(store.hasToken)
    }

    /** A subscription goes out once the stream opens; ticker frames reach the flow; pings get a pong. */
    @Test
    fun marketStreamSubscribesParsesTickersAndAnswersPings() = runBlocking {
        // Every text frame the client sends, in arrival order.
        val frames = java.util.concurrent.LinkedBlockingQueue<String>()
        var serverSocket: WebSocket? = null
        val opened = java.util.concurrent.CountDownLatch(1)
        val closed = java.util.concurrent.CountDownLatch(1)
        // This dispatcher upgrades every request, so rig.requests is no longer fed in this test.
        rig.server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { serverSocket = webSocket; opened.countDown() }
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
                // Answering the close lets the client's handshake finish, which fires onClosed and
                // the latch checked at the end.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closed.countDown() }
            })
        }
        // The stream host has no setting; the test routes it to the local server.
        val ws = WebSocketManager(ExchangeNetworkModule.provideWebSocketClient(rig.toServer))

        // Subscribing opens the socket; the first frame the server sees must be the sub message
        // for this channel.
        ws.subscribe("get24HMarket", "TCO/SHKD")
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        val sub = JsonParser.parseString(frames.poll(5, TimeUnit.SECONDS)).asJsonObject
        assertEquals("sub", sub["event"].asString)
        assertEquals("get24HMarket", sub["channel"].asString)

        // A push frame: vol 10 must come out as baseVol 10.0, and rose 0.0123 as the text "1.23%".
        serverSocket!!.send("""{"event":"push","channel":"get24HMarket","symbol":"TCO/SHKD","data":{"last":1.5,"high":2.0,"low":1.0,"vol":10,"rose":0.0123}}""")
        // withTimeout limits the wait for the flow's first ticker to five seconds.
        val ticker = withTimeout(5_000) { ws.marketTicker.first() }
        assertEquals(2.0, ticker.high, 0.0)
        assertEquals(10.0, ticker.baseVol, 0.0)
        assertEquals("1.23%", ticker.priceChangePercent)

        // The client must answer a ping with exactly this pong text.
        serverSocket!!.send("""{"event":"ping"}""")
        assertEquals("""{"event":"pong"}""", frames.poll(5, TimeUnit.SECONDS))
        ws.disconnect()
        // The latch confirms that disconnect went through a full close handshake.
        assertTrue(closed.await(5, TimeUnit.SECONDS))
    }

    /** Channels subscribed before the stream opens share one socket: no earlier attempt stays open beside it. */
    @Test
    fun subscriptionsBeforeTheOpenShareOneSocket() {
        // Listener callbacks run on the server's threads, so the set is synchronized.
        val open = java.util.Collections.synchronizedSet(mutableSetOf<WebSocket>())
        val frames = java.util.concurrent.LinkedBlockingQueue<String>()
        rig.server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { open.add(webSocket) }
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { open.remove(webSocket); webSocket.close(code, null) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { open.remove(webSocket) }
            })
        }
        val ws = WebSocketManager(ExchangeNetworkModule.provideWebSocketClient(rig.toServer))

        // A single switchSymbol call; the test waits for three frames from the socket it opens.
        ws.switchSymbol("TCO/SHKD")
        repeat(3) { assertNotNull(frames.poll(5, TimeUnit.SECONDS)) }
        // The pause gives any second socket time to open before the count.
        Thread.sleep(500)
        // Exactly one socket may stay open after the subscriptions.
        assertEquals(1, open.size)
        ws.disconnect()
    }
}
