/*
 * Keeps one spot and one futures WebSocket open through the injected OkHttp client, remembers
 * their subscriptions, and turns incoming JSON into SharedFlows of order books, tickers, trades
 * and klines. Callers connect and then subscribe. A spot subscription made while disconnected
 * starts a connect instead of sending, and stored subscriptions can be replayed with
 * resubscribeAll. Text given to handleMessage goes through a single-lane dispatcher, and the parse
 * methods emit into flows that replay their latest value. Heartbeats, reconnect backoff and the
 * background pause all run on a main-looper Handler, while every socket send holds sendLock.
 */
package org.callavia.phoneos.exchange.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.exchange.model.MarketTicker
import org.callavia.phoneos.exchange.model.OrderBookData
import org.callavia.phoneos.exchange.model.OrderBookLevel
import org.callavia.phoneos.exchange.model.RecentTrade
import org.callavia.phoneos.exchange.model.WsSubscription

@Singleton
class WebSocketManager @Inject constructor(
    @WebSocketOkHttp private val client: OkHttpClient
) {
    companion object {
        private const val TAG = "WebSocketManager"
        private const val WS_SPOT_URL = "wss://ws.primary.example/newserver"
        private const val WS_FUTURES_URL = "wss://ws.primary.example/futures"
        private const val HEARTBEAT_INTERVAL = 30_000L  // 30 seconds
        /**
         * Caps the attempts scheduleReconnect and scheduleFuturesReconnect will post for each
         * market.
         */
        private const val MAX_RECONNECT = 10
        /**
         * Base step of a linear backoff: attempt n waits n times this value.
         */
        private const val RECONNECT_DELAY = 5_000L
        private const val WS_SPOT_URL_FALLBACK = "wss://ws.fallback.example/newserver"
        private const val WS_FUTURES_URL_FALLBACK = "wss://ws.fallback.example/futures"
        private const val BACKGROUND_GRACE_MS = 60_000L  // Disconnect WS after 60s in background
    }

    /**
     * Runs the message-handling coroutines and is never cancelled here, so it lives as long as the
     * singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most one coroutine runs on this view at a time, while its threads still come from the IO
     * pool.
     */
    private val messageDispatcher = Dispatchers.IO.limitedParallelism(1)
    internal val gson = Gson()

    internal var webSocket: WebSocket? = null
    internal var futuresWebSocket: WebSocket? = null
    /**
     * Cleared on background pause, disconnect, forceReconnect and any failed send. While it is
     * true, connect() returns at once.
     */
    @Volatile internal var isConnected = false
    @Volatile internal var isFuturesConnected = false
    /**
     * scheduleReconnect only ever increments these counters. Once a counter reaches MAX_RECONNECT,
     * no more attempts are posted until it is set back from outside.
     */
    internal var reconnectCount = 0
    internal var futuresReconnectCount = 0
    private var heartbeatRunnable: Runnable? = null
    private var futuresHeartbeatRunnable: Runnable? = null
    /**
     * Kept as fixed instances so disconnect can cancel a pending reconnect with removeCallbacks.
     */
    private val reconnectRunnable = Runnable { connect() }
    private val futuresReconnectRunnable = Runnable { connectFutures() }

    // SupervisorJob ensures if one market handler fails, all streams don't die

    private val activeSubscriptions = ConcurrentHashMap<String, WsSubscription>()
    /**
     * Futures keys carry a futures: prefix. Both maps survive a background pause, so ON_START can
     * tell which sockets to reopen.
     */
    internal val futuresSubscriptions = ConcurrentHashMap<String, WsSubscription>()

    /**
     * With replay = 1, a new collector gets the latest book at once. With DROP_OLDEST, emit never
     * suspends, so a slow collector loses old snapshots instead of holding up the message lane.
     */
    private val _orderBook = MutableSharedFlow<OrderBookData>(
        replay = 1, extraBufferCapacity = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val orderBook: SharedFlow<OrderBookData> = _orderBook.asSharedFlow()

    private val _marketTicker = MutableSharedFlow<MarketTicker>(
        replay = 1, extraBufferCapacity = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val marketTicker: SharedFlow<MarketTicker> = _marketTicker.asSharedFlow()

    private val _allMarketTickers = MutableSharedFlow<List<MarketTicker>>(
        replay = 1, extraBufferCapacity = 5, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val allMarketTickers: SharedFlow<List<MarketTicker>> = _allMarketTickers.asSharedFlow()

    private val _recentTrades = MutableSharedFlow<List<RecentTrade>>(
        replay = 1, extraBufferCapacity = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val recentTrades: SharedFlow<List<RecentTrade>> = _recentTrades.asSharedFlow()

    private val _klineData = MutableSharedFlow<List<KlineData>>(
        replay = 1, extraBufferCapacity = 5, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val klineData: SharedFlow<List<KlineData>> = _klineData.asSharedFlow()

    /** Lifecycle: pause WS after 60s in background, reconnect on foreground */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only the pause runnable sets this. ON_START reconnects only when it is set, so returning
     * within the grace period keeps the existing sockets.
     */
    @Volatile private var wasPausedForBackground = false
    /**
     * Closes both sockets but leaves both subscription maps intact. If neither socket is marked
     * connected it does nothing, and wasPausedForBackground stays false.
     */
    private val backgroundPauseRunnable = Runnable {
        if (isConnected || isFuturesConnected) {
            Log.d(TAG, "App > 60s in background, pausing WS (keeping ${activeSubscriptions.size} spot + ${futuresSubscriptions.size} futures subs)")
            wasPausedForBackground = true
            stopHeartbeat()
            stopFuturesHeartbeat()
            // Close errors are swallowed so the fields below are still cleared.
            try { webSocket?.close(1000, "background pause") } catch (_: Exception) {}
            try { futuresWebSocket?.close(1000, "background pause") } catch (_: Exception) {}
            webSocket = null
            futuresWebSocket = null
            isConnected = false
            isFuturesConnected = false
        }
    }

    init {
        // Posted to the main looper because lifecycle observers must be added on the main thread,
        // while this constructor may run on any thread.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> {
                            // Cancels a pending pause, so an app back within 60 s never loses its
                            // sockets.
                            handler.removeCallbacks(backgroundPauseRunnable)
                            if (wasPausedForBackground) {
                                wasPausedForBackground = false
                                Log.d(TAG, "App resumed from background, reconnecting WS")
                                // Only markets with saved subscriptions reopen. For example, two
                                // spot subscriptions and no futures ones reconnect just the spot
                                // socket.
                                if (activeSubscriptions.isNotEmpty()) {
                                    connect()
                                }
                                if (futuresSubscriptions.isNotEmpty()) {
                                    connectFutures()
                                }
                            }
                        }
                        Lifecycle.Event.ON_STOP -> {
                            // Wait 60s before disconnecting so brief pauses don't kill WS
                            handler.postDelayed(backgroundPauseRunnable, BACKGROUND_GRACE_MS)
                        }
                        else -> {}
                    }
                }
            )
        }
    }

    /** Close and reconnect to get fresh server data */
    fun forceReconnect() {
        Log.d(TAG, "Force reconnecting WebSocket for fresh data...")
        try {
            stopHeartbeat()
            webSocket?.close(1000, "refresh")
        } catch (_: Exception) {}
        // Cleared before connect(), which would otherwise return at once while the flag was still
        // true.
        isConnected = false
        webSocket = null
        connect()
    }

    // Which URL to use: false = primary, true = fallback
    internal var useFallbackUrl = false

    fun connect() {
        if (isConnected) return
        // The URL follows useFallbackUrl on each call, so flipping the flag takes effect on the
        // next connect.
        val url = if (useFallbackUrl) WS_SPOT_URL_FALLBACK else WS_SPOT_URL
        val request = Request.Builder().url(url).build()
        // A socket still opening is dropped, so repeated calls before the open leave one stream.
        webSocket?.cancel()
        webSocket = client.newWebSocket(request, connectListener(url, this@WebSocketManager))
    }

    fun connectFutures() {
        if (isFuturesConnected) return
        // Uses the same useFallbackUrl flag as spot, so both markets switch hosts together.
        val url = if (useFallbackUrl) WS_FUTURES_URL_FALLBACK else WS_FUTURES_URL
        val request = Request.Builder().url(url).build()
        futuresWebSocket = client.newWebSocket(request, connectFuturesListener(url, this@WebSocketManager))
    }

    /**
     * Full teardown. Unlike the background pause, it also cancels pending reconnects and empties
     * both subscription maps, leaving nothing to restore later.
     */
    fun disconnect() {
        stopHeartbeat()
        stopFuturesHeartbeat()
        handler.removeCallbacks(reconnectRunnable)
        handler.removeCallbacks(futuresReconnectRunnable)
        webSocket?.close(1000, "User disconnect")
        futuresWebSocket?.close(1000, "User disconnect")
        webSocket = null
        futuresWebSocket = null
        isConnected = false
        isFuturesConnected = false
        activeSubscriptions.clear()
        futuresSubscriptions.clear()
    }

    /**
     * The subscription is stored before sending, so it survives a failed send and can be replayed
     * by resubscribeAll. For example, ("getOrderBook", "BTCUSDT", "1min") gives the key
     * getOrderBook:BTCUSDT:1min, and a null symbol and unit give getOrderBook:all:.
     */
    fun subscribe(channel: String, symbol: String? = null, unit: String? = null) {
        val sub = WsSubscription("sub", channel, symbol, unit)
        // Unique key per channel-symbol-unit combo so several units can coexist
        val key = "$channel:${symbol ?: "all"}:${unit ?: ""}"
        activeSubscriptions[key] = sub
        sendSubscription(sub)
    }

    fun unsubscribe(channel: String, symbol: String? = null) {
        // The trailing colon matches every unit for the pair. The prefix getOrderBook:BTCUSDT:
        // removes getOrderBook:BTCUSDT: and getOrderBook:BTCUSDT:1min, but not
        // getOrderBook:BTCUSDT2:.
        val prefix = "$channel:${symbol ?: "all"}:"
        activeSubscriptions.keys.filter { it.startsWith(prefix) }.forEach { activeSubscriptions.remove(it) }
        val unsub = WsSubscription("unsub", channel, symbol)
        val s = gson.toJson(unsub)
        // Sent even when disconnected. send() then only marks the socket down, and no reconnect
        // starts here.
        send(s)
    }

    /**
     * Without oldSymbol, the new symbol's own channels are unsubscribed and then subscribed again.
     * Only the order book, trade list and 24h ticker move; other channels keep their old symbol.
     */
    fun switchSymbol(newSymbol: String, oldSymbol: String? = null) {
        val symToUnsub = oldSymbol ?: newSymbol
        unsubscribe("getOrderBook", symToUnsub)
        unsubscribe("getRealtimeTradeList", symToUnsub)
        unsubscribe("get24HMarket", symToUnsub)
        subscribe("getOrderBook", newSymbol)
        subscribe("getRealtimeTradeList", newSymbol)
        subscribe("get24HMarket", newSymbol)
    }

    private fun sendSubscription(sub: WsSubscription) {
        // When disconnected, a connect is started and nothing is sent. The subscription is already
        // in activeSubscriptions, so resubscribeAll can send it later.
        if (!isConnected) {
            Log.w(TAG, "WebSocket not connected, reconnecting before subscribe...")
            connect()
            return
        }
        val s = gson.toJson(sub)
        send(s)
    }

    /**
     * Shared by spot sends, futures sends and both heartbeats, so only one WebSocket send call
     * runs at a time across the manager.
     */
    internal val sendLock = Any()

    private fun send(message: String) {
        try {
            synchronized(sendLock) {
                // A null socket counts as a failed send. OkHttp's send returns false when the
                // socket is closing or closed, or when its outgoing queue is full.
                val sent = webSocket?.send(message) ?: false
                if (!sent) {
                    Log.w(TAG, "WebSocket send returned false, marking disconnected")
                    isConnected = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Send failed: ${e.message}")
            // Mark as disconnected so next subscribe triggers reconnect
            isConnected = false
        }
    }

    // ── Message Parsing ───────────────────────────────────────────────────

    internal fun handleMessage(text: String) {
        // Each message gets its own coroutine on a single-lane IO dispatcher, so messages are
        // parsed and emitted in arrival order.
        scope.launch(messageDispatcher) { handleMessageBlock(text, this@WebSocketManager) }
    }

    /**
     * Only object payloads are handled. Any other shape emits nothing.
     */
    internal suspend fun parseOrderBook(symbol: String, data: JsonElement) {

        if (data.isJsonObject) {
            val obj = data.asJsonObject
            val buyArray = obj.getAsJsonArray("buy")
            val sellArray = obj.getAsJsonArray("sell")

            // Parse each level — WS may send arrays [price, volume] instead of objects
            val buys = buyArray?.mapNotNull {
                // A malformed level is dropped on its own. An array level with fewer than two
                // entries throws and is skipped the same way.
                try {
                    when {
                        it.isJsonObject -> {
                            val obj = it.asJsonObject
                            // Object levels read missing fields as 0.0 and fall back to vol when
                            // volume is absent.
                            OrderBookLevel(
                                price = obj.get("price")?.asDouble ?: 0.0,
                                volume = (obj.get("volume") ?: obj.get("vol"))?.asDouble ?: 0.0,
                                total = obj.get("total")?.asDouble ?: 0.0
                            )
                        }
                        it.isJsonArray -> {
                            val arr = it.asJsonArray
                            // Array levels are read as [price, volume] and get no total here, so
                            // the cumulative step below fills it.
                            OrderBookLevel(
                                price = arr[0].asDouble,
                                volume = arr[1].asDouble
                            )
                        }
                        else -> null
                    }
                } catch (_: Exception) { null }
            } ?: emptyList()

            // Follows the same per-level rules as the buy side.
            val sells = sellArray?.mapNotNull {
                try {
                    when {
                        it.isJsonObject -> {
                            val obj = it.asJsonObject
                            OrderBookLevel(
                                price = obj.get("price")?.asDouble ?: 0.0,
                                volume = (obj.get("volume") ?: obj.get("vol"))?.asDouble ?: 0.0,
                                total = obj.get("total")?.asDouble ?: 0.0
                            )
                        }
                        it.isJsonArray -> {
                            val arr = it.asJsonArray
                            OrderBookLevel(
                                price = arr[0].asDouble,
                                volume = arr[1].asDouble
                            )
                        }
                        else -> null
                    }
                } catch (_: Exception) { null }
            } ?: emptyList()

            // If total field missing, calculate cumulatively from volume
            val buyWithTotal = if (buys.any { it.total > 0 }) buys else {
                // A running sum from the first level: volumes 1, 2, 3 give totals 1, 3, 6. If any
                // level reports a positive total, the list is kept exactly as sent.
                var running = 0.0
                buys.map { level ->
                    running += level.volume
                    level.copy(total = running)
                }
            }
            val sellWithTotal = if (sells.any { it.total > 0 }) sells else {
                // Sells: cumulative from the last level backwards
                var running = 0.0
                // Summed from the end and then reversed back, so the level order is kept: volumes
                // 1, 2, 3 give totals 6, 5, 3.
                sells.reversed().map { level ->
                    running += level.volume
                    level.copy(total = running)
                }.reversed()
            }

            // Emitted even with both sides empty, which still replaces the replayed book.
            _orderBook.emit(OrderBookData(symbol, buyWithTotal, sellWithTotal))
        }
    }

    internal suspend fun parseMarketTicker(symbol: String, data: JsonObject) {
        // Each field takes the first key present, e.g. lastPrice, then last, then close, then 0.0.
        // If both time and ts are missing, the device clock is used. A present key holding a
        // non-number throws out of this method, since nothing here catches it.
        _marketTicker.emit(MarketTicker(
            symbol = symbol,
            lastPrice = data.get("lastPrice")?.asDouble
                ?: data.get("last")?.asDouble
                ?: data.get("close")?.asDouble ?: 0.0,
            openPrice = data.get("openPrice")?.asDouble
                ?: data.get("open")?.asDouble ?: 0.0,
            high = data.get("high")?.asDouble ?: 0.0,
            low = data.get("low")?.asDouble ?: 0.0,
            baseVol = data.get("vol")?.asDouble
                ?: data.get("baseVol")?.asDouble ?: 0.0,
            quoteVol = data.get("quoteVol")?.asDouble ?: 0.0,
            rose = data.get("rose")?.asDouble ?: 0.0,
            timestamp = data.get("time")?.asLong ?: data.get("ts")?.asLong ?: System.currentTimeMillis()
        ))
    }

    internal suspend fun parseAllMarketTickers(data: JsonElement) {
        if (data.isJsonArray) {
            // Items that are not objects, or that hold numbers that cannot be parsed, are dropped.
            // A missing symbol becomes an empty string, and quoteVol and timestamp are not set
            // here.
            val tickers = data.asJsonArray.mapNotNull { item ->
                try {
                    val obj = item.asJsonObject
                    MarketTicker(
                        symbol = obj.get("symbol")?.asString ?: "",
                        lastPrice = obj.get("lastPrice")?.asDouble
                            ?: obj.get("last")?.asDouble
                            ?: obj.get("close")?.asDouble ?: 0.0,
                        openPrice = obj.get("openPrice")?.asDouble
                            ?: obj.get("open")?.asDouble ?: 0.0,
                        high = obj.get("high")?.asDouble ?: 0.0,
                        low = obj.get("low")?.asDouble ?: 0.0,
                        rose = obj.get("rose")?.asDouble ?: 0.0,
                        baseVol = obj.get("vol")?.asDouble ?: 0.0
                    )
                } catch (_: Exception) { null }
            }
            // Emitted even when the list is empty.
            _allMarketTickers.emit(tickers)
        }
    }

    internal suspend fun parseRecentTrades(data: JsonElement) {
        if (data.isJsonArray) {
            val trades = data.asJsonArray.mapNotNull { item ->
                try {
                    val obj = item.asJsonObject
                    val sideStr = obj.get("side")?.asString ?: ""
                    // A side of "1" or BUY in any case is a buy. Anything else, including a
                    // missing side, counts as a sell.
                    val isBuy = sideStr == "1" || sideStr.equals("BUY", ignoreCase = true)
                    // vol takes precedence over amount, and ts over time. A missing timestamp
                    // becomes 0.
                    RecentTrade(
                        price = obj.get("price")?.asDouble ?: 0.0,
                        amount = obj.get("vol")?.asDouble ?: obj.get("amount")?.asDouble ?: 0.0,
                        timestamp = obj.get("ts")?.asLong ?: obj.get("time")?.asLong ?: 0L,
                        isBuy = isBuy
                    )
                } catch (_: Exception) { null }
            }
            _recentTrades.emit(trades)
        }
    }

    internal suspend fun parseKlineData(data: JsonElement) {
        if (data.isJsonArray) {
            val klines = data.asJsonArray.mapNotNull { item ->
                try {
                    when {
                        item.isJsonObject -> {
                            val obj = item.asJsonObject
                            KlineData(
                                time = obj.get("time")?.asLong ?: 0L,
                                open = obj.get("open")?.asDouble ?: 0.0,
                                high = obj.get("high")?.asDouble ?: 0.0,
                                low = obj.get("low")?.asDouble ?: 0.0,
                                close = obj.get("close")?.asDouble ?: 0.0,
                                volume = obj.get("vol")?.asDouble ?: obj.get("volume")?.asDouble ?: 0.0
                            )
                        }
                        item.isJsonArray -> {
                            val arr = item.asJsonArray
                            // Array candles are read by position as time, open, high, low, close,
                            // volume. Fewer than six entries throws, gets logged, and drops that
                            // candle.
                            KlineData(
                                time = arr[0].asLong,
                                open = arr[1].asDouble,
                                high = arr[2].asDouble,
                                low = arr[3].asDouble,
                                close = arr[4].asDouble,
                                volume = arr[5].asDouble
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Kline parse error: ${e.message}")
                    null
                }
            }
            // Unlike the other lists, an empty result is not emitted, so the last replayed candles
            // stay.
            if (klines.isNotEmpty()) _klineData.emit(klines)
        }
    }

    // ── Futures WebSocket ──────────────────────────────────────────────────

    internal fun sendFutures(message: String) {
        try {
            synchronized(sendLock) {
                // Holds the same sendLock as spot sends, so a futures send never overlaps a spot
                // send or a heartbeat.
                futuresWebSocket?.send(message)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Futures send failed: ${e.message}")
        }
    }

    /**
     * When disconnected, the subscription is only stored. Unlike spot subscribe, no connect is
     * started.
     */
    fun subscribeFutures(channel: String, symbol: String? = null, unit: String? = null) {
        val sub = WsSubscription("sub", channel, symbol, unit)
        val key = "futures:$channel:${symbol ?: "all"}:${unit ?: ""}"
        futuresSubscriptions[key] = sub
        if (isFuturesConnected) {
            val s = gson.toJson(sub)
            sendFutures(s)
        }
    }

    fun switchFuturesSymbol(newSymbol: String, oldSymbol: String? = null) {
        // Without oldSymbol nothing is unsubscribed, and the two new subscriptions are simply
        // added.
        if (oldSymbol != null) {
            val unsubOrderBook = WsSubscription("unsub", "getOrderBook", oldSymbol)
            val unsubTicker = WsSubscription("unsub", "get24HMarket", oldSymbol)
            val s1 = gson.toJson(unsubOrderBook)
            sendFutures(s1)
            val s2 = gson.toJson(unsubTicker)
            sendFutures(s2)
            // Removes every stored futures key for the old symbol, whatever its channel or unit,
            // since futures:getOrderBook:ETHUSDT: contains :ETHUSDT:. Unsub messages go out only
            // for the two channels above.
            futuresSubscriptions.keys.filter { it.contains(":$oldSymbol:") }.forEach { futuresSubscriptions.remove(it) }
        }
        subscribeFutures("getOrderBook", newSymbol)
        subscribeFutures("get24HMarket", newSymbol)
    }

    // ── Heartbeat & Reconnect ─────────────────────────────────────────────

    internal fun startHeartbeat() {
        // Cancels any earlier loop so only one spot heartbeat chain exists.
        stopHeartbeat()
        heartbeatRunnable = object : Runnable {
            override fun run() {
                // The runnable reposts itself every HEARTBEAT_INTERVAL while isConnected holds.
                // Once the flag is false it returns without reposting, and the chain ends.
                if (isConnected) {
                    if (!isHeartbeatPending) {
                        isHeartbeatPending = true
                        synchronized(sendLock) {
                            webSocket?.send("""{"event":"pong"}""")
                        }
                        isHeartbeatPending = false
                    }
                    handler.postDelayed(this, HEARTBEAT_INTERVAL)
                }
            }
        }
        // The first pong goes out one interval after start, not at once.
        handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
    }

    /**
     * A single flag shared by both heartbeat loops, which both run on the main looper.
     */
    @Volatile private var isHeartbeatPending = false

    internal fun stopHeartbeat() {
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        // Clearing the field lets the next startHeartbeat begin a fresh chain.
        heartbeatRunnable = null
    }

    /**
     * Mirrors startHeartbeat for the futures socket, looping while isFuturesConnected holds.
     */
    internal fun startFuturesHeartbeat() {
        stopFuturesHeartbeat()
        futuresHeartbeatRunnable = object : Runnable {
            override fun run() {
                if (isFuturesConnected) {
                    if (!isHeartbeatPending) {
                        isHeartbeatPending = true
                        synchronized(sendLock) {
                            futuresWebSocket?.send("""{"event":"pong"}""")
                        }
                        isHeartbeatPending = false
                    }
                    handler.postDelayed(this, HEARTBEAT_INTERVAL)
                }
            }
        }
        handler.postDelayed(futuresHeartbeatRunnable!!, HEARTBEAT_INTERVAL)
    }

    internal fun stopFuturesHeartbeat() {
        futuresHeartbeatRunnable?.let { handler.removeCallbacks(it) }
        futuresHeartbeatRunnable = null
    }

    internal fun scheduleReconnect() {
        // Once the counter reaches MAX_RECONNECT, no further attempt is posted.
        if (reconnectCount >= MAX_RECONNECT) {
            Log.e(TAG, "Max spot reconnect attempts reached")
            return
        }
        reconnectCount++
        val delay = RECONNECT_DELAY * reconnectCount
        // The delay grows linearly with the count. With RECONNECT_DELAY at 5 000 ms, attempt 1
        // waits 5 s, attempt 3 waits 15 s, and attempt 10 waits 50 s.
        handler.postDelayed(reconnectRunnable, delay)
    }

    internal fun scheduleFuturesReconnect() {
        if (futuresReconnectCount >= MAX_RECONNECT) {
            Log.e(TAG, "Max futures reconnect attempts reached")
            return
        }
        futuresReconnectCount++
        val delay = RECONNECT_DELAY * futuresReconnectCount
        // Follows the same schedule as spot but with its own counter, so the two markets back off
        // independently.
        handler.postDelayed(futuresReconnectRunnable, delay)
    }

    internal fun resubscribeAll() {
        // Replays each stored spot subscription through sendSubscription. While disconnected, each
        // entry starts a connect instead of sending.
        activeSubscriptions.values.forEach { sendSubscription(it) }
    }
}
