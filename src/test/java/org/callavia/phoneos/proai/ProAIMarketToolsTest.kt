/*
 * Runs the two market tools through an ExchangeRepository whose WebSocketManager connects to a
 * local MockWebServer that upgrades every request to a websocket. The server answers each sub
 * message with one push for the requested channel. Each tool's subscribe-then-read path therefore
 * sees one ticker or one set of candles. REST and auth pieces come from ExchangeTestRig.
 */
package org.callavia.phoneos.proai

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.network.WebSocketManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository_Factory
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.impl.GetKlineSummaryTool
import org.callavia.phoneos.proai.tools.impl.GetMarketTickerTool
import org.callavia.phoneos.testing.routedClient
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The market tools against a local stream server that answers each subscription with one push. */
@RunWith(RobolectricTestRunner::class)
class ProAIMarketToolsTest {

    private val rig = ExchangeTestRig()
    private val stream = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val sub = JsonParser.parseString(text).asJsonObject
                    // Only subscription messages get a push; any other event is ignored.
                    if (sub["event"]?.asString != "sub") return
                    when (sub["channel"].asString) {
                        "get24HMarket" -> webSocket.send("""{"event":"push","channel":"get24HMarket","symbol":"BTC/USDT","data":{"last":101.5,"high":110,"low":90,"vol":7,"rose":-0.02}}""")
                        "getKlineData" -> webSocket.send("""{"event":"push","channel":"getKlineData","symbol":"BTC/USDT","data":[
                            {"time":1,"open":100,"high":104,"low":99,"close":102,"vol":1},{"time":2,"open":102,"high":120,"low":95,"close":110,"vol":1}]}""")
                    }
                }
                // Echoes the close handshake so that the client's disconnect can complete during
                // tearDown.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            })
        }
    }
    private val ws = WebSocketManager(ExchangeNetworkModule.provideWebSocketClient(stream.routedClient()))
    private val repository = ExchangeRepository_Factory.newInstance(rig.api, rig.authManager, ws, rig.toServer)

    @After
    fun tearDown() {
        // The socket is closed first, before the stream server and the rig shut down.
        ws.disconnect()
        stream.shutdown()
        rig.shutdown()
    }

    private fun info(result: ToolResult) = (result as ToolResult.Card).envelope as AiCardEnvelope.InfoCard

    @Test
    fun klineSummaryShowsCloseChangeHighAndLow() = runBlocking {
        val tool = GetKlineSummaryTool(repository)
        // With no symbol argument the tool returns MISSING_PARAM.
        assertEquals("MISSING_PARAM", (tool.execute(ToolArgs.empty()) as ToolResult.Error).code)
        val card = info(tool.execute(ToolArgs.fromJson("""{"symbol":"btc/usdt"}""")))
        // Traced from the two candles: close 110 of the last, open 100 of the first, high max(104,
        // 120) = 120 and low min(99, 95) = 95. The lower-case symbol still matches the BTC/USDT
        // push.
        assertEquals(listOf("110.0", "100.0", "120.0", "95.0"), card.fields.map { it.value })
        // The change runs from the first open to the last close: (110 - 100) / 100 = +10.00%.
        assertEquals("%+.2f%%".format(10.0), card.fields.first().subValue)
    }

    @Test
    fun marketTickerShowsTheMatchingSymbol() = runBlocking {
        val card = info(GetMarketTickerTool(repository).execute(ToolArgs.fromJson("""{"symbol":"btc/usdt"}""")))
        assertEquals("BTC/USDT 行情", card.title)
        // The fields are last, high, low and volume as doubles. rose is -0.02, so the falling icon
        // is shown.
        assertEquals(listOf("101.5", "110.0", "90.0", "7.0"), card.fields.map { it.value })
        assertEquals("📉", card.icon)
    }
}
