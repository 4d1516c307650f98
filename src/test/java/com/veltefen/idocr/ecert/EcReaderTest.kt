/*
 * Exercises EcReader's web read and eID sign flows under Robolectric. Before each test the
 * SdkConfig statics are filled in and a session id is stored in the session prefs. Where the
 * reader expects ciphertext, a MockWebServer returns replies encrypted with the JNI SM4 routine
 * and SdkConfig's key. Outcomes show up as failure codes through the listener's onFailed, as a
 * result left in SdkConfig.lastResult, or as started activities carrying wallet URLs.
 */
package com.veltefen.idocr.ecert

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.veltefen.idocr.sdk.bean.VeltefenResult
import com.veltefen.jni.EIDReadCardJNI
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EcReaderTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val reader = EcReader.getInstance()
    private val key = "0123456789ABCDEFFEDCBA9876543210"
    private val failures = LinkedBlockingQueue<Int>()
    private var started = false
    private val server = MockWebServer()

    @Before
    fun setUp() {
        SdkConfig.context = app
        SdkConfig.appId = "app7"
        SdkConfig.encryptKey = key
        SdkConfig.serverHost = "127.0.0.1"
        SdkConfig.resolvedIp = null
        SdkConfig.sessionPrefix = "web"
        session("sess-1")
        // onSignSuccess throws because no test reaches a working sign engine, so a call would mean
        // a flow went further than expected.
        reader.listener = object : ReadCardBase.Listener {
            override fun onStart() { started = true }
            override fun onFailed(code: Int) { failures.add(code) }
            override fun onSignSuccess(sessionId: String?, signPacket: String?) = throw AssertionError("no sign engine here")
        }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * commit() makes the session id readable at once; an empty id is used to test the
     * missing-session path.
     */
    private fun session(id: String) = app.getSharedPreferences("veltefen_session", Context.MODE_PRIVATE)
        .edit().putString("sessionId", id).commit()

    /** The eID server on its fixed port, answering with replies in turn. */
    private fun eidServer(vararg replies: String) {
        // The port is fixed because the reader reaches the eID server on it; replies are served in
        // request order.
        server.start(InetAddress.getByName("127.0.0.1"), 10999)
        replies.forEach { server.enqueue(MockResponse().setBody(it)) }
    }

    private fun sm4(text: String) = EIDReadCardJNI.getInstance().encryptJNI(HexUtils.textToHex(text), 1, key)

    private fun failure(): Int = failures.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no failure reported")

    /** Runs the main looper (the reader's polling delays) until a failure or a dispatched result comes. */
    private fun outcome(): Any {
        // 200 rounds of 250 ms advance the main looper by up to 50 s of simulated time, letting
        // the reader's polling delays pass. Each round waits 20 ms of real time for a failure
        // code, which wins over a stored result.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            (failures.poll(20, TimeUnit.MILLISECONDS) ?: SdkConfig.lastResult)?.let { return it }
        }
        throw AssertionError("no outcome")
    }

    /** The plain text of the encrypted packet the reader sent first. */
    private fun sentPacket() = String(EIDReadCardJNI.getInstance().SM4DecryptJNI(server.takeRequest().body.readUtf8().substring(4), 0))

    private fun query() = JSONObject(server.takeRequest().body.readUtf8())

    private fun walletUri() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test
    fun webReadRefusesBadInputBeforeAsking() {
        SdkConfig.context = null
        SdkConfig.errorCode = -13001
        reader.startWebEcRead("cid9", "Pay 10")
        // With no context the read fails with -13001 before anything is sent.
        assertEquals(-13001, failure())
        SdkConfig.context = app

        reader.startWebEcRead("cid9", "")
        assertEquals(-13008, failure())
        // Content of 141 characters is refused with -13009, as is an unresolvable host below, and
        // none of these calls onStart.
        reader.startWebEcRead("cid9", "x".repeat(141))
        assertEquals(-13009, failure())
        assertFalse(started)

        session("")
        reader.startWebEcRead("cid9", "Pay 10")
        assertEquals(-13002, failure())
        session("sess-1")

        SdkConfig.serverHost = "[unresolvable"
        reader.startWebEcRead("cid9", "Pay 10")
        assertEquals(-13009, failure())
    }

    @Test
    fun webReadHandsDataToWalletAndPollsUntilTheResult() {
        // The first three replies answer the packet and the two data requests. The next two answer
        // the sign-pass polls: an empty msg keeps polling, and pass1 ends it. The last reply
        // answers the EcertResult query.
        eidServer(sm4("0000000212"), sm4("abcdef"), sm4("ghijkl"),
            """{"result":"Y","msg":""}""", """{"result":"Y","msg":"pass1"}""", """{"result":"Y","msg":"ok"}""")

        reader.startWebEcRead("cid9", "Pay 10")

        assertEquals("sess-1", (outcome() as VeltefenResult).sessionId)
        assertTrue(started)
        val uuid = reader.ecUuid
        // sentPacket drops a four-character prefix before decrypting. The packet holds the
        // reader's uuid, a 14-digit timestamp, the cid, the app id, the content and 123, then the
        // content again.
        assertTrue(sentPacket().matches(Regex("$uuid;\\d{14}:cid9:app7:Pay 10:123;Pay 10")))
        assertTrue(server.takeRequest().body.readUtf8().endsWith("FFFFFF01"))
        assertTrue(server.takeRequest().body.readUtf8().endsWith("FFFFFF02"))
        repeat(2) {
            val signPass = server.takeRequest()
            assertEquals("/idocr-dataquery/query/signpass.do", signPass.path)
            assertEquals("SignPass $uuid", JSONObject(signPass.body.readUtf8()).run { "${get("queryType")} ${get("serialNumber")}" })
        }
        assertEquals("EcertResult", query().get("queryType"))
        assertEquals(reader.walletSignUrl + "pass1", walletUri()) // latest first
        // The read URL carries the data chunks joined in order, abcdef then ghijkl.
        assertEquals(reader.walletReadUrl + "abcdefghijkl", walletUri())
    }

    @Test
    fun webReadWithRequestTimeWaitsForTheEcertResult() {
        // With a request time the reader goes from the data reply straight to the EcertResult
        // query, skipping sign-pass polling. A result of N with msg F35003 becomes -35003.
        eidServer(sm4("0000000106"), sm4("abcdef"), """{"result":"N","msg":"F35003"}""")

        reader.readWebEc("cid9", "Pay 10", "20250101120000")

        assertEquals(-35003, outcome())
        assertTrue(sentPacket().endsWith(";Pay 10;20250101120000"))
        server.takeRequest()
        assertEquals("EcertResult", query().get("queryType"))
        assertEquals(reader.walletReadUrl + "abcdef", walletUri())
    }

    @Test
    fun webReadReportsServerErrorsAndShortData() {
        // Three reads use these replies in turn: a plain F35001 fails the first, the second pair
        // ends in -35006, and an encrypted F35002 fails the third. No wallet URL is opened.
        eidServer("F35001", sm4("0000000110"), sm4("abcdef"), sm4("0000000106"), sm4("F35002"))

        reader.startWebEcRead("cid9", "Pay 10")
        assertEquals(-35001, outcome())
        reader.startWebEcRead("cid9", "Pay 10")
        assertEquals(-35006, outcome())
        reader.startWebEcRead("cid9", "Pay 10")
        assertEquals(-35002, outcome())
        assertNull(walletUri())
    }

    @Test
    fun signPassPollingGivesUpAfterTenTries() {
        eidServer(sm4("0000000106"), sm4("abcdef"), *Array(10) { """{"result":"Y","msg":""}""" })

        reader.startWebEcRead("cid9", "Pay 10")

        assertEquals(-35005, outcome())
        // Twelve requests: the packet, one data request, and ten sign-pass polls that each got an
        // empty msg.
        assertEquals(12, server.requestCount)
    }

    @Test
    fun eidSignChecksItsArgumentsThenNeedsTheSignEngine() {
        fun sign(ecUuid: String?, oid: String?): Int {
            reader.startEidSign("cid9", "contract", ecUuid, oid, "Sign the contract")
            return failure()
        }
        reader.startEidSign("cid9", "", null, null, "Sign the contract")
        assertEquals(-13008, failure())
        assertEquals(-13009, sign("ec1", null))
        assertEquals(-13009, sign(null, "1.2.3"))
        assertEquals(-13009, sign("ec1", "1".repeat(19)))
        // A 31-character ecUuid holding ; and # is also refused with -13009.
        assertEquals(-13009, sign("ec;1#" + "0".repeat(26), "1.2.3"))

        SdkConfig.context = object : ContextWrapper(app) {
            override fun getPackageName() = ""
        }
        assertEquals(-13015, sign("ec1", "1.2.3"))
        SdkConfig.context = app

        // Every check passed: the request is submitted and the sign engine asked, which has no device here.
        assertEquals(-33003, sign("ec1", "1.2.3"))
    }

    @Test
    fun signEnginePacketsAndHelpers() {
        assertEquals("", reader.getEidReqPacket())
        assertEquals("", reader.getSignPacket("sign info"))

        assertTrue(EcReader.currentTimestamp().matches(Regex("\\d{14}")))
        // With a null uuid, a 32-digit lowercase hex value takes its place in the packet.
        assertTrue(EcReader.buildRequestPacket(null, "show", null).matches(Regex("\\d{14}:[0-9a-f]{32}:app7:show:123")))
        assertEquals("07", EcReader.formatTwoDigits(7))
        // parseErrorCode negates the number whether or not it has an F prefix.
        assertEquals(-35001, reader.parseErrorCode("F35001"))
        assertEquals(-22003, reader.parseErrorCode("22003"))
    }
}
