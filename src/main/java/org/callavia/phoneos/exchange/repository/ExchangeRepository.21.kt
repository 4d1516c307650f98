package org.callavia.phoneos.exchange.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.exchange.model.MarketTicker
import org.callavia.phoneos.exchange.model.RecentTrade
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.WebSocketManager
import org.callavia.phoneos.exchange.ui.prediction.PredictionRoundData
import kotlinx.coroutines.flow.Flow

/**
 * As a singleton, all callers share one wsManager and the same ticker, trade and kline flows.
 */
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager,
    private val wsManager: WebSocketManager
) {
    fun getMarketTicker(): Flow<MarketTicker> = wsManager.marketTicker
    fun getRecentTrades(): Flow<List<RecentTrade>> = wsManager.recentTrades
    fun getKlineData(): Flow<List<KlineData>> = wsManager.klineData
    fun getAllMarketTickers(): Flow<List<MarketTicker>> = wsManager.allMarketTickers

    fun connectWebSocket() = wsManager.connect()
    fun forceReconnectWebSocket() = wsManager.forceReconnect()
    fun connectFuturesWebSocket() = wsManager.connectFutures()
    fun disconnectWebSocket() = wsManager.disconnect()
    fun subscribeSymbol(symbol: String, oldSymbol: String? = null) = wsManager.switchSymbol(symbol, oldSymbol)
    fun subscribeFuturesSymbol(symbol: String, oldSymbol: String? = null) = wsManager.switchFuturesSymbol(symbol, oldSymbol)
    fun subscribeKline(symbol: String, unit: String) = wsManager.subscribe("getKlineData", symbol, unit)
    fun unsubscribeKline(symbol: String) = wsManager.unsubscribe("getKlineData", symbol)
    fun subscribeFuturesKline(symbol: String, unit: String) = wsManager.subscribeFutures("getKlineData", symbol, unit)
    fun subscribeAllMarkets() = wsManager.subscribe("get24HMarketForAll")

    // ===== Quant API =====

    suspend fun getQuantHealth(): Map<String, Any>? {
        // Every failure is logged and becomes null, so null means "unavailable" rather than a
        // specific error.
        return try {
            api.getQuantHealth("https://exchange.example/prozuul/aiChat/quant/health")
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "quantHealth error: ${e.message}")
            null
        }
    }

    suspend fun callQuantTool(toolName: String, arguments: Map<String, Any>): Map<String, Any>? {
        return try {
            val body = mapOf("name" to toolName, "arguments" to arguments)
            api.callQuantTool("https://exchange.example/prozuul/aiChat/quant/api/call", body)
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "quantTool $toolName error: ${e.message}")
            null
        }
    }

    // ===== Prediction API =====

    suspend fun getPredictionRound(symbol: String): PredictionRoundData? {
        return try {
            // A symbol without "/" still works. For example, "ABC" gives base "ABC" and the quote
            // falls back to "SHKD".
            val parts = symbol.split("/")
            val base = parts.getOrElse(0) { "TCO" }
            val quote = parts.getOrElse(1) { "SHKD" }
            val url = "https://exchange.example/prozuul/aiChat/prediction/round/current/$base/$quote"
            // If the response is not a map, the cast throws. The catch below turns that into null,
            // just like a network failure.
            val result = api.getPredictionRound(url) as Map<String, Any?>
            // A round counts as valid when the server sets ok to true or returns a roundId at all.
            // Any field that is missing or not a number falls back to a default, such as 0 for the
            // times and 50/50 for the odds.
            if (result["ok"] == true || result.containsKey("roundId")) {
                PredictionRoundData(
                    roundId = result["roundId"]?.toString() ?: "",
                    symbol = result["symbol"]?.toString() ?: symbol,
                    label = result["label"]?.toString() ?: symbol.substringBefore("/"),
                    startTime = (result["startTime"] as? Number)?.toLong() ?: 0L,
                    endTime = (result["endTime"] as? Number)?.toLong() ?: 0L,
                    intervalMinutes = (result["intervalMinutes"] as? Number)?.toInt() ?: 15,
                    status = result["status"]?.toString() ?: "open",
                    targetPrice = (result["targetPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentPrice = (result["currentPrice"] as? Number)?.toDouble() ?: 0.0,
                    settlePrice = (result["settlePrice"] as? Number)?.toDouble(),
                    totalUp = (result["totalUp"] as? Number)?.toDouble() ?: 0.0,
                    totalDown = (result["totalDown"] as? Number)?.toDouble() ?: 0.0,
                    totalVolume = (result["totalVolume"] as? Number)?.toDouble() ?: 0.0,
                    upOdds = (result["upOdds"] as? Number)?.toInt() ?: 50,
                    downOdds = (result["downOdds"] as? Number)?.toInt() ?: 50,
                    unit = result["unit"]?.toString() ?: "SHKD"
                )
            } else null
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "getPredictionRound error: ${e.message}")
            null
        }
    }

    /**
     * Returns null on any failure or rejection, so callers cannot tell a refused bet from a
     * network error.
     */
    suspend fun placePredictionBet(symbol: String, roundId: String, isUp: Boolean, amount: Double): BetResult? {
        return try {
            val body = mapOf(
                "symbol" to symbol,
                "roundId" to roundId,
                "isUp" to isUp,
                "amount" to amount,
                "userId" to authManager.getUserId()
            )
            val result = api.placePredictionBet(
                "https://exchange.example/prozuul/aiChat/prediction/bet", body
            ) as Map<String, Any?>
            // The bet counts as placed if ok is true or a betId is present. The odds in the result
            // then default to 50/50 when absent.
            if (result["ok"] == true || result.containsKey("betId")) {
                BetResult(
                    betId = result["betId"]?.toString() ?: "",
                    upOdds = (result["upOdds"] as? Number)?.toInt() ?: 50,
                    downOdds = (result["downOdds"] as? Number)?.toInt() ?: 50
                )
            } else null
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "placeBet error: ${e.message}")
            null
        }
    }

}
