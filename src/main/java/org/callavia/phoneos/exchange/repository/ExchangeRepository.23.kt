package org.callavia.phoneos.exchange.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi
) {
    companion object {
        private const val TAG = "ExchangeRepo"
    }

    /**
     * A failed call, a non-ok result, missing data and any parse error all yield an empty list, so
     * callers cannot tell an error from having no positions.
     */
    suspend fun getWorldCup1x2Positions(): List<WorldCup1x2Position> {
        return try {
            val resp = api.getWorldCup1x2Positions("https://exchange.example/prozuul/exAssetV3/worldcup/1x2/positions")
            if (!jsonResultOk(resp)) return emptyList()
            val data = resp["data"] as? List<*> ?: return emptyList()
            // Each element must be a map; any other element throws inside this map call, and the
            // catch below turns the whole result into an empty list rather than skipping that
            // entry.
            data.map { item ->
                val m = item as Map<*, *>
                // Missing or non-numeric numbers fall back to 0, strings to empty and status to
                // "open"; pnl alone stays null when absent.
                WorldCup1x2Position(
                    id = (m["id"] as? Number)?.toLong() ?: 0L,
                    matchId = (m["matchId"] as? Number)?.toLong() ?: 0L,
                    outcomeCode = m["outcomeCode"]?.toString() ?: "",
                    label = m["label"]?.toString() ?: "",
                    stake = (m["stake"] as? Number)?.toDouble() ?: 0.0,
                    avgImpliedPrice = (m["avgImpliedPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentPrice = (m["currentPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentValue = (m["currentValue"] as? Number)?.toDouble() ?: 0.0,
                    unrealizedPnl = (m["unrealizedPnl"] as? Number)?.toDouble() ?: 0.0,
                    status = m["status"]?.toString() ?: "open",
                    pnl = (m["pnl"] as? Number)?.toDouble()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWorldCup1x2Positions error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Outcome fields follow the same defaults: 0 for numbers, empty strings, status "open".
     */
    suspend fun getWorldCupKoOutcomes(matchId: Long): List<WorldCupOutcome> {
        return try {
            val resp = api.getWorldCupKoOutcomes("https://exchange.example/prozuul/exAssetV3/worldcup/ko/match/$matchId/outcomes")
            if (!jsonResultOk(resp)) return emptyList()
            val data = resp["data"] as? List<*> ?: return emptyList()
            data.map { item ->
                val m = item as Map<*, *>
                WorldCupOutcome(
                    outcomeCode = m["outcomeCode"]?.toString() ?: "",
                    label = m["label"]?.toString() ?: "",
                    impliedPrice = (m["impliedPrice"] as? Number)?.toDouble() ?: 0.0,
                    odds = (m["odds"] as? Number)?.toDouble() ?: 0.0,
                    stakeSum = (m["stakeSum"] as? Number)?.toDouble() ?: 0.0,
                    status = m["status"]?.toString() ?: "open"
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWorldCupKoOutcomes error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Never throws; always returns a map with "ok", "message" and "data". On an exception, "ok" is
     * false, "message" holds the exception text or empty, and "data" is null.
     */
    suspend fun worldCupKoBet(matchId: Long, outcomeCode: String, amount: Double): Map<String, Any?> {
        return try {
            val body = mapOf("matchId" to matchId, "outcomeCode" to outcomeCode, "amount" to amount)
            val resp = api.worldCupKoBet("https://exchange.example/prozuul/exAssetV3/worldcup/ko/bet", body)
            mapOf("ok" to jsonResultOk(resp), "message" to (resp["message"]?.toString() ?: ""), "data" to resp["data"])
        } catch (e: Exception) {
            Log.e(TAG, "worldCupKoBet error: ${e.message}")
            mapOf("ok" to false, "message" to (e.message ?: ""), "data" to null)
        }
    }

    /**
     * Knockout positions reuse the 1x2 position model and the same field defaults.
     */
    suspend fun getWorldCupKoPositions(): List<WorldCup1x2Position> {
        return try {
            val resp = api.getWorldCupKoPositions("https://exchange.example/prozuul/exAssetV3/worldcup/ko/positions")
            if (!jsonResultOk(resp)) return emptyList()
            val data = resp["data"] as? List<*> ?: return emptyList()
            data.map { item ->
                val m = item as Map<*, *>
                WorldCup1x2Position(
                    id = (m["id"] as? Number)?.toLong() ?: 0L,
                    matchId = (m["matchId"] as? Number)?.toLong() ?: 0L,
                    outcomeCode = m["outcomeCode"]?.toString() ?: "",
                    label = m["label"]?.toString() ?: "",
                    stake = (m["stake"] as? Number)?.toDouble() ?: 0.0,
                    avgImpliedPrice = (m["avgImpliedPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentPrice = (m["currentPrice"] as? Number)?.toDouble() ?: 0.0,
                    currentValue = (m["currentValue"] as? Number)?.toDouble() ?: 0.0,
                    unrealizedPnl = (m["unrealizedPnl"] as? Number)?.toDouble() ?: 0.0,
                    status = m["status"]?.toString() ?: "open",
                    pnl = (m["pnl"] as? Number)?.toDouble()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWorldCupKoPositions error: ${e.message}")
            emptyList()
        }
    }
}
