package org.callavia.phoneos.exchange.proai

import com.google.gson.JsonParser
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProAIChatRepositoryTest {

    private val rig = ExchangeTestRig()
    private val repo = ProAIChatRepository(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit), rig.authManager)

    @After
    fun stop() = rig.shutdown()

    /** X29: a message is sent, then polled until the reply arrives; the reply parses as plain text. */
    @Test
    fun messageIsPolledUntilTheReplyArrives() = runBlocking {
        rig.authManager.saveTokens("t", "r", 77)
        rig.on("POST", "/prozuul/aiChat/message", ok("""{"request_id":"q-1","status":"queued"}"""))
        rig.on("POST", "/prozuul/aiChat/poll", ok("""{"has_content":false}"""))
        rig.on("POST", "/prozuul/aiChat/poll", ok("""{"has_content":true,"content":"Hello there","request_id":"q-1","is_final":true}"""))

        assertTrue(repo.isAuthenticated)
        val replies = repo.sendAndPoll("hi", model = "qwen").toList()
        assertEquals(listOf("Hello there"), replies)
        val sent = JsonParser.parseString(rig.take("/prozuul/aiChat/message").body.readUtf8()).asJsonObject
        assertEquals("hi", sent["message"].asString)
        assertEquals("q-1", JsonParser.parseString(rig.take("/prozuul/aiChat/poll").body.readUtf8()).asJsonObject["request_id"].asString)
        assertEquals("Hello there", (repo.parseAiContent(replies.single()) as ParsedAiResponse.PlainText).text)
    }
}
