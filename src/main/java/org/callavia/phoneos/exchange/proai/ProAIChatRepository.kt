package org.callavia.phoneos.exchange.proai

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.proai.ParsedAiResponse.PlainText

/**
 * Business logic layer on top of [ProAIChatApi]. Features:
 *
 *  - `parseAiContent(content)` — handles embedded video cards, `_type_alias` / `type`
 *    JSON envelopes, and plain text.
 *  - `sendAndPoll(text, model)` — POST + poll every 500 ms, 90 s timeout.
 *  - `loadHistory(limit)` — unwraps the history envelope.
 *  - `confirmTrade(id)` — confirms a pending trade.
 *  - 60-second in-memory cache for `getAgentInfo`.
 */
@Singleton
class ProAIChatRepository @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: ProAIChatApi,
    private val authManager: AuthManager,
) {
    private var cachedAgent: AgentInfo? = null
    private var cachedAgentTs: Long = 0L

    private val gson = Gson()

    // ===================== agent info (60s cache) =====================

    suspend fun getAgentInfo(forceRefresh: Boolean = false): AgentInfo? {
        val now = System.currentTimeMillis()
        // Only a non-null agent is served from cache. The timestamp is taken before the request,
        // so an entry fetched at t is reused until t + 59 999 ms. Failures leave any previous
        // entry in place.
        if (!forceRefresh && cachedAgent != null && now - cachedAgentTs < AGENT_CACHE_MS) {
            return cachedAgent
        }
        return try {
            val resp = api.getAgentInfo()
            if (resp.isSuccess) {
                // If success carries null data, the timestamp still moves, but nothing is served
                // from cache because cachedAgent is null.
                cachedAgent = resp.data
                cachedAgentTs = now
                resp.data
            } else {
                Log.w(TAG, "getAgentInfo code=${resp.code} msg=${resp.message}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "getAgentInfo failed", e)
            null
        }
    }

    // ===================== Airdrop =====================

    /**
     * Aggregates balance + history into a single [AirdropBalanceData].
     * Returns null if backend reports failure OR on network error.
     * History missing/failure is degraded gracefully (empty list).
     */
    suspend fun getAirdropBalance(): AirdropBalanceData? {
        return try {
            val balanceResp = api.getAirdropBalance()
            // History is fetched before balance success is checked. Its own try keeps a history
            // exception from failing the balance result.
            val historyResp = try { api.getAirdropHistory(20) } catch (_: Exception) { null }

            if (!balanceResp.isSuccess) return null
            // A successful balance with no data gives a default object rather than null.
            val base = balanceResp.data ?: AirdropBalanceData()
            val history = historyResp?.takeIf { it.isSuccess }?.data ?: emptyList()
            base.copy(recent = history)
        } catch (e: Exception) {
            Log.e(TAG, "getAirdropBalance failed", e)
            null
        }
    }

    /**
     * Returns invite stats. Null on any failure.
     */
    suspend fun getInviteStats(): InviteStatsData? {
        return try {
            val resp = api.getInviteStats()
            if (resp.isSuccess) resp.data else null
        } catch (e: Exception) {
            Log.e(TAG, "getInviteStats failed", e)
            null
        }
    }

    /**
     * Fetch user's DCA plans. Empty list on failure.
     */
    suspend fun getDcaPlans(): List<DcaPlanData> {
        return try {
            val resp = api.getDcaPlans()
            if (resp.isSuccess) resp.data ?: emptyList() else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "getDcaPlans failed", e)
            emptyList()
        }
    }

    /**
     * Fetch user's price alert list. Empty list on failure.
     */
    suspend fun getAlertsList(): List<PriceAlertData> {
        return try {
            val resp = api.getAlertsList()
            if (resp.isSuccess) resp.data ?: emptyList() else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "getAlertsList failed", e)
            emptyList()
        }
    }

    // ===================== history =====================

    /**
     * Unwraps the history envelope. Empty list on failure.
     */
    suspend fun loadHistory(limit: Int = 20): List<ChatHistoryItem> {
        return try {
            val resp = api.getHistory(limit)
            if (resp.isSuccess) resp.data ?: emptyList() else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "loadHistory failed", e)
            emptyList()
        }
    }

    // ===================== post & poll =====================

    /**
     * Cold Flow: posts the message, then polls every 500 ms and emits the first
     * new non-blank response content; stops after that or on poll timeout (90 s).
     * Cancelling the collector stops polling.
     */
    fun sendAndPoll(text: String, model: String = "qwen"): Flow<String> = flow {
        val sendResp = try {
            api.postMessage(AiMessageReq(text, model))
        } catch (e: Exception) {
            Log.e(TAG, "postMessage failed", e); throw e
        }
        // A non-success send throws to the collector. A send exception is logged and rethrown.
        if (!sendResp.isSuccess) {
            throw RuntimeException("postMessage code=${sendResp.code} msg=${sendResp.message}")
        }
        // A rate-limited send emits a single quota message and completes without polling.
        if (sendResp.data?.status == "rate_limited") {
            val info = sendResp.data!!
            // Quota prefix comes from resources; the backend's upgrade hint is appended as-is.
            val msg = buildString {
                append(appContext.getString(R.string.proai_quota_limit_prefix))
                // The count shows current, then limit, then 0, and the denominator defaults to 10.
                // With current = null and limit = 5 the text reads "5/5)". With both null it reads
                // "0/10)".
                append(info.current ?: info.limit ?: 0)
                append("/")
                append(info.limit ?: 10)
                append(")")
                if (!info.upgradeHint.isNullOrBlank()) append(", ${info.upgradeHint}")
            }
            emit(msg)
            return@flow
        }
        // The requestId is passed to every poll unchanged, even when null.
        var requestId: String? = sendResp.data?.requestId
        var lastReq: String? = null
        var totalWait = 0
        // The budget counts only the 500 ms sleeps, not request time. 90 000 / 500 gives at most
        // 180 polls, so wall-clock time exceeds 90 s when polls are slow. Timeout ends the flow
        // without emitting or throwing.
        while (totalWait < POLL_TIMEOUT_MS) {
            delay(POLL_INTERVAL_MS.toLong())
            totalWait += POLL_INTERVAL_MS
            var toEmit: String? = null
            var isFinal = false
            try {
                val poll = api.pollResponse(AiPollReq(requestId))
                if (poll.isSuccess) {
                    // A successful poll with no data goes to the next iteration, and its 500 ms
                    // has already been added to totalWait.
                    val data = poll.data ?: continue
                    if (data.hasContent) {
                        val content = data.content ?: ""
                        val rid = data.requestId
                        // A response is emitted only when its requestId differs from the last one
                        // emitted. Because lastReq starts as null, content whose requestId is null
                        // never passes this check and polling continues until the timeout.
                        if (content.isNotBlank() && rid != lastReq) {
                            lastReq = rid
                            toEmit = content
                            isFinal = data.isFinal
                        }
                    }
                }
            } catch (e: Exception) {
                // Poll errors are logged and swallowed, so a failing backend still uses up the
                // full timeout instead of failing the flow.
                Log.w(TAG, "poll attempt failed: ${e.message}")
            }
            if (toEmit != null) {
                emit(toEmit)
                // Both branches end the flow after the first emitted content. A
                // non-final reply only delays completion by 2 s, so a collector
                // waiting for completion sees it about 2 s after the text arrives.
                if (isFinal) return@flow
                // Stop after the first emitted response.
                delay(2000)
                return@flow
            }
        }
        Log.w(TAG, "poll timeout after ${totalWait}ms")
    }

    // ===================== confirm trade =====================

    suspend fun confirmTrade(confirmationId: String): ConfirmTradeResp? {
        return try {
            val resp = api.confirmTrade(ConfirmTradeReq(confirmationId))
            if (resp.isSuccess) resp.data else null
        } catch (e: Exception) {
            Log.e(TAG, "confirmTrade failed", e); null
        }
    }

    // ===================== parser =====================

    /**
     * Handles:
     *  - video card cargo embedded as `<!--VCARDS:[...]:VCARDS-->`
     *  - `{ "_type_alias": "trading_confirmation", "intent": {...}, "confirmation_id": "..." }`
     *  - `{ "type": "trading_confirmation", ... }` (`_type_alias` takes precedence)
     *  - `{ "type": "text", "content": "..." }`
     *  - plain text — fallback
     */
    fun parseAiContent(content: String): ParsedAiResponse {
        val trimmed = content.trim()
        // Extract video card cargo from AI text content first — format <!--VCARDS:[...]:VCARDS-->; strip the cargo block.
        // If there is leftover surrounding text, render both text + VideoCard. Otherwise only VideoCard.
        val vcardsMatch = VCARDS_PATTERN.find(trimmed)
        // Video-card cargo is checked before any JSON handling. If the cargo is unparseable or an
        // empty array, parsing continues on the full trimmed text, cargo included.
        if (vcardsMatch != null) {
            try {
                val jsonArr = vcardsMatch.groupValues[1]
                val cards = gson.fromJson(jsonArr, Array<VideoCardData>::class.java)
                if (!cards.isNullOrEmpty()) {
                    // This removes every cargo block, but only the first card of the first block
                    // is returned. Text left around the blocks is attached, or null when blank.
                    val cleanText = VCARDS_PATTERN.replace(trimmed, "").trim()
                        .takeIf { it.isNotBlank() }
                    return ParsedAiResponse.VideoCardResponse(
                        data = cards[0],
                        message = cleanText,
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "VCARDS parse failed: ${e.message}")
            }
        }
        // Only text starting with "{" is parsed as JSON. Arrays and other text come back as the
        // original untrimmed content.
        if (!trimmed.startsWith("{")) return ParsedAiResponse.PlainText(content)
        return try {
            // A non-object or malformed body throws here, as does asString on a non-primitive
            // field. Both land in the catch and produce the generic fallback.
            val obj = JsonParser.parseString(trimmed).asJsonObject
            // `_type_alias` takes precedence over `type`.
            val rawType = obj.get("type")?.asString
            val typeAlias = obj.get("_type_alias")?.asString
            // A JSON object with neither type key is shown raw, not through friendlyFallback.
            val typeField = typeAlias ?: rawType
                ?: return ParsedAiResponse.PlainText(content)
            // order_confirmation is treated as trading_confirmation.
            val type = if (typeField == "order_confirmation") "trading_confirmation" else typeField

            // Common fields (present on confirmation types): snake_case key first, camelCase fallback.
            val confirmationId = obj.get("confirmation_id")?.asString
                ?: obj.get("confirmationId")?.asString ?: ""
            val message = obj.get("message")?.asString ?: ""
            // A missing expiry defaults to 120. A non-numeric value throws and reaches the catch.
            val expiresIn = obj.get("expires_in")?.asInt
                ?: obj.get("expiresIn")?.asInt ?: 120
            val intentEl: JsonElement? = obj.get("intent")
            val dataEl: JsonElement? = obj.get("data")

            // Gson returns null for a missing or JSON-null element, which sends each card to its
            // fallback. Confirmation cards use the generic unrenderable text. Presentation cards
            // show the server message or a card-specific string instead.
            when (type) {
                "trading_confirmation" -> ParsedAiResponse.TradingConfirmation(
                    confirmationId = confirmationId,
                    message = message,
                    expiresIn = expiresIn,
                    intent = gson.fromJson(intentEl, TradingIntent::class.java)
                        ?: return friendlyFallback(
                            content,
                            appContext.getString(R.string.proai_err_parse_trade)
                        ),
                )
                "invite_poster" -> {
                    // Read invite fields from `data` when it is an object, otherwise from the top level.
                    val info = if (dataEl != null && dataEl.isJsonObject) {
                        // Invite fields come from `data` only when it is an object. Otherwise the
                        // whole top-level object is mapped.
                        gson.fromJson(dataEl, InviteInfo::class.java)
                    } else {
                        gson.fromJson(obj, InviteInfo::class.java)
                    } ?: return friendlyFallback(
                        content,
                        appContext.getString(R.string.proai_err_parse_invite_poster)
                    )
                    // If all invite-related fields are empty, do not render an empty card; fall back to text.
                    if (info.inviteCode.isBlank() && info.inviteUrl.isBlank() && info.inviteQrUrl.isBlank()) {
                        Log.w("ProAIChatRepo", "InvitePoster all fields empty, raw=$obj")
                        val fallback = message.ifBlank { appContext.getString(R.string.proai_err_load_invite) }
                        return friendlyFallback(content, fallback)
                    }
                    ParsedAiResponse.InvitePoster(info)
                }
                "futures_confirmation" -> ParsedAiResponse.FuturesConfirmation(
                    confirmationId = confirmationId,
                    message = message,
                    expiresIn = expiresIn,
                    intent = gson.fromJson(intentEl, FuturesIntent::class.java)
                        ?: return friendlyFallback(
                            content,
                            appContext.getString(R.string.proai_err_parse_futures)
                        ),
                )
                "earn_confirmation" -> ParsedAiResponse.EarnConfirmation(
                    confirmationId = confirmationId,
                    message = message,
                    expiresIn = expiresIn,
                    intent = gson.fromJson(intentEl, EarnIntent::class.java)
                        ?: return friendlyFallback(
                            content,
                            appContext.getString(R.string.proai_err_parse_earn)
                        ),
                )
                "wind_confirmation" -> ParsedAiResponse.WindConfirmation(
                    confirmationId = confirmationId,
                    message = message,
                    expiresIn = expiresIn,
                    intent = gson.fromJson(intentEl, WindIntent::class.java)
                        ?: return friendlyFallback(
                            content,
                            appContext.getString(R.string.proai_err_parse_wind)
                        ),
                )
                // ===== presentation cards =====
                // Note: card fields are read from the nested `data` object
                "price_warning_card" -> ParsedAiResponse.PriceWarning(
                    data = gson.fromJson(dataEl, PriceWarningData::class.java)
                        ?: return friendlyFallback(
                            content,
                            appContext.getString(R.string.proai_err_parse_price_alert)
                        ),
                    message = message,
                )
                "order_executed" -> ParsedAiResponse.OrderExecuted(
                    data = gson.fromJson(dataEl, OrderExecutedData::class.java)
                        ?: // data fallback: render plain text message, prevent AI response from disappearing silently
                           return PlainText(message.ifBlank {
                               // Here the server's own message is shown, so a reply with bad
                               // `data` still displays its text.
                               appContext.getString(R.string.proai_order_executed)
                           }),
                    message = message,
                )
                "portfolio_card" -> ParsedAiResponse.PortfolioCard(
                    data = gson.fromJson(dataEl, PortfolioCardData::class.java)
                        ?: return PlainText(message.ifBlank {
                            appContext.getString(R.string.proai_err_load_position)
                        }),
                    message = message.ifBlank { null },
                )
                "market_card" -> ParsedAiResponse.MarketCard(
                    data = gson.fromJson(dataEl, MarketCardData::class.java)
                        ?: return PlainText(message.ifBlank {
                            appContext.getString(R.string.proai_err_load_market)
                        }),
                    message = message.ifBlank { null },
                )
                "video_card" -> {
                    val videoData = gson.fromJson(dataEl, VideoCardData::class.java)
                    if (videoData == null) {
                        PlainText(message.ifBlank {
                            appContext.getString(R.string.proai_err_load_video)
                        })
                    } else if (videoData.url.isBlank()) {
                        // Video URL missing → show a plain-text notice instead of the card
                        PlainText(message.ifBlank {
                            appContext.getString(R.string.proai_err_empty_video_url)
                        })
                    } else {
                        ParsedAiResponse.VideoCardResponse(
                            data = videoData,
                            message = message.ifBlank { null },
                        )
                    }
                }
                // ===== text / error =====
                "text" -> PlainText(obj.get("content")?.asString ?: message)
                "error" -> PlainText(
                    "⚠️ " + (obj.get("error")?.asString
                        ?: message.ifBlank { appContext.getString(R.string.proai_unknown_error) })
                )
                else -> friendlyFallback(
                    content,
                    appContext.getString(R.string.proai_err_unknown_response_type_fmt, type)
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "parseAiContent fallback to plain: ${e.message}")
            friendlyFallback(
                content,
                appContext.getString(R.string.proai_err_parse_exception)
            )
        }
    }

    /**
     * When an AI reply looks like JSON but cannot be rendered, return a generic
     * user-friendly PlainText instead of the raw content.
     * Reason logged to Logcat for tracing.
     */
    private fun friendlyFallback(originalContent: String, reason: String): ParsedAiResponse {
        // The logged content is capped at 200 characters.
        Log.w(TAG, "$reason — content: ${originalContent.take(200)}")
        return ParsedAiResponse.PlainText(
            appContext.getString(R.string.proai_err_message_unrenderable)
        )
    }

    // ===================== auth state helpers (for VM) =====================

    val isAuthenticated: Boolean get() = authManager.isAuthenticated()

    fun userId(): Long = authManager.getUserId()

    companion object {
        private const val TAG = "ProAIChatRepository"
        private const val POLL_TIMEOUT_MS = 90_000
        private const val POLL_INTERVAL_MS = 500
        private const val AGENT_CACHE_MS = 60_000L
        // Regex for spotting video cards inside AI text content; DOT_MATCHES_ALL covers multi-line cases
        private val VCARDS_PATTERN = Regex(
            "<!--VCARDS:(.*?):VCARDS-->",
            RegexOption.DOT_MATCHES_ALL
        )
    }
}
