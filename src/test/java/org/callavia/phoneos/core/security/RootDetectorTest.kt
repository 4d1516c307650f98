/*
 * Checks RootDetector against Robolectric's package manager and a Build.TAGS value set by
 * reflection. release-keys with no root-manager package gives neither signal. Installing one with
 * test-keys sets both flags, isRooted and isDeviceRooted.
 */
package org.callavia.phoneos.core.security

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RootDetectorTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aRootManagerOrTestKeysMarkTheDeviceRooted() {
        // Build.TAGS is a static final field, so reflection is used to vary it between the two
        // checks.
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "release-keys")
        val clean = RootDetector.checkDetailed(context)
        assertEquals(false, clean.hasRootPackages || clean.hasTestKeys)

        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "test-keys")
        val rooted = RootDetector.checkDetailed(context)

        assertTrue(rooted.hasRootPackages && rooted.hasTestKeys && rooted.isRooted)
        assertTrue(RootDetector.isDeviceRooted(context))
    }
}
