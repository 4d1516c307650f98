/*
 * Keeps one WebSocket to a Gun relay and speaks its JSON frame format. Writes go out as "put"
 * frames that carry a node plus a state stamp for each field, and reads go out as "get" frames
 * keyed by a soul path. connect stores the account and opens the socket. On open it sends a hello,
 * replays the group and inbox reads, and after a close or failure it retries on a fixed delay for
 * as long as a socket is still held. Every incoming frame passes through parseGunMessage, which
 * completes one-shot fetches, feeds prefix subscribers, and turns message and agent-presence nodes
 * into the messages and agentPresence flows. disconnect clears the state, which also stops the
 * retry loop.
 */
package org.callavia.phoneos.social

import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * P2P Chat Service — connects to a Gun relay for decentralized group chat.
 *
 * Uses the Gun.js relay for:
 * - Sending/receiving group chat messages
 * - AI Agent discovery and presence broadcasting
 * - Agent status updates (role, reputation)
 *
 * Messages are sent in plaintext over WSS (TLS in transit).
 */
object P2PChatService {

    private const val TAG = "P2PChatService"
    private const val GUN_RELAY = "wss://relay.chat-relay.example/gun"

    // Gun.js protocol — we use raw WebSocket messages
    private const val GRAPH_PREFIX = "aioai/groups/"
    /**
     * Agent presence is stored at this prefix plus the lowercased address plus "/presence", and
     * broadcastAgentStatus also requests the bare prefix.
     */
    private const val AGENT_PREFIX = "aioai/agents/"
    private const val INBOX_PREFIX = "aioai/inbox/"

    /**
     * SupervisorJob keeps one failed launch, whether an emit or a reconnect, from cancelling the
     * scope for later ones.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val random = SecureRandom()

    /**
     * With a ping interval set, OkHttp fails the socket when pongs stop, which reaches onFailure
     * and so schedules a reconnect.
     */
    private val client = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * The socket currently owned by the service. Listener callbacks compare against it to ignore
     * replaced sockets, and null after disconnect stops pending reconnects.
     */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Set true only in onOpen and cleared on close, failure or disconnect. While a socket is still
     * opening it reads false.
     */
    private val connected = AtomicBoolean(false)
    /**
     * Supplies the sender, presence and inbox address. While it is null, both send methods return
     * without doing anything.
     */
    @Volatile private var account: String? = null

    // Active group subscriptions
    private val subscribedGroups: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    // Relay connection status
    private val _status = MutableStateFlow(RelayStatus.DISCONNECTED)
    val relayStatus: StateFlow<RelayStatus> = _status.asStateFlow()

    // Message feed
    private val _messages = MutableSharedFlow<P2PMessage>(replay = 50, extraBufferCapacity = 200)
    /**
     * Collectors that start late get the last 50 messages replayed. With 200 extra slots, emit
     * suspends only when a subscriber falls further behind than that.
     */
    val messages: SharedFlow<P2PMessage> = _messages.asSharedFlow()

    // Agent presence feed
    private val _agentPresence = MutableStateFlow<Map<String, AgentPresence>>(emptyMap())
    /**
     * Keyed by lowercased address, so updates for the same address in different letter cases
     * replace one another.
     */
    val agentPresence: StateFlow<Map<String, AgentPresence>> = _agentPresence.asStateFlow()

    // Reconnect delay
    private const val RECONNECT_DELAY = 10_000L

    // ── Public API ──

    /**
     * Connect to the Gun.js relay.
     */
    fun connect(address: String) {
        // A repeat call for the same open account is a no-op. A different address, or a socket not
        // yet open, leads to a fresh socket.
        if (isConnected() && account == address) return
        // Set before doConnect so that onOpen can subscribe this address's inbox.
        account = address
        doConnect()
    }

    private fun doConnect() {
        // Any previous socket is closed before the new one replaces it in the field.
        webSocket?.close(1000, "Normal closure")
        _status.value = RelayStatus.CONNECTING

        val request = Request.Builder().url(GUN_RELAY).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Marked connected before the replay below. subscribeGroup sends through the
                // field, which already holds this socket.
                connected.set(true)
                _status.value = RelayStatus.CONNECTED
                Log.d(TAG, "Connected to Gun relay")

                // Gun.js DAM protocol — announce presence
                sendDam(ws)
                // Re-subscribe to all groups on reconnect
                for (gid in subscribedGroups) {
                    // This covers groups joined while offline as well as those held across a
                    // reconnect.
                    subscribeGroup(gid)
                }
                // Re-subscribe to own inbox
                account?.let { subscribeInbox(it) }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                parseGunMessage(text)
            }

            // Runs when the peer starts the close handshake. A socket closed by disconnect is
            // ignored here because the field was already nulled.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // A socket that disconnect() closed or a later connect replaced no longer speaks for the service.
                if (ws !== webSocket) return
                connected.set(false)
                _status.value = RelayStatus.DISCONNECTED
                Log.d(TAG, "Gun relay closing: $reason")
                scheduleReconnect()
            }

            // Covers both failed connects and dropped links, and the response may be null.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (ws !== webSocket) return
                connected.set(false)
                _status.value = RelayStatus.DISCONNECTED
                Log.w(TAG, "Gun relay error: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    /**
     * Each close or failure launches its own 10-second timer. An attempt proceeds only if the link
     * is still down and disconnect has not cleared the socket.
     */
    private fun scheduleReconnect() {
        scope.launch {
            delay(RECONNECT_DELAY)
            if (!connected.get() && webSocket != null) {
                Log.d(TAG, "Reconnecting to Gun relay…")
                doConnect()
            }
        }
    }

    /**
     * Sends on the socket passed in, since this runs inside that socket's onOpen.
     */
    private fun sendDam(ws: WebSocket) {
        val dam = JSONObject().apply {
            // Every outgoing frame carries a fresh random id under "#".
            put("#", genId())
            put("dam", "hi")
        }
        ws.send(dam.toString())
    }

    // ── Group Operations ──

    fun joinGroup(groupId: String) {
        // A set, so rejoining is harmless. The id is remembered even offline so that onOpen can
        // subscribe it later.
        subscribedGroups.add(groupId)
        if (isConnected()) {
            subscribeGroup(groupId)
        }
    }

    /**
     * For group "g1" this requests "aioai/groups/g1/messages", then writes this account's presence
     * in that group.
     */
    private fun subscribeGroup(groupId: String) {
        // Gun.js: get group node and subscribe to changes
        val soul = "$GRAPH_PREFIX$groupId/messages"
        gunGet(soul)

        // Announce presence in this group
        account?.let { announcePresence(groupId, it) }
    }

    /**
     * Subscribe to own inbox for receiving messages.
     */
    private fun subscribeInbox(address: String) {
        // The address is lowercased so the soul matches whatever letter case the caller passes.
        gunGet("$INBOX_PREFIX${address.lowercase()}")
    }

    /**
     * Writes online and lastSeen under the group's presence path, stamped with the same
     * millisecond as lastSeen.
     */
    private fun announcePresence(groupId: String, address: String) {
        val soul = "$GRAPH_PREFIX$groupId/presence/${address.lowercase()}"
        val now = System.currentTimeMillis().toDouble()
        gunPut(soul, mapOf(
            "online" to true,
            "lastSeen" to now.toLong()
        ), now)
    }

    /**
     * Send a message to a group.
     */
    fun sendMessage(groupId: String, text: String) {
        // Without an account the message is dropped silently.
        val addr = account ?: return
        val now = System.currentTimeMillis()
        val key = addr.lowercase()
        // The soul key is the lowercased sender plus the send time. Address "0xAB" at time 1000
        // gives ".../messages/0xab_1000", and parseGunMessage later uses "0xab_1000" as the dedup
        // id.
        val soul = "$GRAPH_PREFIX$groupId/messages/${key}_$now"
        gunPut(soul, mapOf(
            "sender" to addr,
            "text" to text,
            "timestamp" to now,
            "encrypted" to false,
            "msgType" to "text"
        ), now.toDouble())

        // The message is echoed locally so the sender sees it in the flow at once. The emit runs
        // in the scope because this function does not suspend.
        scope.launch {
            _messages.emit(P2PMessage(
                groupId = groupId,
                sender = addr,
                text = text,
                timestamp = now
            ))
        }
    }

    /**
     * Send a red packet message to a group chat.
     */
    fun sendRedPacketMessage(groupId: String, packetId: String, displayText: String) {
        // Same layout as sendMessage, but msgType "redpacket" and redPacketId let parseGunMessage
        // rebuild a RED_PACKET message.
        val addr = account ?: return
        val now = System.currentTimeMillis()
        val key = addr.lowercase()
        val soul = "$GRAPH_PREFIX$groupId/messages/${key}_$now"
        gunPut(soul, mapOf(
            "sender" to addr,
            "text" to displayText,
            "timestamp" to now,
            "encrypted" to false,
            "msgType" to "redpacket",
            "redPacketId" to packetId
        ), now.toDouble())

        scope.launch {
            _messages.emit(P2PMessage(
                groupId = groupId,
                sender = addr,
                text = displayText,
                timestamp = now,
                msgType = MsgType.RED_PACKET,
                redPacketId = packetId
            ))
        }
    }

    // ── Agent Registry ──

    /**
     * Broadcast an agent's status to the P2P network.
     */
    fun broadcastAgentStatus(address: String, role: AgentRole, name: String, reputation: Int) {
        // The role is written as the lowercased enum name, and the registry prefix is then
        // requested so that other agents' presence nodes arrive.
        val soul = "$AGENT_PREFIX${address.lowercase()}/presence"
        val now = System.currentTimeMillis().toDouble()
        gunPut(soul, mapOf(
            "address" to address,
            "name" to name,
            "role" to role.name.lowercase(),
            "reputation" to reputation,
            "lastSeen" to now.toLong(),
            "online" to true
        ), now)

        // Subscribe to agent registry to see other agents
        gunGet(AGENT_PREFIX)
    }

    // ── Low-level Gun.js operations ──

    private fun gunGet(soul: String) {
        // Without a socket the read is dropped and not queued. Only the replay in onOpen covers
        // groups and the inbox.
        val ws = webSocket ?: return
        val msg = JSONObject().apply {
            put("#", genId())
            // The frame shape is {"#": id, "get": {"#": soul}}.
            put("get", JSONObject().apply { put("#", soul) })
        }
        ws.send(msg.toString())
    }

    private fun gunPut(soul: String, data: Map<String, Any>, state: Double) {
        val stateObj = JSONObject()
        // Every field gets the same state stamp. Data {online: true, lastSeen: 5} with state 5.0
        // yields ">" : {online: 5.0, lastSeen: 5.0}.
        for (k in data.keys) stateObj.put(k, state)

        val nodeObj = JSONObject(data)
        // The "_" entry holds Gun metadata (soul and state), which nodeToMap strips again on
        // receipt.
        nodeObj.put("_", JSONObject().apply {
            put("#", soul)
            put(">", stateObj)
        })

        // The node is built before this check, and without a socket the write is lost.
        val ws = webSocket ?: return
        val putMsg = JSONObject().apply {
            put("#", genId())
            put("put", JSONObject().apply { put(soul, nodeObj) })
        }
        ws.send(putMsg.toString())
    }

    /**
     * Write arbitrary data to a Gun.js soul node.
     */
    fun gunWrite(soul: String, data: Map<String, Any>, state: Double = System.currentTimeMillis().toDouble()) {
        // Public entry point to gunPut, where the state stamp defaults to the current time in
        // milliseconds.
        gunPut(soul, data, state)
    }

    /**
     * Register a callback for every node received whose soul starts with the given prefix.
     */
    fun subscribeSoul(soulPrefix: String, callback: (String, Map<String, Any>) -> Unit) {
        // A CopyOnWriteArrayList lets parseGunMessage iterate while callbacks are added or
        // removed. When offline, only the callback is registered, and onOpen does not replay
        // prefix reads.
        soulSubscriptions.getOrPut(soulPrefix) { java.util.concurrent.CopyOnWriteArrayList() }.add(callback)
        if (isConnected()) gunGet(soulPrefix)
    }

    /**
     * Matched by startsWith, so prefix "a/b" also receives soul "a/bc".
     */
    private val soulSubscriptions = ConcurrentHashMap<String, MutableList<(String, Map<String, Any>) -> Unit>>()

    /** Every node whose soul starts with the prefix (the children of a path) that arrives within the window. */
    suspend fun fetchSoulsUnder(soulPrefix: String, windowMs: Long = 1500): Map<String, Map<String, Any>> {
        // A later node for the same soul overwrites an earlier one. The result holds whatever
        // arrived within the window and may be empty.
        val found = ConcurrentHashMap<String, Map<String, Any>>()
        val callback: (String, Map<String, Any>) -> Unit = { soul, data -> found[soul] = data }
        subscribeSoul(soulPrefix, callback)
        try {
            kotlinx.coroutines.delay(windowMs)
        } finally {
            // Runs even if the caller is cancelled during the wait. The prefix key stays in the
            // map with its list emptied.
            soulSubscriptions[soulPrefix]?.remove(callback)
        }
        return found
    }

    /**
     * One-shot reads waiting for a soul node, completed when the node arrives.
     */
    private val pendingSoulFetches = ConcurrentHashMap<String, CompletableDeferred<Map<String, Any>>>()

    suspend fun fetchSoul(soul: String, timeoutMs: Long = 3000): Map<String, Any>? {
        // Concurrent callers for the same soul share one deferred, so the first node that arrives
        // answers all of them.
        val deferred = pendingSoulFetches.getOrPut(soul) { kotlinx.coroutines.CompletableDeferred<Map<String, Any>>() }
        if (isConnected()) gunGet(soul)
        return try {
            // Timeout, disconnect's cancel of the deferred and cancellation of the caller all fall
            // into the catch and return null.
            kotlinx.coroutines.withTimeout(timeoutMs) { deferred.await() }
        } catch (e: Exception) { null } finally {
            // The two-argument remove deletes the entry only if it still maps to this deferred.
            pendingSoulFetches.remove(soul, deferred)
        }
    }

    private fun parseGunMessage(text: String) {
        // Frames that are not JSON or have no "put" object are ignored.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        val putObj = runCatching { json.getJSONObject("put") }.getOrNull() ?: return

        for (soul in putObj.keys()) {
            // Each soul is handled in its own runCatching, so one malformed node leaves the rest
            // of the frame intact.
            runCatching {
                val nodeObj = putObj.getJSONObject(soul)
                // Handle soul-specific data for both group messages and agent presence
                val dataMap = nodeToMap(nodeObj)

                // Resolve pending soul fetches
                pendingSoulFetches[soul]?.complete(dataMap)

                // Feed soul subscriptions
                for ((prefix, callbacks) in soulSubscriptions) {
                    // Each callback runs under its own runCatching, so a throwing subscriber
                    // cannot block the others or the message handling below.
                    if (soul.startsWith(prefix)) {
                        for (cb in callbacks) runCatching { cb(soul, dataMap) }
                    }
                }

                // Matches the layout that sendMessage writes: a soul containing "/messages/" and a
                // node with both sender and text.
                if (soul.contains("/messages/") && nodeObj.has("sender") && nodeObj.has("text")) {
                    // Incoming group message
                    val id = soul.substringAfterLast("/")
                    // Dedup uses the last path segment, which is sender plus timestamp.
                    if (seenMsgIds.containsKey(id)) return@runCatching
                    // A non-numeric timestamp makes getLong throw, which skips the node through
                    // the outer runCatching.
                    val ts = if (nodeObj.has("timestamp")) nodeObj.getLong("timestamp") else System.currentTimeMillis()
                    val age = System.currentTimeMillis() - ts
                    // Messages older than the TTL are dropped. A timestamp in the future gives a
                    // negative age and passes.
                    if (age > MSG_TTL_MS) return@runCatching

                    // Extract groupId from soul path
                    val groupId = soul.split("/").let { parts ->
                        if (parts.size >= 3) parts[2] else "unknown"
                    }
                    // The group id above is the third path segment, so
                    // "aioai/groups/g1/messages/x_1" gives "g1". Only messages that pass the age
                    // check are recorded as seen.
                    seenMsgIds[id] = ts
                    pruneSeenIds()

                    // Any msgType other than "redpacket", including a missing one, becomes TEXT.
                    val msgType = if (nodeObj.optString("msgType", "text") == "redpacket")
                        MsgType.RED_PACKET else MsgType.TEXT
                    val redPacketId = if (msgType == MsgType.RED_PACKET)
                        // optString with a null default returns null when the key is missing.
                        nodeObj.optString("redPacketId", null) else null

                    // Emitted in the scope because this handler runs on OkHttp's thread and cannot
                    // suspend.
                    scope.launch {
                        _messages.emit(P2PMessage(
                            groupId = groupId,
                            sender = nodeObj.getString("sender"),
                            text = nodeObj.getString("text"),
                            timestamp = ts,
                            encrypted = nodeObj.optBoolean("encrypted", false),
                            msgType = msgType,
                            redPacketId = redPacketId
                        ))
                    }
                } else if (soul.contains("/agents/") && soul.endsWith("/presence") &&
                    nodeObj.has("address") && nodeObj.has("role")
                ) {
                    // Agent presence update
                    val address = nodeObj.getString("address")
                    val roleStr = nodeObj.getString("role")
                    // Roles that AgentRole.fromString does not return are dropped, along with the
                    // whole update.
                    val role = AgentRole.fromString(roleStr) ?: return@runCatching
                    // Fallbacks: name is the last 10 characters of the address, reputation is
                    // 1000, and lastSeen is the current time.
                    val name = nodeObj.optString("name", address.takeLast(10))
                    val reputation = nodeObj.optInt("reputation", 1000)
                    val lastSeen = nodeObj.optLong("lastSeen", System.currentTimeMillis())

                    // The agent is passed to AgentProtocol.registerRemoteAgent before it is
                    // published in the presence map.
                    AgentProtocol.registerRemoteAgent(address, name, role, reputation)

                    // Building a new map lets the StateFlow emit, because assigning an equal
                    // instance would not notify collectors.
                    val updated = _agentPresence.value.toMutableMap()
                    updated[address.lowercase()] = AgentPresence(
                        address = address, name = name, role = role,
                        reputation = reputation, lastSeen = lastSeen
                    )
                    _agentPresence.value = updated
                }
            }
        }
    }

    /**
     * Drops "_" metadata at every level and recurses into nested objects. Values of other types,
     * such as arrays or JSONObject.NULL, become their string form. {"a": {"b": 1}, "_": {}}
     * becomes {a: {b: 1}}.
     */
    private fun nodeToMap(node: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        for (key in node.keys()) {
            if (key == "_") continue
            val value = node.get(key)
            map[key] = when (value) {
                is JSONObject -> nodeToMap(value)
                is Int, is Long, is Double, is String, is Boolean -> value
                else -> value.toString()
            }
        }
        return map
    }

    // ── Helpers ──

    private val seenMsgIds = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * Eight hours, or 28,800,000 ms.
     */
    private const val MSG_TTL_MS = 8 * 60 * 60 * 1000L
    private const val SEEN_IDS_MAX = 1000

    /**
     * Pruning starts only once more than 1000 ids are stored, and it removes only entries past the
     * TTL, so the map can stay above 1000 while every entry is recent.
     */
    private fun pruneSeenIds() {
        if (seenMsgIds.size > SEEN_IDS_MAX) {
            val now = System.currentTimeMillis()
            seenMsgIds.entries.removeIf { now - it.value > MSG_TTL_MS }
        }
    }

    /**
     * Nulling the socket makes pending reconnect timers and the old socket's close callbacks do
     * nothing. Subscriptions are cleared, so a later connect starts with none, while seen ids and
     * agent presence are kept.
     */
    fun disconnect() {
        connected.set(false)
        webSocket?.close(1000, "Normal closure")
        webSocket = null
        account = null
        subscribedGroups.clear()
        soulSubscriptions.clear()
        for (deferred in pendingSoulFetches.values) deferred.cancel()
        pendingSoulFetches.clear()
        _status.value = RelayStatus.DISCONNECTED
        Log.d(TAG, "Disconnected from Gun relay")
    }

    fun isConnected(): Boolean = connected.get()

    /**
     * Eight random bytes, formatted as 16 lowercase hex characters.
     */
    private fun genId(): String {
        val bytes = ByteArray(8)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // ── Data Types ──

    data class P2PMessage(
        val groupId: String,
        val sender: String,
        val text: String,
        val timestamp: Long,
        val encrypted: Boolean = false,
        val msgType: MsgType = MsgType.TEXT,
        val redPacketId: String? = null
    )

    enum class MsgType { TEXT, RED_PACKET }

    data class AgentPresence(
        val address: String,
        val name: String,
        val role: AgentRole,
        val reputation: Int,
        val lastSeen: Long
    )

    /**
     * doConnect sets CONNECTING, onOpen sets CONNECTED, and close, failure or disconnect sets
     * DISCONNECTED.
     */
    enum class RelayStatus { CONNECTING, CONNECTED, DISCONNECTED }
}
