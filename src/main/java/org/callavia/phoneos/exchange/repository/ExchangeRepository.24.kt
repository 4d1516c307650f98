package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {

    /**
     * World Cup: sell a position.
     * /prozuul/exAssetV3/worldcup/sell
     * Body: { "positionId": Long, "userId": Long }
     */
    suspend fun worldCupSell(positionId: Long): Map<String, Any?>? {
        return try {
            val resp = api.worldCupSell(
                "https://exchange.example/prozuul/exAssetV3/worldcup/sell",
                mapOf("positionId" to positionId, "userId" to authManager.getUserId())
            )
            // A non-map response throws ClassCastException here, which the catch turns into null.
            @Suppress("UNCHECKED_CAST")
            val map = resp as Map<String, Any?>
            // Only a boolean "ok" of true returns the map; a missing or non-boolean "ok" gives
            // null, the same as an error.
            if (map["ok"] as? Boolean == true) map else null
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "worldCupSell error: ${e.message}")
            null
        }
    }

    private fun jsonResultOk(resp: Map<String, Any?>): Boolean {
        val c = (resp["code"] as? Number)?.toInt()
        // Codes 0, 200 and 1 all count as success; a missing or non-numeric code counts as
        // failure.
        return c == 0 || c == 200 || c == 1
    }

    /**
     * Numbers are taken as epoch milliseconds as-is; blank, unparseable or other types give 0.
     */
    private fun parseEpochMs(v: Any?): Long {
        return when (v) {
            is Number -> v.toLong()
            is String -> {
                if (v.isBlank()) 0L else try {
                    // Normalises an ISO-style "T" separator to a space and keeps the first 19
                    // characters, the exact length of the pattern below, so fractional seconds and
                    // zone suffixes are dropped before parsing.
                    val norm = v.replace('T', ' ').take(19)
                    // A new formatter is built on each call because SimpleDateFormat is not
                    // thread-safe.
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    // Strings without a zone are read as GMT+8; changing this shifts every parsed
                    // time by the offset difference.
                    sdf.timeZone = java.util.TimeZone.getTimeZone("GMT+8")
                    sdf.parse(norm)?.time ?: 0L
                } catch (_: Exception) { 0L }
            }
            else -> 0L
        }
    }

    /** /prozuul/exAssetV3/worldcup/champion/board */
    suspend fun getChampionPool(): Map<String, Any?>? {
        return try {
            val resp = api.getWorldCupChampionPool(
                "https://exchange.example/prozuul/exAssetV3/worldcup/champion/board"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            if (!jsonResultOk(m)) {
                android.util.Log.w("ExchangeRepo", "getChampionPool not ok: ${m["message"]}")
                null
            } else {
                m["data"] as? Map<String, Any?>
            }
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getChampionPool error: ${e.message}")
            null
        }
    }

    suspend fun betChampion(teamId: Long, amount: Double): Map<String, Any?> {
        return try {
            val resp = api.worldCupChampionBet(
                "https://exchange.example/prozuul/exAssetV3/worldcup/champion/bet",
                mapOf("teamId" to teamId, "amount" to amount)
            )
            // Never returns null; failures, including exceptions, come back as "ok" false with a
            // message.
            mapOf(
                "ok" to jsonResultOk(resp),
                "message" to (resp["message"]?.toString() ?: ""),
                "data" to resp["data"]
            )
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "betChampion error: ${e.message}")
            mapOf<String, Any?>("ok" to false, "message" to (e.message ?: ""), "data" to null)
        }
    }

    /** /prozuul/exAssetV3/worldcup/champion/positions */
    suspend fun getChampionPositions(): List<Map<String, Any?>> {
        return try {
            val resp = api.getWorldCupChampionPositions(
                "https://exchange.example/prozuul/exAssetV3/worldcup/champion/positions"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            // A failed call and an empty list look the same to the caller.
            if (!jsonResultOk(m)) emptyList()
            else (m["data"] as? List<Map<String, Any?>>) ?: emptyList()
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getChampionPositions error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Loads the World Cup positions, read from "data" or else "positions" of the response.
     */
    suspend fun getWorldCupPositions(): List<org.callavia.phoneos.exchange.model.WorldCupPosition> {
        return try {
            val resp = api.getWorldCupPositions(
                "https://exchange.example/prozuul/exAssetV3/worldcup/positions"
            )
            @Suppress("UNCHECKED_CAST")
            val m = resp as Map<String, Any?>
            // Accepts either a success code or a boolean "ok" true, so both response styles pass.
            if (!(jsonResultOk(m) || m["ok"] == true)) return emptyList()
            // "positions" is read only when "data" is absent or not a list.
            val arr = (m["data"] as? List<Map<String, Any?>>)
                ?: (m["positions"] as? List<Map<String, Any?>>)
                ?: emptyList()
            arr.map { p ->
                val teamA = p["teamA"] as? Map<String, Any?> ?: emptyMap()
                val teamB = p["teamB"] as? Map<String, Any?> ?: emptyMap()
                // Missing fields get defaults: side "YES", both prices 0.5, status "open", numbers
                // 0. A closedAt that is absent, unparseable or 0 becomes null.
                org.callavia.phoneos.exchange.model.WorldCupPosition(
                    id = (p["id"] as? Number)?.toLong() ?: 0L,
                    marketId = (p["marketId"] as? Number)?.toLong() ?: 0L,
                    matchId = (p["matchId"] as? Number)?.toLong() ?: 0L,
                    stage = p["stage"]?.toString() ?: "",
                    outcomeCode = p["outcomeCode"]?.toString() ?: "",
                    outcomeLabel = p["outcomeLabel"]?.toString() ?: "",
                    teamA = org.callavia.phoneos.exchange.model.WorldCupTeam(
                        name = teamA["name"]?.toString() ?: "",
                        flag = teamA["flag"]?.toString() ?: ""
                    ),
                    teamB = org.callavia.phoneos.exchange.model.WorldCupTeam(
                        name = teamB["name"]?.toString() ?: "",
                        flag = teamB["flag"]?.toString() ?: ""
                    ),
                    side = p["side"]?.toString() ?: "YES",
                    stake = (p["stake"] as? Number)?.toDouble() ?: 0.0,
                    avgBuyPrice = (p["avgBuyPrice"] as? Number)?.toDouble() ?: 0.5,
                    currentPrice = (p["currentPrice"] as? Number)?.toDouble() ?: 0.5,
                    currentValue = (p["currentValue"] as? Number)?.toDouble() ?: 0.0,
                    unrealizedPnl = (p["unrealizedPnl"] as? Number)?.toDouble() ?: 0.0,
                    status = p["status"]?.toString() ?: "open",
                    result = p["result"]?.toString(),
                    pnl = (p["pnl"] as? Number)?.toDouble() ?: 0.0,
                    createdAt = parseEpochMs(p["createdAt"]),
                    closedAt = p["closedAt"]?.let { parseEpochMs(it) }?.takeIf { it > 0L }
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRepo", "getWorldCupPositions error: ${e.message}")
            emptyList()
        }
    }

}
