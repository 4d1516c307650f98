/*
 * Covers CrashReporter's cycle. install wraps the existing uncaught-exception handler, and a crash
 * is saved as a pending report. checkPreviousCrash tries to upload it and moves it into a
 * timestamped archive. Recent archives can be loaded and marked as shown once. The tests change
 * the JVM-wide handler and proxy properties, so restore puts both back after each test.
 */
package org.callavia.phoneos.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The upload in checkPreviousCrash goes to a constant host through HttpURLConnection; the JVM's
 * https proxy setting points it at a MockWebServer here, which sees the tunnel request.
 */
@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dir = File(context.filesDir, "crash_logs")
    /**
     * Captured when the test instance is built, before install replaces it.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    private val proxy = MockWebServer()

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(original)
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        proxy.shutdown()
    }

    @Test
    fun uncaughtCrashIsSavedChainedAndArchivedOnNextStart() {
        var chained: Throwable? = null
        // This is the handler install must chain to; assertSame shows the same throwable reaches
        // it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
        CrashReporter.install(context)

        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)

        assertSame(boom, chained)
        assertTrue(CrashReporter.hasPendingCrashReport(context))
        // The stored reason is the throwable's class name and message joined by a colon.
        assertEquals("java.lang.IllegalStateException: boom", CrashReporter.loadPendingCrashReport(context)!!.getString("reason"))

        // The proxy setting is JVM-wide, so other calls of the app may reach it too: each is refused, and the test
        // looks for the upload's tunnel among them.
        proxy.dispatcher = object : Dispatcher() {
            // A 403 for every request, the CONNECT included, means the upload never gets through.
            // The report is archived all the same.
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(403)
        }
        System.setProperty("https.proxyHost", proxy.hostName)
        System.setProperty("https.proxyPort", proxy.port.toString())
        CrashReporter.checkPreviousCrash(context)
        assertFalse(CrashReporter.hasPendingCrashReport(context))
        // Reads requests until none arrives for five seconds; firstOrNull stops once the upload's
        // CONNECT line is found.
        val tunnels = generateSequence { proxy.takeRequest(5, TimeUnit.SECONDS)?.requestLine }
        assertNotNull(tunnels.firstOrNull { it == "CONNECT backend.example:443 HTTP/1.1" })
        val archived = dir.listFiles { f -> f.name.matches(Regex("crash_\\d{8}_\\d{6}\\.json")) }!!
        assertEquals(1, archived.size)
    }

    @Test
    fun recentArchivedCrashIsShownOnce() {
        dir.mkdirs()
        val old = File(dir, "crash_20200101_000000.json").apply { writeText("""{"reason":"old"}""") }
        // A file ten minutes old already counts as too old, so loadLatestArchivedCrash returns
        // null.
        old.setLastModified(System.currentTimeMillis() - 10 * 60_000)
        assertNull(CrashReporter.loadLatestArchivedCrash(context))

        File(dir, "crash_20990101_000000.json").writeText("""{"reason":"new"}""")
        assertEquals("new", CrashReporter.loadLatestArchivedCrash(context)!!.getString("reason"))
        assertFalse(CrashReporter.isLatestCrashShown(context))
        CrashReporter.markLatestCrashShown(context)
        assertTrue(CrashReporter.isLatestCrashShown(context))
        // Being shown is recorded as a .shown file next to the archive.
        assertNotNull(File(dir, "crash_20990101_000000.json.shown").takeIf { it.exists() })
    }
}
