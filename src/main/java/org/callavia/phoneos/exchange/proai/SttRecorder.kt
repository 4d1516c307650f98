/*
 * Records microphone audio to a new .m4a file in the cache directory, then posts it as multipart
 * form data to a speech-to-text endpoint and returns the transcript, an optional audio URL and the
 * duration. The fields recorder, currentFile, startTimeMs and isRecording are set by start() and
 * cleared by cleanup(). stopAndUpload() returns null unless a start() has succeeded, while
 * cancel() stops, releases and deletes whatever is current. Failures are logged and reported as
 * false or null instead of being thrown.
 */
package org.callavia.phoneos.exchange.proai

import android.content.Context
import android.media.MediaRecorder
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import org.callavia.phoneos.exchange.network.ProAIVoiceOkHttp
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Records audio via MediaRecorder (MPEG-4 / AAC) into a cache file and
 * uploads it to the ProAI STT endpoint for transcription.
 */
@Singleton
class SttRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
    @ProAIVoiceOkHttp private val httpClient: OkHttpClient
) {
    /**
     * Assigned only after both prepare() and start() succeed, so a non-null value means a running
     * recorder.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Deleted and set to null by cancel(). cleanup() leaves it as it is.
     */
    private var currentFile: File? = null
    /**
     * Wall-clock start time, used by stopAndUpload() to work out durationSec.
     */
    private var startTimeMs = 0L
    private val gson = Gson()

    /**
     * start() and stopAndUpload() write this on an IO thread, and it is read from callers on other
     * threads.
     */
    @Volatile
    var isRecording: Boolean = false
        private set

    /**
     * Real-time MediaRecorder amplitude sample for the recording VU. Returns
     * a float in [0, 1]. Returns 0 if not recording (or amplitude unavailable).
     */
    fun getMaxAmplitude(): Float {
        if (!isRecording) return 0f
        return try {
            // maxAmplitude is a 16-bit peak, so a raw value of 16384 gives about 0.5. The coercion
            // keeps the result within [0, 1].
            val raw = recorder?.maxAmplitude ?: 0
            (raw / 32767f).coerceIn(0f, 1f)
        } catch (e: Exception) {
            Log.w(TAG, "getMaxAmplitude failed", e)
            0f
        }
    }

    suspend fun start(): Boolean = withContext(Dispatchers.IO) {
        // A second start() while recording reports false and leaves the current recording
        // untouched.
        if (isRecording) {
            return@withContext false
        }
        var mr: MediaRecorder? = null
        try {
            // The millisecond timestamp gives each recording its own file name.
            val outFile = File(context.cacheDir, "proai_stt_${System.currentTimeMillis()}.m4a")
            currentFile = outFile

            // MediaRecorder needs this order: the source before the output format, and the format
            // before the encoder and the output file.
            mr = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(outFile.absolutePath)
            }
            try {
                mr.prepare()
            } catch (e: Exception) {
                Log.e(TAG, "MediaRecorder.prepare() failed: ${e.message}", e)
                // On failure the recorder is released and the state reset, so isRecording stays
                // false.
                runCatching { mr.release() }.onFailure { Log.w(TAG, "release() after prepare failure", it) }
                cleanup()
                return@withContext false
            }
            try {
                mr.start()
            } catch (e: Exception) {
                Log.e(TAG, "MediaRecorder.start() failed: ${e.message}", e)
                runCatching { mr.release() }.onFailure { Log.w(TAG, "release() after start failure", it) }
                cleanup()
                return@withContext false
            }
            // The state is published only after start() succeeds.
            recorder = mr
            startTimeMs = System.currentTimeMillis()
            isRecording = true
            Log.d(TAG, "Recording started: ${outFile.absolutePath}")
            return@withContext true
        } catch (t: Throwable) {
            Log.e(TAG, "Recording start fatal: ${t.message}", t)
            mr?.let { runCatching { it.release() }.onFailure { Log.w(TAG, "release() after fatal error", it) } }
            cleanup()
            return@withContext false
        }
    }

    /**
     * The recorder may never have started, so each step is guarded and failures are only logged.
     */
    fun cancel() {
        runCatching { recorder?.stop() }.onFailure { Log.w(TAG, "stop() during cancel", it) }
        runCatching { recorder?.release() }.onFailure { Log.w(TAG, "release() during cancel", it) }
        cleanup()
        runCatching { currentFile?.delete() }.onFailure { Log.w(TAG, "delete temp file during cancel", it) }
        currentFile = null
    }

    suspend fun stopAndUpload(): SttResult? = withContext(Dispatchers.IO) {
        if (!isRecording) {
            return@withContext null
        }
        val durationMs = System.currentTimeMillis() - startTimeMs
        // Short recordings still count as at least one second.
        val durationSec = (durationMs / 1000).toInt().coerceAtLeast(1)
        try {
            // A failed stop is logged, but the file is still checked and may still be uploaded.
            recorder?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "Recorder stop failed", e)
        }
        runCatching { recorder?.release() }.onFailure { Log.w(TAG, "release() during stopAndUpload", it) }
        val file = currentFile
        cleanup()

        // A missing file, or one under 100 bytes, is treated as having no usable audio and returns
        // null.
        if (file == null || !file.exists() || file.length() < 100) {
            Log.w(TAG, "Recorded file invalid (size=${file?.length() ?: -1})")
            runCatching { file?.delete() }.onFailure { Log.w(TAG, "delete invalid temp file", it) }
            return@withContext null
        }

        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "audio",
                    file.name,
                    file.asRequestBody("audio/mp4".toMediaType())
                )
                .build()
            val req = Request.Builder()
                .url("$VOICE_BASE/stt")
                .post(body)
                .build()
            // use() closes the response on every path. A non-2xx status, an empty body or an
            // unparsable body each give null.
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "STT HTTP ${resp.code}")
                    return@withContext null
                }
                val raw = resp.body?.string() ?: return@withContext null
                Log.d(TAG, "STT raw response: $raw")
                val parsed = parseSttResponse(raw) ?: return@withContext null
                SttResult(parsed.text, parsed.audioUrl, durationSec)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "STT upload failed", t)
            null
        } finally {
            // The temp file is deleted whether the upload succeeded, failed or threw.
            runCatching { file.delete() }.onFailure { Log.w(TAG, "delete temp file after upload", it) }
        }
    }

    /** Parses the STT reply, accepting either a `data`-wrapped or a bare payload. */
    private fun parseSttResponse(json: String): SttResponse? {
        // If the top-level object has a "data" field that is an object, that field is mapped.
        // Otherwise the whole reply is mapped, so {"data":{...}} and a bare {...} both work. A
        // parse exception logs the JSON and returns null.
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            val data = obj.get("data")
            if (data != null && data.isJsonObject) {
                gson.fromJson(data, SttResponse::class.java)
            } else {
                gson.fromJson(json, SttResponse::class.java)
            }
        } catch (e: Exception) {
            Log.e(TAG, "STT parse failed: $json", e)
            null
        }
    }

    /**
     * Shared by every failure path and by stop and cancel. It releases the recorder, then clears
     * recorder and isRecording.
     */
    private fun cleanup() {
        runCatching { recorder?.release() }.onFailure { Log.w(TAG, "release() during cleanup", it) }
        recorder = null
        isRecording = false
    }

    /**
     * durationSec is never below 1, because of the coercion in stopAndUpload().
     */
    data class SttResult(val text: String, val audioUrl: String?, val durationSec: Int)

    companion object {
        private const val TAG = "SttRecorder"
        private const val VOICE_BASE = "https://voice.example/proai"
    }
}
