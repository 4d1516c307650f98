/*
 * Drives the chat UI from five separate ChatViewModel flows and routes each user action back to a
 * view-model call; only the text being typed lives in this composable. The screen-assistant switch
 * has two paths. Turning it on flips the view-model mode and then asks the system for
 * screen-capture consent, and an approval starts ScreenCaptureService in the foreground. Turning
 * it off flips the mode and stops that service through the same intent. ModelDownloadCard maps
 * each DownloadState to one action button and, while downloading, a progress bar.
 */
package org.callavia.phoneos.ui.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.R
import org.callavia.phoneos.agent.local.DownloadState
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.openclaw.service.ScreenCaptureService
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * AI assistant chat: streamed replies, the screen-assistant toggle with its status line, the
 * on-device model card (download, cancel, delete) and clearing the history. Turning the screen
 * assistant on asks the user to allow screen capture; the allowed capture runs in
 * [ScreenCaptureService] until the assistant is turned off.
 */
@Composable
fun ChatScreen(viewModel: ChatViewModel = hiltViewModel()) {
    // Each flow is collected with the lifecycle, so a change in any one of them recomposes the
    // screen.
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val isScreenAssistantMode by viewModel.isScreenAssistantMode.collectAsStateWithLifecycle()
    val agentStatus by viewModel.agentStatus.collectAsStateWithLifecycle()
    val downloadState by viewModel.downloadState.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    // The draft is local remembered state, so it is lost if the composable leaves composition; it
    // is cleared only after a send.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // One explicit service intent is used both to start the service, copied with the consent
    // extras, and to stop it; stopService does not compare extras, so the bare intent is enough
    // there.
    val captureService = Intent(context, ScreenCaptureService::class.java)
    // The launcher has to be registered during composition, so it is created here rather than
    // inside the switch handler. Only a RESULT_OK result that carries data starts the service,
    // with the result code and data intent forwarded as extras; a cancelled dialog or missing data
    // starts nothing.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // ContextCompat calls startForegroundService on Android 8 and later and plain
            // startService on earlier versions.
            ContextCompat.startForegroundService(context, Intent(captureService)
                .putExtra(ScreenCaptureService.EXTRA_RESULT_CODE, result.resultCode)
                .putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, data))
        }
    }

    // Keyed on the message count, so the list scrolls to the newest item when the count changes
    // but not while a streamed reply grows in place. An empty list is skipped because index -1 is
    // not valid.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }

    Column(Modifier.fillMaxSize().background(ex.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.chat_title), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The subtitle shows the thinking text while isLoading is true and the online text
                // otherwise.
                Text(stringResource(if (isLoading) R.string.chat_thinking else R.string.chat_online), color = ex.textSecondary, fontSize = 12.sp)
            }
            TextButton(onClick = { viewModel.clearHistory() }) { Text(stringResource(R.string.clear_chat)) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.openclaw_title), color = ex.textPrimary, modifier = Modifier.weight(1f))
            // The switch reports the new value. The view model is toggled first in both
            // directions; then consent is requested when turning on, or the capture service is
            // stopped when turning off.
            Switch(checked = isScreenAssistantMode, onCheckedChange = { on ->
                viewModel.toggleScreenAssistantMode()
                if (on) consent.launch((context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
                else context.stopService(captureService)
            })
        }
        // The status line takes no space at all when the status string is empty.
        if (agentStatus.isNotEmpty()) Text(agentStatus, color = ex.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        ModelDownloadCard(downloadState, viewModel)
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by message id keeps each bubble's identity while text streams in or the list
            // shifts.
            items(messages, key = { it.id }) { msg ->
                Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.isUser) Alignment.CenterEnd else Alignment.CenterStart) {
                    // A streaming reply gets a block caret appended to its text; the caret goes
                    // away once isStreaming turns false.
                    Text(
                        if (msg.isStreaming) msg.text + "▍" else msg.text,
                        color = if (msg.isUser) Color.White else ex.textPrimary,
                        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (msg.isUser) ex.orange else ex.card)
                            .border(1.dp, if (msg.isUser) ex.orange else ex.cardBorder, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it }, singleLine = true,
                placeholder = { Text(stringResource(R.string.chat_placeholder)) },
                modifier = Modifier.weight(1f),
            )
            // Sending needs non-blank text and no reply in progress. The text is trimmed first, so
            // "  hi " goes out as "hi", and the field is cleared right after the call.
            TextButton(
                enabled = input.isNotBlank() && !isLoading,
                onClick = { viewModel.sendMessage(input.trim()); input = "" },
            ) { Text(stringResource(R.string.action_send)) }
        }
    }
}

/** The on-device model: download when idle or failed, progress with cancel, delete once complete. */
@Composable
private fun ModelDownloadCard(state: DownloadState, viewModel: ChatViewModel) {
    val ex = CallaViaTheme.ex
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(ex.card)
            .border(1.dp, ex.cardBorder, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_use_local_model), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                // The subtitle shows the completed text, the error's own message, or otherwise the
                // description formatted with LOCAL_MODEL_SIZE_MB; that last case covers both Idle
                // and Downloading.
                Text(
                    when (state) {
                        is DownloadState.Complete -> stringResource(R.string.common_completed)
                        is DownloadState.Error -> state.message
                        else -> stringResource(R.string.settings_use_local_model_desc, Constants.LOCAL_MODEL_SIZE_MB)
                    },
                    color = ex.textSecondary, fontSize = 12.sp,
                )
            }
            // Each state gets one icon action. Idle downloads and Error retries, both through
            // startModelDownload; Downloading cancels, and Complete deletes the model.
            when (state) {
                DownloadState.Idle -> CardAction(Icons.Filled.Download, stringResource(R.string.settings_use_local_model)) { viewModel.startModelDownload() }
                is DownloadState.Error -> CardAction(Icons.Filled.Refresh, stringResource(R.string.action_retry)) { viewModel.startModelDownload() }
                is DownloadState.Downloading -> CardAction(Icons.Filled.Close, stringResource(R.string.cancel)) { viewModel.cancelModelDownload() }
                is DownloadState.Complete -> CardAction(Icons.Filled.Delete, stringResource(R.string.action_clear)) { viewModel.deleteLocalModel() }
            }
        }
        if (state is DownloadState.Downloading) {
            // A progress of zero or more is read as a 0..1 fraction and shown as a determinate bar
            // with a whole percent, truncated, so 0.427 shows 42. A negative value switches to an
            // indeterminate bar with a short label.
            if (state.progress >= 0f) {
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                Text(stringResource(R.string.update_downloading_format, (state.progress * 100).toInt()), color = ex.textSecondary, fontSize = 12.sp)
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(stringResource(R.string.update_downloading_short), color = ex.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The label doubles as the icon's content description, so it is what accessibility services read
 * for the action.
 */
@Composable
private fun CardAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label, tint = CallaViaTheme.ex.orange) }
}
