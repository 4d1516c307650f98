/*
 * Turns text into spoken audio and plays it, one clip at a time. speak cleans and shortens the
 * text, then checks an in-memory cache. On a miss it posts the text to the voice service's /tts
 * endpoint and caches the returned bytes. Both paths end in playBytes, which writes the bytes to a
 * temp file in the app cache dir and plays it with MediaPlayer, while playUrl streams a remote URL
 * instead. playBytes and playUrl call stop first, so only the newest clip is held in
 * currentPlayer; these methods share the instance lock, while the cache uses its own lock.
 */
package org.callavia.phoneos.exchange.proai

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.callavia.phoneos.exchange.network.ProAIVoiceOkHttp
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * TTS 播放器 — 单例
 *
 *  · speak(text)  → POST /tts → MediaPlayer 立即播
 *  · playUrl(url) → 直接播放给定音频 URL
 *  · stop()       → 关当前；新一条来时自动 stop 旧的（不重叠）
 *
 * 缓存：LRU 20 条，key=清洗后的文本。
 */
@Singleton
class TtsPlayer @Inject constructor(
    @ApplicationContext private val context: Context,
    @ProAIVoiceOkHttp private val httpClient: OkHttpClient
) {
    /**
     * Set only after prepareAsync returns without throwing. Completion and error callbacks clear
     * it only if it still points at their own player, so a late callback from a replaced clip
     * cannot null out the newer one.
     */
    @Volatile private var currentPlayer: MediaPlayer? = null
    /**
     * Temp file behind the current byte-based clip; stop deletes it and resets it to null.
     */
    @Volatile private var currentTmp: File? = null
    /**
     * True from the moment a prepared player starts until completion, error or stop, so it stays
     * false while a clip is still preparing.
     */
    @Volatile var isSpeaking: Boolean = false
        private set

    // 用 access-order LinkedHashMap 做简单 LRU，上限 20 条
    private val cache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        // Because access order is true, each read in speak moves that entry to the newest end, so
        // a 21st distinct text evicts the least recently spoken one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean = size > CACHE_LIMIT
    }

    /** 合成 + 播放一段文案。已自动 stop 上一段再播新的。 */
    suspend fun speak(text: String): Boolean = withContext(Dispatchers.IO) {
        // The cleaned text is the cache key, so "**Hi**  there" and "Hi there" share one entry.
        val clipped = clip(text)
        if (clipped.isBlank()) return@withContext false

        // A hit skips the network and returns true once playback is queued; later player errors
        // are only logged.
        val cached = synchronized(cache) { cache[clipped] }
        if (cached != null) {
            playBytes(cached)
            return@withContext true
        }

        try {
            val req = TtsRequest(clipped)
            val body = gson.toJson(req).toRequestBody("application/json".toMediaType())
            val httpReq = Request.Builder()
                .url("$VOICE_BASE/tts")
                .post(body)
                .build()
            // execute blocks the calling thread, which is why the whole method runs on
            // Dispatchers.IO; use closes the response on every return path.
            httpClient.newCall(httpReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "TTS HTTP ${resp.code}")
                    return@withContext false
                }
                val bytes = resp.body?.bytes() ?: return@withContext false
                // Bodies under 100 bytes are rejected and never cached.
                if (bytes.size < 100) {
                    Log.w(TAG, "TTS body too small: ${bytes.size}")
                    return@withContext false
                }
                // Caching happens before playback, so repeating the same text is served locally
                // even if this playback fails.
                synchronized(cache) { cache[clipped] = bytes }
                playBytes(bytes)
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "TTS speak failed", e)
            false
        }
    }

    /** 直接播放给定的音频 URL（防重复：先 stop 当前）。 */
    @Synchronized
    fun playUrl(url: String) {
        if (url.isBlank()) return
        stop()
        // Preparation runs in the background; start happens in the prepared listener, not here.
        val mp = MediaPlayer()
        try {
            mp.setDataSource(url)
            mp.setOnPreparedListener {
                it.start()
                isSpeaking = true
            }
            mp.setOnCompletionListener {
                isSpeaking = false
                try { it.release() } catch (_: Exception) {}
                if (currentPlayer === it) currentPlayer = null
            }
            mp.setOnErrorListener { player, what, extra ->
                Log.e(TAG, "playUrl error what=$what extra=$extra url=$url")
                isSpeaking = false
                try { player.release() } catch (_: Exception) {}
                if (currentPlayer === player) currentPlayer = null
                true
            }
            mp.prepareAsync()
            currentPlayer = mp
        } catch (e: Exception) {
            Log.e(TAG, "playUrl failed", e)
            try { mp.release() } catch (_: Exception) {}
            isSpeaking = false
        }
    }

    /** 停止并释放当前播放 */
    @Synchronized
    fun stop() {
        try {
            currentPlayer?.let {
                // A player that is still preparing is not playing, so it is released directly
                // without stop.
                if (it.isPlaying) it.stop()
                it.release()
            }
        } catch (_: Exception) {}
        currentPlayer = null
        try { currentTmp?.delete() } catch (_: Exception) {}
        currentTmp = null
        isSpeaking = false
    }

    @Synchronized
    private fun playBytes(bytes: ByteArray) {
        stop()
        // The millisecond timestamp gives each clip its own file, which is deleted on completion,
        // error, stop or a setup failure.
        val tmp = File(context.cacheDir, "proai_tts_${System.currentTimeMillis()}.mp3")
        val mp = MediaPlayer()
        try {
            tmp.writeBytes(bytes)
            mp.setDataSource(tmp.absolutePath)
            mp.setOnPreparedListener {
                it.start()
                isSpeaking = true
            }
            mp.setOnCompletionListener {
                isSpeaking = false
                try { it.release() } catch (_: Exception) {}
                if (currentPlayer === it) currentPlayer = null
                try { tmp.delete() } catch (_: Exception) {}
            }
            mp.setOnErrorListener { player, what, extra ->
                Log.e(TAG, "MediaPlayer error what=$what extra=$extra")
                isSpeaking = false
                try { player.release() } catch (_: Exception) {}
                if (currentPlayer === player) currentPlayer = null
                try { tmp.delete() } catch (_: Exception) {}
                true
            }
            mp.prepareAsync()
            currentPlayer = mp
            currentTmp = tmp
        } catch (e: Exception) {
            Log.e(TAG, "playBytes failed", e)
            try { mp.release() } catch (_: Exception) {}
            try { tmp.delete() } catch (_: Exception) {}
            isSpeaking = false
        }
    }

    /** 清洗 text 适合口播：去 markdown 符号 / 空白折叠 / 限长 100 字 */
    private fun clip(text: String): String {
        // Removes these characters wherever they appear, not only in markdown syntax, so "f(x)"
        // becomes "fx".
        val cleaned = text
            .replace(Regex("[*_`#>\\[\\]()]+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Example: 150 cleaned characters become the first 100 plus "……", giving 102 in total.
        return if (cleaned.length > AUTO_LIMIT) cleaned.substring(0, AUTO_LIMIT) + "……" else cleaned
    }

    companion object {
        private const val AUTO_LIMIT = 100
        private const val TAG = "TtsPlayer"
        private const val CACHE_LIMIT = 20
        private const val VOICE_BASE = "https://voice.example/proai"
    }

    private val gson = Gson()
}
