package org.callavia.phoneos.core.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Detects whether the device is rooted. All checks are local — no network calls.
 */
object RootDetector {

    private val ROOT_BINARIES = listOf(
        "su", "busybox", "magisk", "resetprop", "magiskhide",
        "supersu", "daemonsu", "kinguser"
    )

    private val SEARCH_PATHS = listOf(
        "/sbin/", "/system/bin/", "/system/xbin/",
        "/data/local/xbin/", "/data/local/bin/", "/data/local/",
        "/system/sd/xbin/", "/system/bin/failsafe/", "/su/bin/"
    )

    private val ROOT_PACKAGES = listOf(
        "com.topjohnwu.magisk",
        "com.noshufou.android.su",
        "com.noshufou.android.su.elite",
        "eu.chainfire.supersu",
        "com.koushikdutta.superuser",
        "com.thirdparty.superuser",
        "com.yellowes.su",
        "com.zachspong.temprootremovejb",
        "com.amphoras.hidemyroot",
        "com.formyhm.hideroot",
        "com.devadvance.rootcloak",
        "com.devadvance.rootcloakplus",
        "com.saurik.substrate",
        "de.robv.android.xposed.installer"
    )

    // --- Individual checks ---

    /**
     * Check common filesystem paths for known root binaries.
     */
    private fun hasRootBinaries(): Boolean {
        // Stops at the first hit. The worst case is 8 binaries × 9 paths, so 72 existence checks
        // when none is found.
        return ROOT_BINARIES.any { binary ->
            SEARCH_PATHS.any { path ->
                File(path + binary).exists()
            }
        }
    }

    /**
     * Check if any known root-management package is installed.
     */
    private fun hasRootPackages(context: Context): Boolean {
        val pm = context.packageManager
        // Stops at the first installed package. NameNotFoundException means the package is absent
        // and is the only exception caught.
        return ROOT_PACKAGES.any { pkg ->
            try {
                pm.getPackageInfo(pkg, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    /**
     * Check if the build was signed with test-keys (common on custom ROMs / rooted devices).
     */
    private fun hasTestKeysBuild(): Boolean {
        // Build.TAGS can be null, and "== true" treats null as not test-keys.
        return Build.TAGS?.contains("test-keys") == true
    }

    /**
     * Returns true if /system can be listed and /system/app is writable.
     * Any exception counts as not writable.
     */
    private fun hasWritableSystem(): Boolean {
        return try {
            val systemDir = File("/system")
            // list() returns null when /system cannot be read, which counts as not writable.
            val entries = systemDir.list()
            // On a stock device we should be able to list but NOT write
            entries != null && File("/system/app").canWrite()
        } catch (_: Exception) {
            false
        }
    }

    // --- Public API ---

    /**
     * Returns true if any root indicator is found.
     */
    fun isDeviceRooted(context: Context): Boolean {
        // Short-circuits, so later and costlier checks are skipped once one passes. Use
        // checkDetailed when every flag is needed.
        return hasRootBinaries() ||
                hasRootPackages(context) ||
                hasTestKeysBuild() ||
                hasWritableSystem()
    }

    /**
     * Returns a detailed breakdown of each root indicator.
     */
    fun checkDetailed(context: Context): RootCheckResult {
        // All four checks always run here so each field is filled, unlike isDeviceRooted.
        val binaries = hasRootBinaries()
        val packages = hasRootPackages(context)
        val testKeys = hasTestKeysBuild()
        val writableSystem = hasWritableSystem()

        return RootCheckResult(
            isRooted = binaries || packages || testKeys || writableSystem,
            hasRootBinaries = binaries,
            hasRootPackages = packages,
            hasTestKeys = testKeys,
            isWritableSystem = writableSystem
        )
    }
}
