/*
 * Saves uncaught exceptions as JSON in the app's private storage and deals with the saved report
 * on the next launch. install replaces the default uncaught-exception handler with one that writes
 * pending_crash.json and then passes the crash to the handler that was set before it.
 * checkPreviousCrash later reads that file, copies it to a timestamped crash_*.json archive, posts
 * it to a server on a background thread and deletes it. The UI helpers pick the newest archive by
 * modification time and use a sibling ".shown" marker file to record whether it has been
 * displayed. The pending file holds only the latest crash, because each write overwrites it.
 */
package org.callavia.phoneos.core

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * CrashReporter — captures app crashes and saves stack traces + device info
 * to a local file that is archived and uploaded by [checkPreviousCrash].
 *
 * Usage:
 *   CrashReporter.install(applicationContext)
 *   CrashReporter.checkPreviousCrash(applicationContext)
 */
object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val CRASH_DIR = "crash_logs"

    /**
     * The handler that was installed before install ran, or null if there was none. Keeping it
     * lets normal crash handling still run after the report is written.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Install the crash handler.
     */
    fun install(context: Context) {
        // Ensure crash directory exists
        File(context.filesDir, CRASH_DIR).mkdirs()

        // Save existing handler so we can chain it
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // The report is written on the crashing thread before chaining, because the
                // process may end once the previous handler runs.
                writeCrashReport(context, thread, throwable)
            } catch (e: Exception) {
                // A failed write is caught here so that it can never stop the crash from reaching
                // the previous handler.
                Log.e(TAG, "Failed to write crash report", e)
            }

            // Chain to the previously installed handler
            defaultHandler?.uncaughtException(thread, throwable)
        }

        Log.i(TAG, "Crash handler installed")
    }

    /** Returns true if there's a crash report waiting to be uploaded. */
    fun hasPendingCrashReport(context: Context): Boolean {
        // Checks only the pending file; archived crash_*.json files are not counted.
        return pendingFile(context).exists()
    }

    /** Load the pending crash report as JSON; the file is left in place. */
    fun loadPendingCrashReport(context: Context): JSONObject? {
        val file = pendingFile(context)
        if (!file.exists()) return null
        return try {
            // Malformed or partly written JSON yields null, and the file is kept.
            JSONObject(file.readText())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read crash report", e)
            null
        }
    }

    /** Clear the pending crash report. */
    fun clearPendingCrashReport(context: Context) {
        // The boolean result of delete is ignored, so deleting a file that does not exist does
        // nothing.
        pendingFile(context).delete()
    }

    /**
     * Load the newest crash report archived within the last [withinMs] milliseconds.
     * Returns null if no recent crash found.
     */
    fun loadLatestArchivedCrash(context: Context, withinMs: Long = 5 * 60_000): JSONObject? {
        // The default withinMs is 5 × 60_000 = 300_000 ms. An archive modified 4 minutes ago is
        // returned; one modified 6 minutes ago gives null.
        val dir = File(context.filesDir, CRASH_DIR)
        if (!dir.exists()) return null
        // The name filter skips pending_crash.json and the ".json.shown" markers. listFiles
        // returns null if the path is not a readable directory.
        val files = dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".json") } ?: return null
        val recent = files.maxByOrNull { it.lastModified() } ?: return null
        if (System.currentTimeMillis() - recent.lastModified() > withinMs) return null
        return try { JSONObject(recent.readText()) } catch (e: Exception) { null }
    }
    /** Mark the newest crash as already shown. */
    fun markLatestCrashShown(context: Context) {
        val dir = File(context.filesDir, CRASH_DIR)
        val files = dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".json") } ?: return
        val recent = files.maxByOrNull { it.lastModified() } ?: return
        // The marker for crash_X.json is crash_X.json.shown. A failed write is ignored silently,
        // so the crash may be shown again.
        val markerFile = File(dir, recent.name + ".shown")
        try { markerFile.writeText("1") } catch (e: Exception) {}
    }

    /** Check if the newest crash report was already shown. */
    fun isLatestCrashShown(context: Context): Boolean {
        val dir = File(context.filesDir, CRASH_DIR)
        // With no directory or no archives this returns true, so callers treat "nothing to show"
        // the same as "already shown".
        val files = dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".json") } ?: return true
        val recent = files.maxByOrNull { it.lastModified() } ?: return true
        return File(dir, recent.name + ".shown").exists()
    }

    /**
     * Check for a pending crash report from the previous session, log its details,
     * archive and upload it, then clear it.
     */
    fun checkPreviousCrash(context: Context) {
        // Returns at once when there is no pending report. Because the file is cleared below, the
        // archive and upload happen once per crash.
        val report = loadPendingCrashReport(context) ?: return
        val crashReason = report.optString("reason", "Unknown")
        val timestamp = report.optString("timestamp", "?")
        Log.w(TAG, "Previous crash detected at $timestamp: $crashReason")

        // Archive to a timestamped file and upload in the background
        archiveCrashReport(context, report)
        // The upload only starts a thread, so the clear on the next line runs before the upload
        // finishes. A failed upload is not retried from the pending file, but the archived copy
        // stays.
        uploadCrashReport(context, report)
        clearPendingCrashReport(context)
    }

    /**
     * Upload crash report to the server (best-effort, runs on background thread).
     */
    fun uploadCrashReport(context: Context, report: JSONObject) {
        // A new thread is started on each call and is never joined. Failures are only logged.
        Thread {
            try {
                val url = java.net.URL("https://backend.example/proai/api/crash-report")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-App-Version", report.optString("app_version", "unknown"))
                conn.setRequestProperty("X-Device-Model", report.optString("device_model", "unknown"))
                // Both timeouts are 5 seconds, so one stalled connect or read ends the attempt
                // after about that long.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true

                conn.outputStream.use { os ->
                    os.write(report.toString().toByteArray(Charsets.UTF_8))
                }

                // Reading responseCode sends the request and waits for the status. Any status,
                // including an error status, is only logged.
                val code = conn.responseCode
                Log.i(TAG, "Crash report uploaded, status=$code")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to upload crash report: ${e.message}")
            }
        }.start()
    }

    // ── Internal ────────────────────────────────────────────────────────

    private fun pendingFile(context: Context) = File(File(context.filesDir, CRASH_DIR), "pending_crash.json")

    /**
     * Needs the crash_logs directory created by install. If it is missing, writeText throws and
     * the handler's catch logs the error.
     */
    private fun writeCrashReport(context: Context, thread: Thread, throwable: Throwable) {
        val json = buildCrashPayload(context, thread, throwable)
        pendingFile(context).writeText(json.toString(2))
    }

    private fun buildCrashPayload(context: Context, thread: Thread, throwable: Throwable): JSONObject {
        val runtime = Runtime.getRuntime()
        // If the package lookup fails, packageInfo is null and the version fields fall back to
        // "unknown" and -1.
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) { null }

        val sw = java.io.StringWriter()
        // printStackTrace output includes the "Caused by" chains, while stackTraceList holds only
        // the top-level throwable's own frames.
        throwable.printStackTrace(java.io.PrintWriter(sw))
        val stackTraceList = JSONArray()
        throwable.stackTrace.forEach { frame -> stackTraceList.put(frame.toString()) }

        // The time is formatted in UTC, and the 'Z' is a quoted literal that marks it as UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        return JSONObject().apply {
            put("reason", "${throwable.javaClass.name}: ${throwable.message}")
            put("timestamp", dateFormat.format(Date()))
            put("thread_name", thread.name)

            // Device info
            put("device_model", Build.MODEL)
            put("device_manufacturer", Build.MANUFACTURER)
            put("device_brand", Build.BRAND)
            put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("app_version", packageInfo?.versionName ?: "unknown")
            // longVersionCode exists from API 28 (P). Older devices use the deprecated int
            // versionCode, widened to Long so the field always has the same type.
            put("app_version_code", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo?.longVersionCode ?: -1
            } else {
                @Suppress("DEPRECATION")
                (packageInfo?.versionCode ?: -1).toLong()
            })
            put("package_name", context.packageName)

            // Memory
            val maxMemory = runtime.maxMemory() / (1024 * 1024)
            put("memory_total_mb", maxMemory)
            put("memory_used_mb", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024))
            put("memory_free_mb", runtime.freeMemory() / (1024 * 1024))
            put("available_processors", runtime.availableProcessors())

            // Stack trace
            put("stack_trace", stackTraceList)
            put("full_stack_trace", sw.toString())

            // Extra context
            put("locale", Locale.getDefault().toString())
            put("timezone", TimeZone.getDefault().id)
        }
    }

    private fun archiveCrashReport(context: Context, report: JSONObject) {
        // The archive name has one-second precision and uses the device's default time zone. Two
        // archives written in the same second overwrite each other.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val filename = "crash_${dateFormat.format(Date())}.json"
        val archiveFile = File(File(context.filesDir, CRASH_DIR), filename)
        try {
            archiveFile.writeText(report.toString(2))
        } catch (e: Exception) {
            // A failed archive write is only logged; checkPreviousCrash still uploads the report
            // and clears the pending file.
            Log.e(TAG, "Failed to archive crash report", e)
        }
    }
}
