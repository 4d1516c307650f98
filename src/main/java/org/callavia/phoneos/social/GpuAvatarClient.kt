/*
 * Sends text to an avatar-generation HTTP endpoint as JSON and maps the JSON reply to an
 * AvatarResponse. The call blocks, so callers must run it off the main thread. One OkHttpClient is
 * built on first use and shared by every call. Failures come back as ok=false with a message
 * instead of being thrown: a non-2xx status, a missing body, a network error or unparsable JSON.
 */
package org.callavia.phoneos.social

import android.util.Log
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object GpuAvatarClient {
    private const val TAG = "GpuAvatarClient"
    const val DEFAULT_ENDPOINT = "https://gateway.example/proai/gpu/avatar/talking_head"

    data class AvatarRequest(
        val text: String,
        val guideId: String? = null,
        val userId: String? = null
    )

    data class AvatarResponse(
        val ok: Boolean,
        val audioUrl: String? = null,
        val videoUrl: String? = null,
        val duration: Double = 0.0,
        val error: String? = null
    )

    /**
     * The 120-second read timeout leaves room for slow generation, while connecting and sending
     * are capped at 15 seconds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * POSTs text (with optional guideId and userId) to the GPU avatar gateway.
     * Returns ok, audioUrl, videoUrl, duration and error from the JSON reply;
     * audio_url and video_url are accepted as fallbacks.
     */
    fun getDigitalHumanVideo(url: String, request: AvatarRequest): AvatarResponse {
        return try {
            val payload = JSONObject().apply {
                put("text", request.text)
                // A null ID is left out of the payload rather than sent as JSON null.
                request.guideId?.let { put("guideId", it) }
                request.userId?.let { put("userId", it) }
            }.toString()

            val body = payload.toRequestBody("application/json".toMediaTypeOrNull())
            val httpReq = Request.Builder().url(url).post(body).build()

            client.newCall(httpReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP ${resp.code}")
                    // This return leaves the whole function, and use still closes the response
                    // first.
                    return AvatarResponse(ok = false, error = "HTTP ${resp.code}")
                }
                // An empty-string body gets past this check; JSONObject then throws, and the catch
                // reports the parse error.
                val text = resp.body?.string() ?: return AvatarResponse(false, error = "empty body")
                val json = JSONObject(text)
                // ok defaults to true when the key is absent. Each URL prefers the camelCase key
                // and falls back to snake_case, and a blank result becomes null: {"audio_url":"a"}
                // gives audioUrl "a" and videoUrl null.
                AvatarResponse(
                    ok = json.optBoolean("ok", true),
                    audioUrl = json.optString("audioUrl")
                        .ifBlank { json.optString("audio_url") }
                        .takeIf { it.isNotBlank() },
                    videoUrl = json.optString("videoUrl")
                        .ifBlank { json.optString("video_url") }
                        .takeIf { it.isNotBlank() },
                    duration = json.optDouble("duration", 0.0),
                    error = json.optString("error").takeIf { it.isNotBlank() }
                )
            }
        } catch (t: Throwable) {
            Log.e(TAG, "getDigitalHumanVideo failed", t)
            // t.message can be null, so error may be null even when ok is false.
            AvatarResponse(ok = false, error = t.message)
        }
    }
}
