package org.callavia.phoneos.exchange.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.WorldCupMarket
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.exchange.model.WorldCupTeam
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
) {

    companion object {
        private const val TAG = "ExchangeRepo"
    }

    /**
     * Loads the World Cup matches with their markets and outcomes. [stage], [status] and
     * [phase] are optional query filters; a null filter is left out of the query.
     * Returns an empty list when the response is not ok or the call fails.
     */
    suspend fun getWorldCupMatches(
        stage: String? = null,
        status: String? = null,
        phase: String? = null,
    ): List<WorldCupMatch> {
        return try {
            val params = mutableListOf<String>()
            if (stage != null) params.add("stage=$stage")
            if (status != null) params.add("status=$status")
            if (phase != null) params.add("phase=$phase")
            // Filters are joined with "&" after a single "?", in stage, status, phase order. For
            // example, stage "group" and phase "live" give "?stage=group&phase=live". With no
            // filters there is no query string.
            val url = "https://api.example/prozuul/exAssetV3/worldcup/matches${if (params.isEmpty()) "" else "?${params.joinToString("&")}"}"
            val resp = api.getWorldCupMatches(url)
            // Either success signal is enough. The list is dropped only when jsonResultOk fails
            // and "ok" is not true.
            if (!jsonResultOk(resp) && resp["ok"] != true) return emptyList()
            // Matches are read from "data", then from "matches", and otherwise the list is empty.
            val data = (resp["data"] as? List<*>)
                ?: (resp["matches"] as? List<*>)
                ?: emptyList<Any>()
            // An item that is not a map throws here. The catch below then turns the whole result
            // into an empty list.
            data.map { item ->
                val m = item as Map<*, *>
                val markets = (m["markets"] as? List<*>) ?: emptyList<Any>()
                val marketList = markets.map { mk ->
                    val mm = mk as Map<*, *>
                    // Missing prices default to 0.5 each, stakes and volume to 0, and status to
                    // "open". A missing result stays null.
                    WorldCupMarket(
                        id = (mm["id"] as? Number)?.toLong() ?: 0L,
                        outcomeCode = mm["outcomeCode"]?.toString() ?: "",
                        outcomeLabel = mm["outcomeLabel"]?.toString() ?: "",
                        priceYes = (mm["priceYes"] as? Number)?.toDouble() ?: 0.5,
                        priceNo = (mm["priceNo"] as? Number)?.toDouble() ?: 0.5,
                        yesStake = (mm["yesStake"] as? Number)?.toDouble() ?: 0.0,
                        noStake = (mm["noStake"] as? Number)?.toDouble() ?: 0.0,
                        totalVolume = (mm["totalVolume"] as? Number)?.toDouble() ?: 0.0,
                        status = mm["status"]?.toString() ?: "open",
                        result = mm["result"]?.toString(),
                    )
                }
                val outcomes = (m["outcomes"] as? List<*>) ?: emptyList<Any>()
                val outcomeList = outcomes.map { o ->
                    val oo = o as Map<*, *>
                    WorldCupOutcome(
                        outcomeCode = oo["outcomeCode"]?.toString() ?: "",
                        label = oo["label"]?.toString() ?: "",
                        impliedPrice = (oo["impliedPrice"] as? Number)?.toDouble() ?: 0.0,
                        odds = (oo["odds"] as? Number)?.toDouble() ?: 0.0,
                        stakeSum = (oo["stakeSum"] as? Number)?.toDouble() ?: 0.0,
                        status = oo["status"]?.toString() ?: "open",
                    )
                }
                // A missing team object yields a team with empty code, name and flag.
                val tA = (m["teamA"] as? Map<*, *>) ?: emptyMap<String, Any?>()
                val tB = (m["teamB"] as? Map<*, *>) ?: emptyMap<String, Any?>()
                // Phase falls back to the "status" field, then to "scheduled". isDraw holds for a
                // numeric 1 or a boolean true.
                WorldCupMatch(
                    id = (m["id"] as? Number)?.toLong() ?: 0L,
                    stage = m["stage"]?.toString() ?: "",
                    matchNo = (m["matchNo"] as? Number)?.toInt() ?: 0,
                    kickoffAt = parseEpochMs(m["kickoffAt"]),
                    venue = m["venue"]?.toString() ?: "",
                    phase = (m["phase"] ?: m["status"])?.toString() ?: "scheduled",
                    scoreA = (m["scoreA"] as? Number)?.toInt() ?: 0,
                    scoreB = (m["scoreB"] as? Number)?.toInt() ?: 0,
                    isDraw = ((m["isDraw"] as? Number)?.toInt() == 1) || (m["isDraw"] == true),
                    teamA = WorldCupTeam(
                        code = tA["code"]?.toString() ?: "",
                        name = tA["name"]?.toString() ?: "",
                        flag = tA["flag"]?.toString() ?: "",
                    ),
                    teamB = WorldCupTeam(
                        code = tB["code"]?.toString() ?: "",
                        name = tB["name"]?.toString() ?: "",
                        flag = tB["flag"]?.toString() ?: "",
                    ),
                    markets = marketList,
                    outcomes = outcomeList,
                )
            }
        } catch (e: Exception) {
            // Network and parsing failures are both logged and reported as no matches.
            Log.e(TAG, "getWorldCupMatches error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Buys [amount] on the given [side] of a World Cup market. Returns the response map,
     * or null when the response is not ok or the call fails.
     */
    suspend fun worldCupBuy(marketId: Long, side: String, amount: Double): Map<String, Any>? {
        return try {
            val req = mapOf("marketId" to marketId, "side" to side, "amount" to amount)
            val resp = api.worldCupBuy("https://api.example/prozuul/exAssetV3/worldcup/buy", req)
            // The same two success signals as the match fetch apply. On success, the raw response
            // map is returned.
            if (jsonResultOk(resp) || resp["ok"] == true) resp else {
                Log.w(TAG, "worldCupBuy not ok: ${resp["message"]}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "worldCupBuy error: ${e.message}")
            null
        }
    }

    /**
     * Places a 1x2 bet on a match outcome. Always returns a map with "ok", "message" and "data".
     */
    suspend fun worldCup1x2Bet(
        matchId: Long,
        outcomeCode: String,
        amount: Double,
    ): Map<String, Any?> {
        return try {
            val req = mapOf("matchId" to matchId, "outcomeCode" to outcomeCode, "amount" to amount)
            val resp = api.worldCup1x2Bet("https://api.example/prozuul/exAssetV3/worldcup/1x2/bet", req)
            // Here "ok" comes from jsonResultOk alone, so an "ok" field of true is not consulted.
            // A missing message becomes an empty string.
            mapOf("ok" to jsonResultOk(resp), "message" to (resp["message"]?.toString() ?: ""), "data" to resp["data"])
        } catch (e: Exception) {
            Log.e(TAG, "worldCup1x2Bet error: ${e.message}")
            // The failure map has the same three keys as the success map, so callers can read them
            // without null checks on the map.
            mapOf("ok" to false, "message" to (e.message ?: ""), "data" to null)
        }
    }

}
