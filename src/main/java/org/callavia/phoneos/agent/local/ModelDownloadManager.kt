package org.callavia.phoneos.agent.local

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.callavia.phoneos.core.Constants

/**
 * Downloads the local GGUF model into filesDir/models, reporting progress on [downloadState].
 */
@Singleton
class ModelDownloadManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val baseHttpClient: OkHttpClient,
) {
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()

    val currentState: DownloadState get() = _downloadState.value

    private fun modelFile() = File(File(context.filesDir, Constants.LOCAL_MODEL_DIR), Constants.LOCAL_MODEL_FILENAME)

    fun getModelPath(): String = modelFile().absolutePath

    fun isModelDownloaded(): Boolean = modelFile().let { it.exists() && it.length() > 0 }

    suspend fun startDownload() = withContext(Dispatchers.IO) {
        val target = modelFile()
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, target.name + ".part")
        try {
            _downloadState.value = DownloadState.Downloading(0, -1)
            val request = Request.Builder().url(Constants.LOCAL_MODEL_DOWNLOAD_URL).build()
            baseHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download failed (${response.code})")
                val body = response.body ?: throw IOException("Empty response body")
                val total = body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            read += n
                            _downloadState.value = DownloadState.Downloading(read, total)
                        }
                    }
                }
            }
            if (!temp.renameTo(target)) throw IOException("Could not move the model into place")
            _downloadState.value = DownloadState.Complete(target.absolutePath)
        } catch (e: Exception) {
            temp.delete()
            if (e is kotlinx.coroutines.CancellationException) throw e
            _downloadState.value = DownloadState.Error(e.message ?: "Download failed")
        }
    }

    fun resetToIdle() {
        _downloadState.value = DownloadState.Idle
    }

    fun deleteModel() {
        modelFile().delete()
        _downloadState.value = DownloadState.Idle
    }
}
