/*
 * Tests ProAIChatRepository and TtsPlayer against the rig's server. The chat API is built on the
 * rig's Retrofit, so its calls pass through the exchange client and its auth. Each test saves a
 * session first, queues the server's replies with rig.on, then reads the recorded bodies and
 * headers with rig.take.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.JsonParser
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProAIChatRepositoryTest {

    private val rig = ExchangeTestRig()
    /**
     * Built per test instance from the rig's context and Retrofit.
     */
    private val repo = ProAIChatRepository(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit), rig.authManager)

    @After
    fun stop() = rig.shutdown()

    /** A message is sent, then polled until the reply arrives; the reply parses as plain text. */
    @Test
    fun messageIsPolledUntilTheReplyArrives() = runBlocking {
        rig.authManager.saveTokens("t", "r", 77)
        // The first poll reports no content; the final reply then repeats for any later poll, so
        // at least two polls are needed.
        rig.on("POST", "/prozuul/aiChat/message", ok("""{"request_id":"q-1","status":"queued"}"""))
        rig.on("POST", "/prozuul/aiChat/poll", ok("""{"has_content":false}"""))
        rig.on("POST", "/prozuul/aiChat/poll", ok("""{"has_content":true,"content":"Hello there","request_id":"q-1","is_final":true}"""))

        assertTrue(repo.isAuthenticated)
        // toList waits for the flow to complete; after the final reply it completes, so one reply
        // is expected.
        val replies = repo.sendAndPoll("hi", model = "qwen").toList()
        assertEquals(listOf("Hello there"), replies)
        val sent = JsonParser.parseString(rig.take("/prozuul/aiChat/message").body.readUtf8()).asJsonObject
        assertEquals("hi", sent["message"].asString)
        assertEquals("q-1", JsonParser.parseString(rig.take("/prozuul/aiChat/poll").body.readUtf8()).asJsonObject["request_id"].asString)
        assertEquals("Hello there", (repo.parseAiContent(replies.single()) as ParsedAiResponse.PlainText).text)
    }

    /** The agent card is cached for a minute unless refreshed; a confirmation is checked by its id. */
    @Test
    fun agentInfoIsCachedAndConfirmationsAreChecked() = runBlocking {
        rig.authManager.saveTokens("t", "r", 77)
        rig.on("GET", "/prozuul/aiChat/agent/me", ok("""{"level":"beta","xp":40}"""))
        rig.on("POST", "/prozuul/aiChat/trading/confirm", ok("""{"success":true}"""))

        // The card is fetched twice here, yet only one request may reach the server.
        assertEquals("beta", repo.getAgentInfo()!!.level)
        assertEquals(40, repo.getAgentInfo()!!.xp)
        rig.take("/prozuul/aiChat/agent/me")
        // Empty queue: the second read came from the cache.
        assertNull(rig.requests.poll())
        // forceRefresh skips the cache and makes a fresh request.
        repo.getAgentInfo(forceRefresh = true)
        rig.take("/prozuul/aiChat/agent/me")

        assertTrue(repo.confirmTrade("c-1")!!.success)
        assertEquals("c-1", JsonParser.parseString(rig.take("/prozuul/aiChat/trading/confirm").body.readUtf8()).asJsonObject["confirmation_id"].asString)
    }

    /** Speech is fetched from the voice server with the session headers and kept for the same text. */
    @Test
    fun speechIsSynthesisedOnceWithTheSessionHeaders() = runBlocking {
        rig.authManager.saveTokens("t", "r", 77)
        // Every request gets 512 bytes of audio and is still logged to rig.requests, so take()
        // works.
        rig.server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): okhttp3.mockwebserver.MockResponse {
                rig.requests.add(request)
                return okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(ByteArray(512) { 1 }))
            }
        }
        // The voice host has no setting; the test routes it to the local server.
        val tts = TtsPlayer(rig.context, ExchangeNetworkModule.provideVoiceOkHttp(rig.toServer, rig.authManager))

        assertTrue(tts.speak("Hello there"))
        val req = rig.take("/proai/tts")
        // The session saved above travels as accessToken and uid headers.
        assertEquals("t", req.getHeader("accessToken"))
        assertEquals("77", req.getHeader("uid"))
        assertTrue(tts.speak("Hello there"))
        // Speaking the same text again makes no new request.
        assertNull(rig.requests.poll())
        tts.stop()
    }
}
