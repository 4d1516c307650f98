/*
 * Keeps each card's AI status across restarts: statuses are stored by card ID in a private
 * SharedPreferences file and mirrored in a StateFlow for observers. updateStatus drops blank IDs
 * and PENDING and accepts at most one update per card every 30 seconds. It writes locally first,
 * then sends the status to ProAIChatApi on an IO coroutine, where failures are only logged. clear
 * resets a card in the preferences, the flow and the throttle cache, so its next update is
 * accepted at once.
 */
package org.callavia.phoneos.proai.cards

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.proai.ProAIChatApi
import org.callavia.phoneos.exchange.proai.UpdateCardStatusReq
import org.callavia.phoneos.ui.cards.AiCardStatus

/**
 * AiCardStore — AI 卡片状态本地持久化。
 *
 * ═══════════════════════════════════════════════════════════
 *  核心职责
 * ═══════════════════════════════════════════════════════════
 *
 * 1. SharedPreferences 持久化 cardId → AiCardStatus 映射
 * 2. StateFlow 暴露当前状态
 * 3. 桥接管端:本地状态更新后异步调用 ProAIChatApi.updateCardStatus
 *    (失败不阻塞本地 UI,仅打日志)
 * 4. 防重复:同一 cardId 30 秒内最多更新一次
 *
 * ═══════════════════════════════════════════════════════════
 *  设计要点
 * ═══════════════════════════════════════════════════════════
 * - 持久化:SharedPreferences
 * - StateFlow:UI 层 collectAsState 即时响应
 * - 桥接管端:fire-and-forget(协程 IO dispatcher),不阻塞 UI
 */
@Singleton
class AiCardStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val proAIChatApi: ProAIChatApi,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Seeded from preferences during construction, so prefs must be declared above this line
     * because property initializers run top to bottom.
     */
    private val _statusMap = MutableStateFlow<Map<String, AiCardStatus>>(loadFromPrefs())
    val statusMap: StateFlow<Map<String, AiCardStatus>> = _statusMap.asStateFlow()

    // 防重复:cardId → 最近一次更新时间戳
    private val dedupCache = mutableMapOf<String, Long>()

    /**
     * SupervisorJob keeps one failed bridge call from cancelling other calls in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getStatus(cardId: String): AiCardStatus? =
        _statusMap.value[cardId]

    /**
     * 更新本地状态 + 异步桥接管端。
     *
     * @param cardId 卡片唯一 ID
     * @param newStatus 新状态
     * @param confirmedAt 确认时间
     */
    fun updateStatus(cardId: String, newStatus: AiCardStatus, confirmedAt: Long? = null) {
        if (cardId.isBlank()) return
        if (newStatus == AiCardStatus.PENDING) return  // pending 不写 store

        val now = System.currentTimeMillis()
        val lastReport = dedupCache[cardId] ?: 0L
        // The first update for a card compares against 0 and passes. If the last accepted update
        // was at 10_000 and this one is at 35_000, the gap is 25_000 < 30_000, so it is dropped
        // even when the status differs, and the cache keeps 10_000.
        if (now - lastReport < DEDUP_WINDOW_MS) {
            Log.d(TAG, "Dedup: skip update for $cardId (last $now - $lastReport < ${DEDUP_WINDOW_MS}ms)")
            return
        }
        dedupCache[cardId] = now

        // 1. 本地持久化 + StateFlow 更新
        prefs.edit().putString(cardId, newStatus.name).apply()
        // Builds a new map so the StateFlow emits; setting an equal status yields an equal map,
        // and no emission follows.
        _statusMap.value = _statusMap.value + (cardId to newStatus)
        Log.d(TAG, "Local update: $cardId → ${newStatus.name}")

        // 2. 异步桥接管端 (失败不阻塞本地)
        scope.launch {
            try {
                val req = UpdateCardStatusReq(
                    cardId = cardId,
                    status = newStatus.name.lowercase(),
                    confirmedAt = confirmedAt,
                )
                val resp = proAIChatApi.updateCardStatus(req)
                Log.d(TAG, "Bridge update: $cardId → ${newStatus.name} code=${resp.code}")
            } catch (e: Exception) {
                Log.w(TAG, "Bridge update failed for $cardId: ${e.message} (本地仍可用)")
                // 管端没收到也不影响本地状态
            }
        }
    }

    /**
     * 清除一张卡片的本地状态。
     */
    fun clear(cardId: String) {
        prefs.edit().remove(cardId).apply()
        // The status is removed from the flow and the throttle entry is dropped, so a new update
        // is not throttled.
        _statusMap.value = _statusMap.value - cardId
        dedupCache.remove(cardId)
    }

    private fun loadFromPrefs(): Map<String, AiCardStatus> {
        return prefs.all.mapNotNull { (key, value) ->
            if (value is String) {
                // Non-string values and strings that match no enum name are skipped here but stay
                // in the file.
                runCatching { AiCardStatus.valueOf(value) }.getOrNull()?.let { key to it }
            } else null
        }.toMap()
    }

    companion object {
        private const val TAG = "AiCardStore"
        private const val PREFS_NAME = "ai_card_status"
        private const val DEDUP_WINDOW_MS = 30_000L
    }
}
