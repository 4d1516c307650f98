/*
 * Runs the community chat, agent presence and red packets through a SocialViewModel built the way
 * the app builds it. Its relay and chain traffic goes through an HTTPS tunnel to a local server
 * that routes "/gun" to an in-test Gun relay and "/chain/rpc" to a mock chain. Each test first
 * waits until the view model reports CONNECTED and the relay holds this wallet's presence node. It
 * then drives the view model, or puts nodes from a simulated peer, and polls the relay graph, the
 * view model's state or the chain's sent transactions. awaitUntil advances the main looper on
 * every round, because the view model's waits run on it.
 */
package org.callavia.phoneos.social

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.callavia.phoneos.CallaViaApp
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.callavia.phoneos.testing.MockChain
import org.callavia.phoneos.wallet.TransactionSigner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The community chat and red packets through SocialViewModel as the app builds it: the fixed relay and chain hosts
 * reach a Gun relay and a chain RPC on this machine through the https tunnel.
 */
@RunWith(RobolectricTestRunner::class)
class GunRelayTest {

    /** A Gun relay: it keeps the nodes that peers put, answers a get with the nodes at or under the soul, and hands each put to the other peers. */
    private class GunRelay : WebSocketListener() {
        /**
         * Soul to node; written from OkHttp's socket threads and read by the test thread, hence a
         * concurrent map.
         */
        val graph = ConcurrentHashMap<String, JSONObject>()
        /**
         * Copy-on-write, so sending to peers never clashes with sockets opening or closing on
         * other threads.
         */
        private val peers = CopyOnWriteArrayList<WebSocket>()

        override fun onOpen(webSocket: WebSocket, response: Response) { peers += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            peers -= webSocket
            // Closes back with the same code, which completes the close handshake for that peer.
            webSocket.close(code, reason)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { peers -= webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            message.optJSONObject("put")?.let { put ->
                put.keys().forEach { soul -> graph.merge(soul, put.getJSONObject(soul)) { old, new -> new.keys().forEach { old.put(it, new.get(it)) }; old } }
                // Forwards the unchanged message to every peer except the one that sent it.
                peers.filter { it !== webSocket }.forEach { it.send(text) }
            }
            message.optJSONObject("get")?.let { get ->
                val soul = get.getString("#")
                // A get matches the soul itself and every soul that starts with it, so asking for
                // a packet also returns its claims.
                val found = graph.filterKeys { it == soul || it.startsWith(soul) }
                // The reply's "@" echoes the request's "#" so the asker can pair them; an empty
                // result sends nothing.
                if (found.isNotEmpty()) webSocket.send(JSONObject().put("@", message.getString("#")).put("put", JSONObject(found)).toString())
            }
        }

        /** Another peer puts [node] at [soul]. */
        fun putFromPeer(soul: String, node: JSONObject) {
            // Stores the node whole, replacing any node at that soul rather than merging into it.
            graph[soul] = node
            // No socket sent this put, so all connected peers receive it.
            val text = JSONObject().put("#", "peer-$soul").put("put", JSONObject().put(soul, node)).toString()
            peers.forEach { it.send(text) }
        }

        fun connected() = peers.isNotEmpty()
    }

    private val app = ApplicationProvider.getApplicationContext<CallaViaApp>()
    private val relay = GunRelay()
    private val chain = MockChain()
    /**
     * Routes by request path; anything other than the relay or chain path gets 404.
     */
    private val server = HttpsTunnelServer { request ->
        when (request.path) {
            "/gun" -> MockResponse().withWebSocketUpgrade(relay)
            "/chain/rpc" -> chain.server.dispatcher.dispatch(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    @After
    fun tearDown() {
        P2PChatService.disconnect()
        // The service reconnects after a failure, as it would when the server went first.
        awaitUntil { !relay.connected() }
        server.close()
    }

    /**
     * Each of up to 1000 rounds moves the main looper's clock 10 ms and also sleeps 10 ms, for
     * real threads; the timeout is an AssertionError.
     */
    private fun awaitUntil(check: () -> Boolean) {
        repeat(1000) {
            // The view model's waits run on the main looper, whose clock moves only when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (check()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /** The view model of a new wallet, once it has joined the community group on the relay. */
    private fun connectedViewModel(): Pair<SocialViewModel, String> {
        // Each test starts from a fresh wallet, whose address names its presence node.
        runBlocking { app.walletManager.generateWallet() }
        val address = runBlocking { app.walletRepository.getWalletAddress() }!!
        val vm = SocialViewModel(app.walletRepository, TransactionSigner())
        awaitUntil { vm.relayStatus.value == P2PChatService.RelayStatus.CONNECTED && relay.connected() }
        // Presence is keyed by the lowercased address.
        awaitUntil { relay.graph.containsKey("aioai/groups/probe-community/presence/${address.lowercase()}") }
        return vm to address
    }

    @Test
    fun `the community chat goes through the relay both ways, and agents' presence is shared`() {
        val (vm, address) = connectedViewModel()
        vm.sendMessage("gm all")
        // The sent message's soul is not known, so any message node under the group with the sent
        // text counts.
        awaitUntil { relay.graph.any { (soul, node) -> soul.startsWith("aioai/groups/probe-community/messages/") && node.optString("text") == "gm all" } }
        relay.putFromPeer(
            "aioai/groups/probe-community/messages/0xpeer_1",
            JSONObject().put("sender", "0xPeer").put("text", "gm back").put("timestamp", System.currentTimeMillis()),
        )
        awaitUntil { vm.chatMessages.any { it.sender == "0xPeer" && it.text == "gm back" } }
        assertTrue(vm.chatMessages.any { it.sender == address && it.text == "gm all" })

        P2PChatService.broadcastAgentStatus(address, AgentRole.QUANT, "Mine", 1200)
        // The role reaches the relay in lowercase, as "quant" for QUANT.
        awaitUntil { relay.graph["aioai/agents/${address.lowercase()}/presence"]?.optString("role") == "quant" }
        relay.putFromPeer(
            "aioai/agents/0xoracle7/presence",
            JSONObject().put("address", "0xOracle7").put("role", "oracle").put("name", "Seer").put("reputation", 900),
        )
        // The peer gave "0xOracle7", but the view model holds it under the lowercased key.
        awaitUntil { vm.agentPresence.value["0xoracle7"]?.name == "Seer" }
        assertTrue(vm.discovered.value.any { it.address == "0xoracle7" && it.role == AgentRole.ORACLE })
    }

    @Test
    fun `a sent red packet is announced on the relay, and each claim is paid on chain`() {
        val (vm, _) = connectedViewModel()
        vm.sendRedPacket(2.0, 2, RedPacketService.RedPacketType.EQUAL, "luck")
        awaitUntil { vm.redPacketResult.value != null }
        assertTrue(vm.redPacketResult.value!!, vm.redPacketResult.value!!.startsWith("Red packet sent!"))
        // single fails if this send created no packet node with this message, or more than one.
        val id = relay.graph.entries.single { (soul, node) -> soul.startsWith("aioai/redpackets/") && node.optString("message") == "luck" }
            .key.removePrefix("aioai/redpackets/")
        // The count of 2 passed to sendRedPacket arrives unchanged on the packet node.
        assertEquals(2, relay.graph["aioai/redpackets/$id"]!!.getInt("count"))
        awaitUntil { vm.chatMessages.any { it.redPacketId == id } }

        // A peer's claim of 1.0 is what makes the sender pay out on chain.
        relay.putFromPeer("aioai/redpackets/$id/claims/0x00000000000000000000000000000000000000c1",
            JSONObject().put("claimer", "0x00000000000000000000000000000000000000c1").put("amount", 1.0))
        awaitUntil { chain.sent.isNotEmpty() }
        // The list of sent transactions is the failure message, so an extra or missing payment
        // shows what was sent.
        assertEquals(chain.sent.map { it.to to it.value }.toString(), 1, chain.sent.size)
        assertEquals("0x00000000000000000000000000000000000000c1", chain.sent.single().to)
        // The claim's amount of 1.0, in units of 10^18.
        assertEquals(1_000_000_000_000_000_000.toBigInteger(), chain.sent.single().value)
    }

    @Test
    fun `a claim of another peer's packet takes the next slot and records it on the relay`() {
        val (vm, address) = connectedViewModel()
        val id = "peerpacket44"
        relay.putFromPeer("aioai/redpackets/$id", JSONObject().put("id", id).put("sender", "0xPeer").put("totalAmount", 3.0)
            .put("count", 3).put("type", "equal").put("message", "m").put("claimed", 0).put("expiry", System.currentTimeMillis() + 60_000))
        vm.claimRedPacket(id)
        awaitUntil { vm.claimResult.value != null }
        // An equal packet of 3.0 split three ways gives 1.0 per claim, reported with four
        // decimals.
        assertEquals("CLAIM_OK:1.0000", vm.claimResult.value)
        // The claim and the packet's count reach the relay after the result is set.
        val claimSoul = "aioai/redpackets/$id/claims/${address.lowercase()}"
        // Both conditions are needed, since the claim node and the packet's updated count arrive
        // as separate puts.
        awaitUntil { relay.graph.containsKey(claimSoul) && relay.graph["aioai/redpackets/$id"]!!.optInt("claimed") == 1 }
        val claim = relay.graph[claimSoul]!!
        // The first claim takes slot index 0.
        assertEquals(0, claim.getInt("slotIndex"))
        assertEquals(1, relay.graph["aioai/redpackets/$id"]!!.getInt("claimed"))
    }

    @Test
    fun `a claim of another peer's lucky packet gets the amount of its slot`() {
        val (vm, _) = connectedViewModel()
        val id = "peerlucky45"
        relay.putFromPeer("aioai/redpackets/$id", JSONObject().put("id", id).put("sender", "0xPeer").put("totalAmount", 3.0)
            .put("count", 2).put("type", "lucky").put("message", "m").put("claimed", 0).put("expiry", System.currentTimeMillis() + 60_000)
            .put("slots", "2.75,0.25"))
        vm.claimRedPacket(id)
        awaitUntil { vm.claimResult.value != null }
        // A lucky packet pays the amount listed for the slot taken; the first slot of "2.75,0.25"
        // gives 2.75.
        assertEquals("CLAIM_OK:2.7500", vm.claimResult.value)
    }
}
