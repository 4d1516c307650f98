package org.callavia.phoneos.exchange.network

import android.util.Log
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private const val TAG = "WebSocketManager"

/**
 * Listener of the spot stream opened on [url]. Callbacks of a socket that is no longer the
 * manager's current one (closed by disconnect() or the background pause) are ignored.
 */
internal fun connectListener(url: String, mgr: WebSocketManager): WebSocketListener = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (webSocket !== mgr.webSocket) return
        Log.d(TAG, "Spot WS connected: $url")
        mgr.isConnected = true
        mgr.reconnectCount = 0
        mgr.startHeartbeat()
        mgr.resubscribeAll()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        mgr.handleMessage(text)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (webSocket !== mgr.webSocket) return
        mgr.isConnected = false
        mgr.stopHeartbeat()
        if (code != 1000) mgr.scheduleReconnect()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (webSocket !== mgr.webSocket) return
        Log.w(TAG, "Spot WS failed on $url: ${t.message}")
        mgr.isConnected = false
        mgr.stopHeartbeat()
        // The next attempt goes to the other line.
        mgr.useFallbackUrl = !url.contains("fallback")
        mgr.scheduleReconnect()
    }
}

/** Listener of the futures stream opened on [url]; same rules as [connectListener]. */
internal fun connectFuturesListener(url: String, mgr: WebSocketManager): WebSocketListener = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (webSocket !== mgr.futuresWebSocket) return
        Log.d(TAG, "Futures WS connected: $url")
        mgr.isFuturesConnected = true
        mgr.futuresReconnectCount = 0
        mgr.startFuturesHeartbeat()
        mgr.futuresSubscriptions.values.forEach { mgr.sendFutures(mgr.gson.toJson(it)) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        mgr.handleMessage(text)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (webSocket !== mgr.futuresWebSocket) return
        mgr.isFuturesConnected = false
        mgr.stopFuturesHeartbeat()
        if (code != 1000) mgr.scheduleFuturesReconnect()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (webSocket !== mgr.futuresWebSocket) return
        Log.w(TAG, "Futures WS failed on $url: ${t.message}")
        mgr.isFuturesConnected = false
        mgr.stopFuturesHeartbeat()
        mgr.useFallbackUrl = !url.contains("fallback")
        mgr.scheduleFuturesReconnect()
    }
}

/**
 * One frame `{event, channel, symbol, data}`: market data goes to its parser, a ping is answered
 * with a pong. Frames that do not parse are logged and dropped.
 */
internal suspend fun handleMessageBlock(text: String, mgr: WebSocketManager) {
    try {
        val obj = JsonParser.parseString(text).asJsonObject
        val event = obj.get("event")?.takeIf { !it.isJsonNull }?.asString
        if (event == "ping") {
            synchronized(mgr.sendLock) { mgr.webSocket?.send("""{"event":"pong"}""") }
            return
        }
        val channel = obj.get("channel")?.takeIf { !it.isJsonNull }?.asString ?: return
        val symbol = obj.get("symbol")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val data = obj.get("data")?.takeIf { !it.isJsonNull } ?: return
        when (channel) {
            "getOrderBook" -> mgr.parseOrderBook(symbol, data)
            "get24HMarket" -> if (data.isJsonObject) mgr.parseMarketTicker(symbol, data.asJsonObject)
            "get24HMarketForAll" -> mgr.parseAllMarketTickers(data)
            "getRealtimeTradeList" -> mgr.parseRecentTrades(data)
            "getKlineData" -> mgr.parseKlineData(data)
        }
    } catch (e: Exception) {
        Log.w(TAG, "Bad WS message dropped: ${e.message}")
    }
}
