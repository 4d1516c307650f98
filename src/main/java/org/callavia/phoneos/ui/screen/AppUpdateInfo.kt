/*
 * Holds one parsed update offer: version, download link, force flag, notes and hash.
 */
package org.callavia.phoneos.ui.screen

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val forceUpdate: Boolean = false,
    val releaseNotes: String = "",
    val apkSha256: String = ""
)
