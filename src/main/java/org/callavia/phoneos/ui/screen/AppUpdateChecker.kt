/*
 * Decides on each resume whether to show an app update, and how to show it. ForceUpdateGate counts
 * ON_RESUME events, and each new count restarts checkForUpdate on the IO dispatcher. The parsed
 * AppUpdateInfo is written into shared state, and that state picks one of three views: a forced
 * update replaces the wrapped content with a full-screen page, an optional update draws the
 * content with a dismissible dialog over it, and null draws the content alone. Both update views
 * open the download link in a browser and report the result through a toast. compareVersions
 * decides whether the server's version name is newer than the installed one.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.social.ApkDownloader
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.background
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.cardBorder
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// 判断厂商或品牌是否属于华为 / 荣耀系
fun isHuaweiFamilyDevice(): Boolean {
    val m = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
    val b = (Build.BRAND ?: "").lowercase(Locale.ROOT)
    // Matches substrings of the lowercased manufacturer or brand, so either field containing
    // huawei or honor is enough. Locale.ROOT keeps the lowercasing the same under every device
    // language, and a null field counts as empty.
    return listOf("huawei", "honor").any { m.contains(it) || b.contains(it) }
}

// --------------- 强制更新全屏页面 ---------------

/**
 * 在浏览器中打开下载链接，并通过 onError 回调把结果文案（已打开 / 打开失败）交给调用方。
 */
fun fallbackToBrowserInternal(
    context: Context,
    downloadUrl: String,
    reason: String,
    onError: (String) -> Unit
) {
    try {
        val intent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse(downloadUrl)
        ).apply {
            // NEW_TASK lets the start succeed when context is not an Activity, for example an
            // application context.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // onError also receives the success message, so callers show a message in both outcomes;
        // reason is inserted into whichever format string is used.
        onError(context.getString(R.string.update_fallback_browser_opened_format, reason))
    } catch (_: Throwable) {
        // Any Throwable from parsing the link or starting the activity, such as no installed app
        // handling the link, becomes the failure message instead of propagating.
        onError(context.getString(R.string.update_fallback_browser_failed_format, reason))
    }
}

/**
 * updateInfo survives recomposition and is the only value that switches between the forced page,
 * the content with a dialog, and the content alone.
 */
@Composable
fun ForceUpdateGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // The counter's value is never read for its meaning; it exists only to change the
    // LaunchedEffect key below.
    val checkTrigger = remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        // Adding an observer to an already resumed lifecycle delivers ON_RESUME straight away, so
        // the counter moves past 0 right after the first composition, and again on every return to
        // the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                checkTrigger.value++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the gate leaves composition stops later
        // resumes from bumping the counter.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Each new key cancels the previous check coroutine and starts another. checkForUpdate does
    // blocking network I/O, which is why it runs on the IO dispatcher.
    LaunchedEffect(checkTrigger.value) {
        withContext(Dispatchers.IO) {
            checkForUpdate(updateInfo)
        }
    }

    val info = updateInfo.value
    // A forced update shows only the update page, with no way back to the content until a later
    // check writes null or a non-forced result.
    if (info != null && info.forceUpdate) {
        ForceUpdateScreen(info)
    } else {
        content()
        // For an optional update the content stays composed and usable, and the dialog is drawn
        // over it.
        if (info != null) {
            NonBlockingUpdateDialog(info)
        }
    }
}

/**
 * Blocking full-screen page showing both versions, optional notes, a required-update hint and a
 * button that opens the download link in the browser.
 */
@Composable
private fun ForceUpdateScreen(info: AppUpdateInfo) {
    val context = LocalContext.current
    val downloader = remember { ApkDownloader(context) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val needPermissionCount = remember { mutableIntStateOf(0) }

    // Keyed on the message: it shows one toast and then resets the value to null, so the same text
    // can trigger a toast again later.
    LaunchedEffect(downloadError.value) {
        downloadError.value?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            downloadError.value = null
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(32.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = primary
            )

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xxl))

            Text(
                stringResource(R.string.update_new_version, info.latestVersionName),
                color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

            Text(
                stringResource(R.string.update_current_version, Constants.APP_VERSION_NAME),
                color = textMuted, fontSize = ExchangeStyle.Type.body, textAlign = TextAlign.Center
            )

            // The notes card is left out entirely when the notes are empty or whitespace only.
            if (info.releaseNotes.isNotBlank()) {
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xl))
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = cardBackground
                ) {
                    Column(
                        modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(stringResource(R.string.update_notes), color = textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.sm))
                        Text(info.releaseNotes, color = textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
                    }
                }
            }

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xxl))

            Surface(
                shape = RoundedCornerShape(8.dp),
                color = error.copy(alpha = 0.1f)
            ) {
                Text(
                    stringResource(R.string.update_required_hint),
                    color = error, fontSize = ExchangeStyle.Type.bodySmall, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md)
                )
            }

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xl))

            if (isDownloading.value) {
                LinearProgressIndicator(
                    progress = { downloadProgress.floatValue },
                    modifier = Modifier.fillMaxWidth().height(ExchangeStyle.Spacing.sm),
                    color = primary, trackColor = cardBorder
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The fraction becomes a whole percent by truncation, for example 0.456 shows 45.
                Text(
                    stringResource(R.string.update_downloading_format, (downloadProgress.floatValue * 100).toInt()),
                    color = textMuted, fontSize = ExchangeStyle.Type.caption
                )
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))
            }

            // A blank download URL makes the click do nothing. Otherwise the browser result,
            // success or failure, lands in downloadError and so reaches the toast effect.
            Button(
                onClick = {
                    if (info.downloadUrl.isBlank()) return@Button
                    val reason = context.getString(R.string.update_use_browser)
                    fallbackToBrowser(context, info, downloadError, reason)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isDownloading.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = background)
            ) {
                Text(
                    if (isDownloading.value) stringResource(R.string.update_downloading_short) else stringResource(R.string.update_now),
                    fontWeight = FontWeight.Bold, fontSize = ExchangeStyle.Type.titleSmall
                )
            }
        }
    }
}

/**
 * Adapts fallbackToBrowserInternal to the screens' state: its message is stored in downloadError,
 * which the screen's LaunchedEffect turns into a toast.
 */
private fun fallbackToBrowser(
    context: Context,
    info: AppUpdateInfo,
    downloadError: MutableState<String?>,
    reason: String
) {
    fallbackToBrowserInternal(context, info.downloadUrl, reason) { msg ->
        downloadError.value = msg
    }
}

// --------------- 非阻塞更新通知 ---------------

@Composable
private fun NonBlockingUpdateDialog(info: AppUpdateInfo) {
    // dismissed is remembered inside this composable. A dismissal therefore lasts while the dialog
    // stays composed, even when later checks publish new results. If info turns null and then
    // non-null again, the state is recreated and the dialog shows again.
    val context = LocalContext.current
    val downloader = remember { ApkDownloader(context) }
    val dismissed = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val needPermissionCount = remember { mutableIntStateOf(0) }

    LaunchedEffect(downloadError.value) {
        downloadError.value?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            downloadError.value = null
        }
    }

    if (!dismissed.value) {
        // Outside taps and back presses are ignored while isDownloading is true, matching the
        // disabled buttons. The confirm button opens the browser and closes the dialog in the same
        // click.
        AlertDialog(
            onDismissRequest = { if (!isDownloading.value) dismissed.value = true },
            confirmButton = {
                Button(
                    onClick = {
                        if (info.downloadUrl.isBlank()) return@Button
                        val reason = context.getString(R.string.update_use_browser)
                        fallbackToBrowser(context, info, downloadError, reason)
                        dismissed.value = true
                    },
                    enabled = !isDownloading.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = background)
                ) {
                    Text(
                        if (isDownloading.value) stringResource(R.string.update_downloading_short_compact) else stringResource(R.string.update_now),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { dismissed.value = true }, enabled = !isDownloading.value) {
                    Text(stringResource(R.string.update_later))
                }
            },
            title = {
                Text(
                    stringResource(R.string.update_new_version, info.latestVersionName),
                    fontSize = ExchangeStyle.Type.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        stringResource(R.string.update_current_version, Constants.APP_VERSION_NAME),
                        color = textMuted, fontSize = ExchangeStyle.Type.bodySmall
                    )
                    if (info.releaseNotes.isNotBlank()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(stringResource(R.string.update_notes), color = textPrimary, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                        Text(info.releaseNotes, color = textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
                    }
                    if (isDownloading.value) {
                        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))
                        LinearProgressIndicator(
                            progress = { downloadProgress.floatValue },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                            color = primary, trackColor = cardBorder
                        )
                        Text("下载中... ${(downloadProgress.floatValue * 100).toInt()}%",
                            color = textMuted, fontSize = ExchangeStyle.Type.captionSmall,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                }
            },
            icon = {
                Icon(imageVector = Icons.Filled.SystemUpdate, contentDescription = null, tint = primary, modifier = Modifier.size(28.dp))
            },
            containerColor = cardBackground,
            titleContentColor = textPrimary,
            textContentColor = textSecondary
        )
    }
}

/**
 * Compares dot-separated names part by part, padding the shorter name with zeros and reading any
 * non-numeric part as 0; the sign of the result gives the order. For example, 1.10 vs 1.9 compares
 * 10 with 9 and returns 1, 1.2 vs 1.2.0 returns 0, and 1.2-beta reads as 1.0.
 */
private fun compareVersions(a: String, b: String): Int {
    val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
    val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val va = pa.getOrElse(i) { 0 }
        val vb = pb.getOrElse(i) { 0 }
        if (va != vb) return va - vb
    }
    return 0
}

/**
 * Runs the gate with empty content, so only the forced page or the update dialog is ever drawn,
 * and nothing otherwise.
 */
@Composable
fun AppUpdateChecker() {
    ForceUpdateGate { }
}

/**
 * Checks for app updates from the configured update API endpoint.
 */
suspend fun checkForUpdate(updateInfo: MutableState<AppUpdateInfo?>) {
    // Any exception, whether a timeout, an unreadable body or invalid JSON, is swallowed and
    // leaves updateInfo as it was. Only a 200 response with parseable JSON can set it or clear it.
    try {
        val updateUrl = Constants.UPDATE_CHECK_URL
        val url = URL(updateUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // 5 second limits on both connect and read keep a slow server from stalling each resume's
        // check for long.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.setRequestProperty("Accept", "application/json")
        // The installed numeric version code is sent to the server as a request header.
        conn.setRequestProperty("X-App-Version", Constants.APP_VERSION_CODE.toString())

        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            // The finally block disconnects even when reading the body throws.
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(body)

            // Fields in the "android" object take precedence over the top-level ones
            val android = json.optJSONObject("android")
            // optString returns its default for a missing key. So once an android object exists,
            // its empty strings win, and the top-level keys are read only when that object is
            // absent.
            val latestName = android?.optString("latest", "") ?: json.optString("versionName", "")
            val download = android?.optString("url", "") ?: json.optString("downloadUrl", "")
            // The force flag and the release notes are read only from the top level, never from
            // the android object.
            val force = json.optBoolean("forceUpdate", false)
            val notes = json.optString("releaseNotes", "")
            // The hash is stored trimmed and lowercased, so it has no surrounding spaces and no
            // uppercase hex.
            val hash = (android?.optString("apk_sha256", "") ?: json.optString("apk_sha256", "")).trim().lowercase()

            // Example: server 2.0.1 against installed 2.0 compares [2,0,1] with [2,0,0] and gives
            // 1, so an update is published. A server 1.9 against 2.0 is negative and clears any
            // earlier result, so the gate falls back to the content.
            if (latestName.isNotBlank() && latestName != Constants.APP_VERSION_NAME &&
                compareVersions(latestName, Constants.APP_VERSION_NAME) > 0
            ) {
                updateInfo.value = AppUpdateInfo(
                    latestVersionCode = 0,
                    latestVersionName = latestName,
                    downloadUrl = download,
                    forceUpdate = force,
                    releaseNotes = notes,
                    apkSha256 = hash
                )
            } else {
                updateInfo.value = null
            }
        } else {
            // A non-200 status only closes the connection; the previous updateInfo stays in place.
            conn.disconnect()
        }
    } catch (_: Exception) {
    }
}
