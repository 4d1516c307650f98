/*
 * Exercises the agent list, detail and chat view models, none of which take a client.
 * HttpsTunnelServer therefore answers for their real hosts and routes on the Host header plus the
 * path. The list merges the API agents with fixed mall agents and the chain stats. The detail
 * fetches one agent by username, and the chat posts the trimmed input and streams a server-sent
 * reply.
 */
package org.callavia.phoneos.ui.screen

import java.util.concurrent.LinkedBlockingQueue
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.exchange.ui.until
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentViewModelsTest {

    /**
     * A blocking queue, so the test can wait for the chat request before reading its body.
     */
    private val posted = LinkedBlockingQueue<RecordedRequest>()
    private val server = HttpsTunnelServer { request ->
        val host = request.getHeader("Host")
        when ("$host${request.path}") {
            "api-host.example/api/agents" -> json("""{"agents":[{"username":"alpha","name":"Alpha","skills":[{"name":"swap"},"scan"]}]}""")
            "api-host.example/api/chain/stats" -> json("""{"blockHeight":77,"activeAgents":3,"totalForged":9}""")
            "agents.example/api/agents/alpha" -> json("""{"name":"Alpha","pobScore":42}""")
            "agents.example/api/chat/alpha" -> MockResponse().also { posted.add(request) }
                .setHeader("Content-Type", "text/event-stream")
                .setBody("event: delta\ndata: {\"text\":\"Hel\"}\n\ndata: lo\n\ndata: [DONE]\n\ndata: {\"text\":\"late\"}\n\n")
            else -> MockResponse().setResponseCode(404)
        }
    }

    @After
    fun tearDown() = server.close()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun `the list adds the mall agents and chain stats, the detail loads one agent, and the chat streams its reply`() {
        val list = AgentListViewModel()
        until("the list and chain stats") { !list.state.value.isLoading && list.state.value.chainStats.blockHeight == 77L }
        val listed = list.state.value
        assertEquals(null, listed.error)
        assertEquals(listOf("alpha", "mall_shopping", "mall_logistics", "mall_customer_service", "mall_recommendation", "mall_payment"), listed.agents.map { it.username })
        assertEquals(listOf("swap", "scan"), listed.agents[0].skills)
        // The total counts the API's one agent plus 100 more, not the six rows listed.
        assertEquals(1 + 100, listed.total)
        assertEquals(ChainStats(77, 3, 9), listed.chainStats)

        val detail = AgentDetailViewModel().apply { loadAgent("alpha") }
        until("the agent's detail") { !detail.state.value.isLoading }
        assertEquals("Alpha" to 42, detail.state.value.agent?.let { it.name to it.pobScore })

        // The surrounding spaces are trimmed before the text goes into both the user bubble and
        // the post.
        val chat = AgentChatViewModel().apply { setInput(" hi ") }
        chat.sendMessage("alpha")
        until("the streamed reply") { !chat.state.value.isSending }
        assertEquals(listOf("hi" to true, "Hello" to false), chat.state.value.messages.map { it.content to it.isUser })
        val body = JSONObject(posted.take().body.readUtf8())
        // The posted sessionId must match the one the view model keeps.
        assertEquals("hi" to chat.state.value.sessionId, body.getString("message") to body.getString("sessionId"))
    }
}
