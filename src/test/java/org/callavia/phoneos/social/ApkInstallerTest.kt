/*
 * Checks that the install helper hands a downloaded update to the system installer only when its
 * SHA-256 matches the expected digest, and deletes the file when it does not. The test writes a
 * small file into the app's cache, hashes it itself and runs two installs on that same file: first
 * with the matching digest, then with a wrong one. Robolectric's shadows stand in for the package
 * manager and record the activity that is started.
 */
package org.callavia.phoneos.social

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.callavia.phoneos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Prefers external cache and falls back to internal cache when there is none, so the file
     * lands in an "apk" folder under whichever exists.
     */
    private fun downloadedApk() = File(app.externalCacheDir ?: app.cacheDir, "apk/update.apk").apply {
        // writeBytes does not create missing folders, so the "apk" folder is made first.
        parentFile!!.mkdirs()
        writeBytes("apk bytes".toByteArray())
    }

    /**
     * A downloaded update whose SHA-256 matches goes to the system installer through the app's file
     * provider; one that does not match is refused and deleted.
     */
    @Test
    fun verifiedUpdateGoesToInstallerAndMismatchIsDeleted() {
        // Lets the app request package installs in the shadow package manager, so the install path
        // is the one exercised.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = downloadedApk()
        // Lowercase hex, two digits per byte; the call below passes it uppercased, so the helper
        // must accept either case.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }

        assertEquals(ApkInstaller.InstallResult.Success, ApkInstaller.installEx(app, apk, sha.uppercase()))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Only scheme and authority are compared; the path part of the URI comes from the
        // provider's configuration.
        assertEquals("content://org.callavia.phoneos.fileprovider", "${install.data!!.scheme}://${install.data!!.authority}")

        // A well-formed 64-character hex digest that does not match the file's contents.
        val refused = ApkInstaller.installEx(app, apk, "00".repeat(32))
        assertEquals(ApkInstaller.InstallResult.Error(app.getString(R.string.apk_install_err_sha256)), refused)
        // The refused file is gone after the call.
        assertFalse(apk.exists())
    }
}
