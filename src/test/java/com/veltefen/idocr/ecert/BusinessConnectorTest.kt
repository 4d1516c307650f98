/*
 * Drives BusinessConnector's connect and exchange calls against a local MockWebServer and turns
 * each callback into a short string for comparison. Each call is answered by one queued reply.
 * Code 4401 gives success with the sessionId and data, 4499 gives a failure carrying the data, and
 * 4402 gives a failure carrying the code. A body that is not JSON, or a dropped connection, gives
 * onError. For exchange, 4411 also leads to onRequestId.
 */
package com.veltefen.idocr.ecert

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BusinessConnectorTest {

    private val server = MockWebServer()
    private lateinit var sdkUrl: String
    private val body = JSONObject().put("appId", "app7")

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which is then written into sdkUrl.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        sdkUrl = "http://127.0.0.1:${server.port}/sdk"
    }

    @After
    fun stop() = server.shutdown()

    private fun reply(code: String, extra: String = "") =
        MockResponse().setBody("""{"code":"$code","data":"d1","sessionId":"s1"$extra}""")

    /** Answers one call with reply and returns what its callback was told. */
    private fun outcome(reply: MockResponse, call: (ConnectCallback) -> Unit): String {
        server.enqueue(reply)
        // The callback may arrive off the test thread, so the latch blocks until one of the four
        // methods fires. got is written before countDown, so it is visible after await returns.
        val latch = CountDownLatch(1)
        var got = ""
        fun report(what: String) {
            got = what
            latch.countDown()
        }
        call(object : ConnectCallback {
            override fun onSuccess(sessionId: String?, data: String?) = report("success $sessionId $data")
            override fun onFailed(reason: String?) = report("failed $reason")
            override fun onError() = report("error")
            override fun onRequestId(requestId: String?) = report("reqid $requestId")
        })
        // The five-second limit turns a call that never reports into a test failure instead of a
        // hang.
        assertTrue("no callback", latch.await(5, TimeUnit.SECONDS))
        return got
    }

    private fun connect(reply: MockResponse) = outcome(reply) { BusinessConnector.connect(sdkUrl, body, it) }

    private fun exchange(reply: MockResponse) = outcome(reply) { BusinessConnector.exchange(sdkUrl, body, "face", it) }

    @Test
    fun connectGivesSessionOrFailure() {
        assertEquals("success s1 d1", connect(reply("4401")))
        val request = server.takeRequest()
        assertEquals("/sdk/busi/connect.do", request.path)
        assertEquals(body.toString(), request.body.readUtf8())

        assertEquals("failed d1", connect(reply("4499")))
        assertEquals("failed 4402", connect(reply("4402")))
        assertEquals("error", connect(MockResponse().setBody("<html>busy</html>")))
        assertEquals("error", connect(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)))
    }

    @Test
    fun exchangeGivesSessionRequestIdOrFailure() {
        assertEquals("success s1 d1", exchange(reply("4401")))
        // The path segment after exchange is the third argument, here face.
        assertEquals("/sdk/busi/exchange/face", server.takeRequest().path)

        // The extra text goes into the JSON just before the closing brace, adding a reqid field.
        assertEquals("reqid r9", exchange(reply("4411", ""","reqid":"r9"""")))
        assertEquals("failed d1", exchange(reply("4499")))
        assertEquals("failed 4402", exchange(reply("4402")))
        assertEquals("error", exchange(MockResponse().setBody("{")))
    }
}
