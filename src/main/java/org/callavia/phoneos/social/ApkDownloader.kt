/*
 * Downloads an APK through the system DownloadManager into an "apk" folder in the app cache and
 * reports progress, success or failure through callbacks. start cancels any tracked job, enqueues
 * a new request, stores its id in currentDownloadId and launches pollProgress on an IO coroutine.
 * pollProgress queries the job every 500 ms, forwards changed fractions and ends on success,
 * failure, a missing row or once currentDownloadId is no longer positive. cancel and the terminal
 * branches of pollProgress reset currentDownloadId to -1, which is what stops the loop. The
 * companion helpers shorten URLs and hashes for log output.
 */
package org.callavia.phoneos.social

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.callavia.phoneos.R

/**
 * APK 下载器（DownloadManager 进度轮询版）
 *
 * - 使用 Android 标准 [DownloadManager] 下载到 externalCacheDir（无则 cacheDir）下的 apk 目录。
 * - 每 500ms 轮询 [DownloadManager.query] 拿已下载字节数 + 总字节数 → 回调 onProgress（0..1）。
 * - 下载成功后把目标 File 交给 onDone，由上层继续处理。
 */
class ApkDownloader(private val context: Context) {

    /**
     * 启动下载。进度、完成及下载失败回调在主线程（[Dispatchers.Main]）触发；
     * 查询失败与任务消失的回调直接在后台线程触发。
     *
     * @param url 下载地址
     * @param version 用于下载任务的 notification 标题/文件命名
     * @param onProgress 进度 0..1，可能跨多次回调
     * @param onDone 下载成功，携带写入缓存目录的 File
     * @param onError 任何失败路径（启动失败 / 查询失败 / 任务消失 / 状态 = failed / 文件不存在）携带人读 message
     */
    fun start(
        url: String,
        version: String,
        onProgress: (Float) -> Unit,
        onDone: (File) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Cancelling first removes any earlier job and resets the id, so this instance tracks one
        // download at a time.
        cancel() // 取消旧任务
        try {
            val fileName = "Probe_Phone_V${version}.apk"
            // externalCacheDir is null when external storage is unavailable, so the internal cache
            // is used instead.
            val outDir = File(context.externalCacheDir ?: context.cacheDir, "apk")
            outDir.mkdirs()
            val outFile = File(outDir, fileName)
            // Removing an older file of the same version means the existence and size checks after
            // success only see the new download.
            if (outFile.exists()) outFile.delete()

            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(context.getString(R.string.apk_install_title_fmt, version))
                .setDescription(context.getString(R.string.apk_install_description))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(outFile))
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            // enqueue returns a positive id, which the id > 0 checks rely on; -1 marks no active
            // download.
            val id = dm.enqueue(req)
            currentDownloadId = id
            Log.i(TAG, "ApkDownloader.start url=${sanitizeUrl(url)} id=$id dest=${outFile.name}")

            scope.launch {
                pollProgress(currentDownloadId, outFile, onProgress, onDone, onError)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "start failed", e)
            // Exceptions thrown while building or enqueuing the request are reported right away on
            // the caller's thread.
            onError(context.getString(R.string.apk_install_err_start_fmt, e.message ?: e.javaClass.simpleName))
        }
    }

    /** 取消当前下载（活跃任务）。*/
    fun cancel() {
        val id = currentDownloadId
        if (id > 0L) {
            try {
                // Failures from remove are ignored; the id is reset anyway so polling stops at its
                // next loop check.
                dm.remove(id)
            } catch (_: Throwable) {}
            currentDownloadId = -1L
        }
    }

    private suspend fun pollProgress(
        id: Long,
        dest: File,
        onProgress: (Float) -> Unit,
        onDone: (File) -> Unit,
        onError: (String) -> Unit,
    ) {
        // -1 never equals a fraction in 0..1, so the first known fraction is always sent.
        var lastFrac = -1f
        while (currentCoroutineActive()) {
            val q = DownloadManager.Query().setFilterById(id)
            val cursor = try {
                dm.query(q)
            } catch (_: Throwable) {
                null
            }
            if (cursor == null) {
                onError(context.getString(R.string.apk_install_err_query))
                return
            }
            cursor.use { c ->
                if (!c.moveToFirst()) {
                    onError(context.getString(R.string.apk_install_err_cancelled))
                    return
                }
                val totalIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val soFarIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON)

                // Missing columns fall back to 0, or to -1 for status, which matches no branch
                // below, so polling simply continues.
                val total = if (totalIdx >= 0) c.getLong(totalIdx) else 0L
                val soFar = if (soFarIdx >= 0) c.getLong(soFarIdx) else 0L
                val status = if (statusIdx >= 0) c.getInt(statusIdx) else -1

                // Total is not positive while the size is unknown, so no progress is sent then;
                // e.g. 5242880 of 10485760 bytes gives 0.5.
                if (total > 0L) {
                    val frac = (soFar.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    if (frac != lastFrac) {
                        withContext(Dispatchers.Main) { onProgress(frac) }
                        lastFrac = frac
                    }
                }

                // Pending, running and paused statuses match no branch and are polled again after
                // the delay.
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        Log.i(TAG, "downloaded ok size=${dest.length()}")
                        // Success is checked against the file on disk because onDone hands dest
                        // straight to the caller.
                        if (!dest.exists() || dest.length() <= 0L) {
                            withContext(Dispatchers.Main) {
                                onError(context.getString(R.string.apk_install_err_missing_file))
                            }
                            currentDownloadId = -1L
                            return
                        }
                        withContext(Dispatchers.Main) {
                            // A final 1.0 is sent because the last polled fraction may have been
                            // lower.
                            onProgress(1f)
                            onDone(dest)
                        }
                        currentDownloadId = -1L
                        return
                    }
                    DownloadManager.STATUS_FAILED -> {
                        // The reason code defaults to 0 when the column is absent and is formatted
                        // into the error message.
                        val reason = if (reasonIdx >= 0) c.getInt(reasonIdx) else 0
                        Log.e(TAG, "download failed reason=$reason")
                        withContext(Dispatchers.Main) {
                            onError(context.getString(R.string.apk_install_err_failed_fmt, reason))
                        }
                        currentDownloadId = -1L
                        return
                    }
                }
            }
            delay(500L)
        }
    }

    // scope 仍活跃且仍有下载任务时才继续轮询
    private fun currentCoroutineActive(): Boolean = scope.isActive && currentDownloadId > 0L

    companion object {
        private const val TAG = "ApkDownloader"

        /**
         * 脱敏 URL：只保留 host + 路径末段，不带 query / fragment / userinfo。
         */
        internal fun sanitizeUrl(url: String): String = try {
            val u = URI(url)
            val host = u.host ?: "unknown-host"
            val path = u.path ?: ""
            val lastSeg = path.substringAfterLast('/').takeIf { it.isNotBlank() } ?: "(no-path)"
            "$host/$lastSeg"
        } catch (_: Throwable) {
            "(sanitize-failed)"
        }

        /**
         * 把 hash 脱敏为前 8 + "..." + 后 4；不超过 12 个字符时原样返回，空白时返回 "(blank)"。
         */
        internal fun maskHash(hash: String?): String {
            if (hash.isNullOrBlank()) return "(blank)"
            // A 64-character hash becomes 15 characters: the first 8, "..." and the last 4.
            return if (hash.length <= 12) hash else "${hash.take(8)}...${hash.takeLast(4)}"
        }
    }

    private val dm: DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Polling runs on IO because DownloadManager.query reads a content cursor; callbacks that need
     * the UI switch to Main explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Volatile because start and cancel write it on the caller's thread while the polling
     * coroutine reads and resets it on IO.
     */
    @Volatile
    private var currentDownloadId: Long = -1L
}
