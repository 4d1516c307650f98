package org.callavia.phoneos.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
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
 * The upload in checkPreviousCrash goes to a constant host on its own thread with no setting, so
 * these tests check the files the crash handling leaves and not the upload.
 */
@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dir = File(context.filesDir, "crash_logs")
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(original)

    @Test
    fun uncaughtCrashIsSavedChainedAndArchivedOnNextStart() {
        var chained: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
        CrashReporter.install(context)

        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)

        assertSame(boom, chained)
        assertTrue(CrashReporter.hasPendingCrashReport(context))
        assertEquals("java.lang.IllegalStateException: boom", CrashReporter.loadPendingCrashReport(context)!!.getString("reason"))

        CrashReporter.checkPreviousCrash(context)
        assertFalse(CrashReporter.hasPendingCrashReport(context))
        val archived = dir.listFiles { f -> f.name.matches(Regex("crash_\\d{8}_\\d{6}\\.json")) }!!
        assertEquals(1, archived.size)
    }

    @Test
    fun recentArchivedCrashIsShownOnce() {
        dir.mkdirs()
        val old = File(dir, "crash_20200101_000000.json").apply { writeText("""{"reason":"old"}""") }
        old.setLastModified(System.currentTimeMillis() - 10 * 60_000)
        assertNull(CrashReporter.loadLatestArchivedCrash(context))

        File(dir, "crash_20990101_000000.json").writeText("""{"reason":"new"}""")
        assertEquals("new", CrashReporter.loadLatestArchivedCrash(context)!!.getString("reason"))
        assertFalse(CrashReporter.isLatestCrashShown(context))
        CrashReporter.markLatestCrashShown(context)
        assertTrue(CrashReporter.isLatestCrashShown(context))
        assertNotNull(File(dir, "crash_20990101_000000.json.shown").takeIf { it.exists() })
    }
}
