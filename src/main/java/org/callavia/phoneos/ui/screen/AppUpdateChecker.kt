package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.callavia.phoneos.core.Constants

/**
 * Checks for app updates from the configured update API endpoint.
 */
suspend fun checkForUpdate(updateInfo: MutableState<AppUpdateInfo?>) {
    // Any failure (network, timeout, malformed JSON) is swallowed. updateInfo is left unchanged
    // then, and also on a non-200 response.
    try {
        val updateUrl = Constants.UPDATE_CHECK_URL
        val url = URL(updateUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-App-Version", Constants.APP_VERSION_CODE.toString())

        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val body = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val json = JSONObject(body)

            // Fields in the "android" object take precedence over the top-level ones
            val android = json.optJSONObject("android")
            // optString returns "" rather than null, so the top-level fields are used only when
            // "android" is absent, not when its fields are empty.
            val latestName = android?.optString("latest", "") ?: json.optString("versionName", "")
            val download = android?.optString("url", "") ?: json.optString("downloadUrl", "")
            val force = json.optBoolean("forceUpdate", false)
            val notes = json.optString("releaseNotes", "")
            // The hash is stored trimmed and lowercased, and is empty when neither location
            // provides one.
            val hash = (android?.optString("apk_sha256", "") ?: json.optString("apk_sha256", "")).trim().lowercase()

            // Equal names are rejected before compareVersions, so an update is reported only for a
            // strictly newer name.
            if (latestName.isNotBlank() && latestName != Constants.APP_VERSION_NAME &&
                compareVersions(latestName, Constants.APP_VERSION_NAME) > 0
            ) {
                // The version code is not read from the response and is always 0.
                updateInfo.value = AppUpdateInfo(
                    latestVersionCode = 0,
                    latestVersionName = latestName,
                    downloadUrl = download,
                    forceUpdate = force,
                    releaseNotes = notes,
                    apkSha256 = hash
                )
            } else {
                // Clears any earlier result once the remote version is not newer.
                updateInfo.value = null
            }
        } else {
            conn.disconnect()
        }
    } catch (_: Exception) {
    }
}
