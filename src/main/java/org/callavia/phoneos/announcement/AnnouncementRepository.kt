/*
 * Downloads the announcement JSON, skips expired entries, sorts the rest newest first and keeps
 * the result in memory for 60 seconds. list is the entry point: it runs on the IO dispatcher and
 * serves the cache while fresh. On any fetch failure it returns the previous list, or an empty one
 * if there is none.
 */
package org.callavia.phoneos.announcement

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 公告拉取仓库（单例，内存 TTL 缓存 60s）。
 * 拉取失败时返回上次缓存或空列表，不上抛。
 */
@Singleton
class AnnouncementRepository @Inject constructor(
    private val httpClient: OkHttpClient,
) {
    /**
     * Volatile makes writes from one IO thread visible to the next caller; concurrent calls may
     * both fetch, and the last to finish sets the cache.
     */
    @Volatile private var cache: List<SystemAnnouncement>? = null
    @Volatile private var cachedAtMs: Long = 0L

    /** 全量（publishAt 降序）；默认走内存缓存，force=true 时强制重新拉取 */
    suspend fun list(force: Boolean = false): List<SystemAnnouncement> = withContext(Dispatchers.IO) {
        val cached = cache
        // Example: cached at t=0, a call at 59,999 ms gets the cache and one at 60,000 ms
        // refetches; force skips this check.
        if (!force && cached != null && System.currentTimeMillis() - cachedAtMs < TTL_MS) return@withContext cached
        // runCatching swallows network, HTTP-status and JSON errors, and a failure leaves cache
        // and timestamp unchanged so the next call retries.
        runCatching { fetch() }.getOrNull()?.also {
            cache = it
            cachedAtMs = System.currentTimeMillis()
        } ?: (cache ?: emptyList())
    }

    private fun fetch(): List<SystemAnnouncement> {
        val req = Request.Builder().url("https://cdn.example/apk/phone-announcement.json").get().build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val json = JSONObject(resp.body?.string().orEmpty())
            val arr = json.optJSONArray("announcements") ?: error("announcements array missing")
            val now = System.currentTimeMillis()
            val out = mutableListOf<SystemAnnouncement>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A missing or null expireAt means the item never expires; a missing id or
                // publishAt becomes 0 through optLong.
                val expireAt = if (o.has("expireAt") && !o.isNull("expireAt")) o.optLong("expireAt") else null
                if (expireAt != null && expireAt < now) continue // 跳过已过期的公告
                out += SystemAnnouncement(
                    id = o.optLong("id"),
                    title = o.optString("title"),
                    content = o.optString("content"),
                    imageUrl = o.optString("imageUrl").takeIf { it.isNotBlank() },
                    ctaUrl = o.optString("ctaUrl").takeIf { it.isNotBlank() },
                    level = o.optInt("level", 0),
                    publishAt = o.optLong("publishAt"),
                    expireAt = expireAt,
                )
            }
            // sortedByDescending is stable, so items with equal publishAt keep their JSON order.
            return out.sortedByDescending { it.publishAt }
        }
    }

    companion object {
        private const val TTL_MS = 60_000L
    }
}
