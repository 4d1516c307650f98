/*
 * Shows one IM conversation and sends into it. The messages live in a single MutableState. The
 * initial load, loadMore, sendText and the voice senders each replace it with a new list sorted by
 * createTime. Voice recording moves through shared holders: startRecording fills recorder, path,
 * start time and isRecording; stopRecorder empties them and returns a clip or drops it;
 * cancelRecording discards it. Message bubbles render content by content type or by a JSON custom
 * payload. The file also holds blocking HTTP helpers for the ProAI chat API and for the voice
 * server's speech-to-text and text-to-speech.
 */
package org.callavia.phoneos.ui.screen

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import dagger.hilt.android.EntryPointAccessors
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.TextElem
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.callavia.phoneos.R
import org.callavia.phoneos.proai.cards.AiCardParser
import org.callavia.phoneos.social.GroupManager
import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.social.openIMManagerFromContext
import org.callavia.phoneos.ui.cards.AiCardComposable
import org.callavia.phoneos.ui.cards.AiCardStatus
import org.callavia.phoneos.ui.components.LetterAvatar
import org.callavia.phoneos.ui.theme.background
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary
import org.json.JSONObject

/**
 * One IM conversation: a one-to-one chat (convType 1, with [userId]) or a group (convType 3, with [groupId]).
 * History comes a page at a time from [OpenIMManager.getHistory]; new messages and conversation changes arrive
 * live. Text, images, files, video and held-to-record voice are sent; in the Probe Smile chat the voice and text
 * go to the ProAI bridge and its reply is shown and spoken.
 */
@Composable
fun IMChatScreen(
    conversationId: String,
    groupId: String?,
    userId: String?,
    title: String,
    convType: Int,
    onBack: () -> Unit,
    onNavigateToUserProfile: (String) -> Unit,
    onNavigateToGroupDetail: (String) -> Unit,
) {
    val context = LocalContext.current
    val openIMManager = remember { openIMManagerFromContext(context) }
    // The composition's scope is used for every launch on this screen, including the long-running
    // collectors, so those are tied to this screen's time in composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val listState = rememberLazyListState()
    // Used for both the first load and loadMore. A page shorter than this ends paging: 13 of 20
    // returned hides "load more".
    val pageSize = 20
    // Probe Smile mode depends only on the user id, whatever convType says.
    val isProbeSmile = userId == PROBE_SMILE_USER_ID
    val myUserId = openIMManager.getCurrentUser() ?: ""

    // Writers always assign a new list instead of mutating one, so Compose notices each change.
    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val replyingTo = remember { mutableStateOf<Message?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // A string resource id and an optional format argument; the LaunchedEffect below shows it as a
    // toast and then resets it.
    val errorMessage = remember { mutableStateOf<Pair<Int, String?>?>(null) }
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val voicePlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val recordFilePath = remember { mutableStateOf<String?>(null) }
    // Set only after the recorder has started; stopRecorder subtracts it from the current time to
    // get the clip length.
    val recordStartTime = remember { mutableLongStateOf(0L) }
    val isRecording = remember { mutableStateOf(false) }
    val probeSmileLoading = remember { mutableStateOf(false) }
    // Pairs of userID and display name, where a blank nickname falls back to the id.
    val groupMembers = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val groupMemberCount = remember { mutableIntStateOf(0) }
    // Non-null opens RedPacketClaimDialog for that card; dismissing resets it.
    val openingRedPacket = remember { mutableStateOf<CustomCard.RedPacket?>(null) }
    var input by remember { mutableStateOf("") }
    var voiceMode by remember { mutableStateOf(false) }
    var attachMenuOpen by remember { mutableStateOf(false) }

    // The newest page, then the conversation (and group) marked read and, for groups, the members.
    LaunchedEffect(conversationId) {
        // A null anchor asks for the newest page here, while loadMore passes the oldest message
        // shown.
        val page = openIMManager.getHistory(conversationId, null, pageSize)
        messages.value = sortByTimeAsc(page)
        // A full page is taken as a sign that more may exist. A chat with exactly 20 messages
        // still shows "load more" once, and that load returns an empty page that ends paging.
        hasMore.value = page.size >= pageSize
        // Scrolls to the last item so the newest message is visible after the first load.
        if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1)
        // Read-marking failures are swallowed so they cannot block the group load below. If
        // markConversationRead throws, markGroupRead is skipped.
        runCatching {
            openIMManager.markConversationRead(conversationId)
            if (groupId != null) openIMManager.markGroupRead(groupId)
        }
        // Group info and members load only for a group conversation with a non-blank id. A null
        // info leaves the count at 0, which keeps the member count out of the top bar.
        if (convType == 3 && !groupId.isNullOrBlank()) {
            val groups = GroupManager(openIMManager)
            groups.getGroupInfo(groupId)?.let { groupMemberCount.intValue = it.memberCount }
            groupMembers.value = groups.getGroupMembers(groupId).map { it.userID to it.nickname.ifBlank { it.userID } }
        }
    }
    DisposableEffect(conversationId) {
        // Launched in the screen's scope instead of an effect scope, so the job is handed to
        // CancelJobOnDisposeFirst to build the result this DisposableEffect must return.
        val job = scope.launch {
            collectNewMessages(convType, userId, openIMManager, groupId, listState, conversationId, messages, groupMembers)
        }
        CancelJobOnDisposeFirst(job)
    }
    DisposableEffect(conversationId) {
        // A second collector with its own job and disposal result. It gets pageSize, hasMore and
        // groupMemberCount as well as the message list.
        val job = scope.launch {
            collectConversationChanges(openIMManager, conversationId, pageSize, convType, groupId, messages, hasMore, groupMemberCount)
        }
        CancelJobOnDisposeSecond(job)
    }
    // A recording still held when the app leaves the foreground is discarded.
    DisposableEffect(lifecycleOwner) {
        // Only ON_PAUSE during an active recording triggers the cancel; other lifecycle events are
        // ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && isRecording.value) cancelRecording(isRecording, mediaRecorder, recordFilePath)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on Unit, so the player and recorder holders are handed to MediaResourceDisposer once,
    // for the screen's whole time in composition.
    DisposableEffect(Unit) { MediaResourceDisposer(voicePlayer, mediaRecorder) }

    // Keyed on the error value, so each new error produces one toast. Resetting to null restarts
    // the effect, which then returns at once.
    LaunchedEffect(errorMessage.value) {
        val (resId, arg) = errorMessage.value ?: return@LaunchedEffect
        val text = if (arg != null) context.getString(resId, arg) else context.getString(resId)
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        errorMessage.value = null
    }

    // GetMultipleContents hands back an empty list when the user cancels, and nothing is launched
    // then.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            ImagePickerSendJob(uris, convType, userId, openIMManager, groupId, context, messages, errorMessage).run()
        }
    }
    // GetContent returns null when cancelled, and then no send is started.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPickedFile(convType, userId, openIMManager, groupId, context, uri, errorMessage, messages) }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPickedVideo(convType, userId, openIMManager, groupId, context, uri, errorMessage, messages) }
    }
    // A denial is reported as a toast. A grant does not start recording here, so the user has to
    // press again.
    val recordPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) errorMessage.value = R.string.im_err_mic_permission to null
    }
    // Remembered per conversation, so pointerInput, keyed on this object, restarts its detector
    // only when the conversation changes. A missing userId or groupId is passed as an empty
    // string, which the voice senders check for.
    val recordGesture = remember(conversationId) {
        IMChatPressRecordGesture(
            recordPermLauncher, isProbeSmile, context, mediaRecorder, recordFilePath, recordStartTime, isRecording, scope,
            probeSmileLoading, openIMManager, messages, errorMessage, convType, userId ?: "", groupId ?: "",
        )
    }

    fun sendText() {
        val text = input.trim()
        // Whitespace-only input sends nothing; the Send button's isNotBlank check matches this.
        if (text.isEmpty()) return
        // A reply quotes the first line of the message it answers above the new text.
        val quoted = replyingTo.value?.let { "「${it.senderNickname ?: it.sendID}: ${openIMManager.extractMessageContent(it).lineSequence().first()}」\n" } ?: ""
        // The field and the reply target are cleared before the send starts, so the user can type
        // again at once.
        input = ""
        replyingTo.value = null
        scope.launch {
            // A one-to-one chat needs userId. Otherwise a non-null groupId sends to the group, and
            // with neither nothing is sent.
            val sent = try {
                when {
                    convType == 1 && userId != null -> openIMManager.sendTextMessage(quoted + text, recvID = userId)
                    groupId != null -> openIMManager.sendTextMessage(quoted + text, groupID = groupId)
                    else -> null
                }
            } catch (e: Exception) {
                Log.e("IMChatScreen", "Text send failed: ${e.message}", e)
                null
            }
            if (sent != null) {
                messages.value = sortByTimeAsc(messages.value + sent)
                listState.animateScrollToItem(messages.value.size - 1)
            } else if (input.isEmpty()) {
                input = text
            }
            // The agent request runs whether or not the send above succeeded, and it receives the
            // text without the quote.
            if (isProbeSmile) {
                probeSmileLoading.value = true
                // SendMessageAiResponse is invoked on Dispatchers.IO and its result is used as the
                // reply text.
                val reply = withContext(Dispatchers.IO) { SendMessageAiResponse(context, text)() }
                // The reply is a local Message stamped with the current time, so sorting places it
                // last.
                messages.value = sortByTimeAsc(messages.value + smileReply(context, reply))
                probeSmileLoading.value = false
                listState.animateScrollToItem(messages.value.size - 1)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(background)) {
        // Top bar: back, the title (with the member count in a group) and, in a group, its details.
        Surface(modifier = Modifier.fillMaxWidth(), color = cardBackground, shadowElevation = 4.dp) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back), tint = textPrimary)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // The count line appears only in a group and only after a positive member
                    // count has been loaded.
                    if (convType == 3 && groupMemberCount.intValue > 0) {
                        Text(stringResource(R.string.im_group_member_count, groupMemberCount.intValue), color = textSecondary, fontSize = 12.sp)
                    }
                }
                if (convType == 3 && !groupId.isNullOrBlank()) {
                    IconButton(onClick = { onNavigateToGroupDetail(groupId) }) {
                        Icon(Icons.Filled.Group, contentDescription = stringResource(R.string.im_group_chat), tint = textPrimary)
                    }
                }
            }
        }

        // "Load more" is visible only while hasMore is true, and it is disabled during a load.
        if (hasMore.value) {
            TextButton(
                onClick = {
                    scope.launch {
                        // IMChatLoadMoreTask receives the scope as well as the holders, and is run
                        // from a coroutine launched in that scope.
                        IMChatLoadMoreTask(openIMManager, scope, hasMore, isLoadingMore, messages, conversationId, pageSize).run()
                    }
                },
                enabled = !isLoadingMore.value,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text(stringResource(R.string.im_load_more), color = primary) }
        }

        // The same snapshot sizes the list and is given to IMChatMessageItem, so indexes match
        // within one composition.
        val shown = messages.value
        val messageItem = IMChatMessageItem(
            shown, openIMManager, myUserId, convType, clipboardManager, context, onNavigateToUserProfile,
            groupId ?: "", scope, title, replyingTo, messages, openingRedPacket,
        )
        // Bubbles reach the shared player through LocalVoicePlayer rather than a parameter, so
        // starting a clip can release the one before it.
        CompositionLocalProvider(LocalVoicePlayer provides voicePlayer) {
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 8.dp),
            ) {
                // No keys are given, so items are tracked by position, and prepending an older
                // page shifts every index.
                items(shown.size) { index -> messageItem(this, index) }
            }
        }
        if (probeSmileLoading.value) {
            Text(
                stringResource(R.string.im_proai_thinking), color = textMuted, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // The reply banner shows the target's full extracted content cut to one line; the cancel
        // button clears only the target.
        replyingTo.value?.let { target ->
            Row(
                modifier = Modifier.fillMaxWidth().background(cardBackground).padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${stringResource(R.string.reply)}: ${openIMManager.extractMessageContent(target)}",
                    color = textSecondary, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { replyingTo.value = null }) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel), tint = textSecondary)
                }
            }
        }

        // Input bar: voice / keyboard toggle, the text field or the hold-to-record button, attachments, send.
        Surface(modifier = Modifier.fillMaxWidth(), color = cardBackground) {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Switches between the text field and the hold-to-record area. The text typed so
                // far stays in input.
                IconButton(onClick = { voiceMode = !voiceMode }) {
                    Icon(
                        if (voiceMode) Icons.Filled.Keyboard else Icons.Filled.Mic,
                        contentDescription = stringResource(R.string.im_voice), tint = textPrimary,
                    )
                }
                if (voiceMode) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .background(if (isRecording.value) primary else background, RoundedCornerShape(24.dp))
                            .pointerInput(recordGesture) {
                                // Each press runs the gesture object with the press scope as
                                // receiver and the press offset. Its colour and label follow
                                // isRecording.
                                detectTapGestures(onPress = { offset -> recordGesture.invoke(this, offset) })
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(if (isRecording.value) R.string.im_recording_voice else R.string.im_hold_to_record),
                            color = if (isRecording.value) Color.White else textPrimary,
                        )
                    }
                } else {
                    // maxLines lets the field grow up to four lines before it scrolls.
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        maxLines = 4,
                    )
                }
                Box {
                    IconButton(onClick = { attachMenuOpen = true }) {
                        Icon(Icons.Filled.AddCircle, contentDescription = stringResource(R.string.im_attach), tint = textPrimary)
                    }
                    DropdownMenu(expanded = attachMenuOpen, onDismissRequest = { attachMenuOpen = false }) {
                        DropdownMenuItem(text = { Text(stringResource(R.string.im_image)) }, onClick = {
                            attachMenuOpen = false
                            imagePicker.launch("image/*")
                        })
                        DropdownMenuItem(text = { Text(stringResource(R.string.im_file)) }, onClick = {
                            attachMenuOpen = false
                            filePicker.launch("*/*")
                        })
                        DropdownMenuItem(text = { Text(stringResource(R.string.im_video)) }, onClick = {
                            attachMenuOpen = false
                            videoPicker.launch("video/*")
                        })
                    }
                }
                // There is no Send button in voice mode; clips are sent through the press gesture
                // instead.
                if (!voiceMode) {
                    TextButton(onClick = { sendText() }, enabled = input.isNotBlank()) {
                        Text(stringResource(R.string.action_send), color = primary)
                    }
                }
            }
        }
    }

    // Opened by a tap on a red packet bubble. A blank greeting falls back to the default message
    // string.
    openingRedPacket.value?.let { card ->
        RedPacketClaimDialog(
            redpacketId = card.redpacketId,
            senderName = card.senderName,
            greeting = card.message.ifBlank { stringResource(R.string.im_red_packet_default_message) },
            currency = card.currency,
            onDismiss = { openingRedPacket.value = null },
        )
    }
}

/** The Probe Smile agent's IM user. */
internal const val PROBE_SMILE_USER_ID = "pgold_proai_smile"

/** OpenIM's content type of a custom message, whose payload is JSON in `customElem.data`. */
private const val CUSTOM_CONTENT_TYPE = 110

/** The chat's voice player, handed to the bubbles so one clip plays at a time and the screen releases it. */
private val LocalVoicePlayer = staticCompositionLocalOf<MutableState<MediaPlayer?>?> { null }

/** The Probe Smile agent's reply, shown in the chat as a message from the agent (kept on this screen only). */
private fun smileReply(context: Context, text: String): Message = Message().apply {
    // A random id keeps the local reply from matching any clientMsgID in loadMore's duplicate
    // check.
    clientMsgID = UUID.randomUUID().toString()
    sendID = PROBE_SMILE_USER_ID
    senderNickname = context.getString(R.string.im_probe_smile_nick)
    // Content type 101 matches none of the bubble's special cases, so the reply is drawn by the
    // fallback textElem branch.
    contentType = 101
    createTime = System.currentTimeMillis()
    textElem = TextElem().apply { content = text }
}

/**
 * sortedBy is stable, so messages with the same createTime keep their previous order.
 */
internal fun sortByTimeAsc(list: List<Message>): List<Message> = list.sortedBy { it.createTime }

/**
 * Loads the page of history older than the oldest message shown and puts it in front, leaving out messages
 * already shown. A page shorter than [pageSize] means the start of the conversation has been reached.
 */
internal fun loadMore(
    openIMManager: OpenIMManager,
    scope: CoroutineScope,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    conversationId: String,
    pageSize: Int,
) {
    // Ignores the call while a load is running or once the start has been reached, so repeated
    // taps cannot stack requests.
    if (isLoadingMore.value || !hasMore.value) return
    isLoadingMore.value = true
    scope.launch {
        try {
            // The oldest message shown is the anchor; with an empty list the anchor is null.
            val page = openIMManager.getHistory(conversationId, messages.value.firstOrNull(), pageSize)
            // Duplicates are detected by clientMsgID, so messages already shown, for example from
            // a live collector, are not added twice.
            val shown = messages.value.mapTo(HashSet()) { it.clientMsgID }
            messages.value = sortByTimeAsc(page.filter { it.clientMsgID !in shown } + messages.value)
            // A short page ends paging. With 20 per page, 7 older messages loaded means hasMore
            // becomes false.
            hasMore.value = page.size >= pageSize
        } finally {
            // The flag is reset even when getHistory throws, so the button becomes usable again.
            isLoadingMore.value = false
        }
    }
}

/**
 * Returns the display name and the size in bytes. The size stays 0 when the provider has no size
 * column or gives a null value.
 */
internal fun queryFileInfo(context: Context, uri: Uri): Pair<String, Long> {
    var name: String? = null
    var size = 0L
    // A null cursor or an empty result leaves both defaults in place.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
            if (nameIdx >= 0) name = c.getString(nameIdx)
            if (sizeIdx >= 0 && !c.isNull(sizeIdx)) size = c.getLong(sizeIdx)
        }
    }
    // The name falls back from the display name to the URI's last path segment, then to a
    // localised placeholder.
    return (name ?: uri.lastPathSegment ?: context.getString(R.string.im_file_fallback_name)) to size
}

internal fun copyPickedFileToCache(context: Context, fileName: String, uri: Uri): File {
    // A new timestamped folder for each copy keeps the original file name without clashing with an
    // earlier copy of the same name, unless two copies land in the same millisecond.
    val dir = File(context.cacheDir, "im_files_${System.currentTimeMillis()}").apply { mkdirs() }
    val out = File(dir, fileName)
    // When openInputStream returns null nothing is written, and the returned File may not exist.
    context.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
    return out
}

/**
 * A plain four-value tuple compared by value, like Pair and Triple.
 */
internal data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

/** Starts recording the microphone (AAC in MPEG-4) into the cache; a recorder that fails to start is released. */
internal fun startRecording(
    context: Context,
    recorder: MutableState<MediaRecorder?>,
    path: MutableState<String?>,
    startTime: MutableLongState,
    isRecording: MutableState<Boolean>,
) {
    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
    /**
     * MediaRecorder(Context) exists from Android 12 (API S); the older no-argument constructor is
     * deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
    try {
        // MediaRecorder requires this order: source, output format, encoder, output file, then
        // prepare and start.
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setOutputFile(file.absolutePath)
        mr.prepare()
        mr.start()
    } catch (e: Exception) {
        Log.e("IMChatScreen", "Recording start failed: ${e.message}", e)
        runCatching { mr.release() }
        return
    }
    /**
     * The holders are filled only once recording has really started.
     */
    recorder.value = mr
    path.value = file.absolutePath
    startTime.longValue = System.currentTimeMillis()
    isRecording.value = true
}

/**
 * Stops the recorder; returns the clip's path and length in ms, or null when nothing was recording or the clip, under
 * 1 s, was dropped as unclear.
 */
private fun stopRecorder(
    isRecording: MutableState<Boolean>,
    recordStartTime: MutableLongState,
    recorder: MutableState<MediaRecorder?>,
    path: MutableState<String?>,
    errorMessage: MutableState<Pair<Int, String?>?>,
): Pair<String, Long>? {
    // Returns early if nothing is recording, so a release without a started recording is ignored.
    if (!isRecording.value) return null
    // The duration is taken before stopping, from the time startRecording stored.
    val durationMs = System.currentTimeMillis() - recordStartTime.longValue
    // stop can throw, for example right after start. runCatching lets release and the state reset
    // still run.
    runCatching { recorder.value?.stop() }
    runCatching { recorder.value?.release() }
    recorder.value = null
    isRecording.value = false
    val p = path.value ?: return null
    path.value = null
    // A 800 ms press deletes the file and shows the unclear-voice toast; a 1500 ms press returns
    // the path with 1500.
    if (durationMs < 1000) {
        File(p).delete()
        errorMessage.value = R.string.im_err_voice_unclear to null
        return null
    }
    return p to durationMs
}

/** Sends the clip as a voice message to the user or group. */
internal fun stopRecordingAndSend(
    context: Context,
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    recordStartTime: MutableLongState,
    recorder: MutableState<MediaRecorder?>,
    path: MutableState<String?>,
    convType: Int,
    userId: String,
    openIMManager: OpenIMManager,
    groupId: String,
    messages: MutableState<List<Message>>,
    errorMessage: MutableState<Pair<Int, String?>?>,
) {
    // Returns at once when stopRecorder yields nothing; stopRecorder has already shown any error.
    val (clip, durationMs) = stopRecorder(isRecording, recordStartTime, recorder, path, errorMessage) ?: return
    scope.launch {
        val sent = try {
            when {
                // The length is sent in whole seconds by integer division, so 2900 ms goes out as
                // 2 and 1000–1999 ms as 1.
                convType == 1 && userId.isNotEmpty() -> openIMManager.sendSoundMessage(clip, durationMs / 1000, recvID = userId)
                groupId.isNotEmpty() -> openIMManager.sendSoundMessage(clip, durationMs / 1000, groupID = groupId)
                else -> null
            }
        } catch (e: Exception) {
            Log.e("IMChatScreen", "Voice send failed: ${e.message}", e)
            null
        }
        // A failed or impossible send shows the voice-send error; the clip file is left in the
        // cache either way.
        if (sent != null) messages.value = sortByTimeAsc(messages.value + sent)
        else errorMessage.value = R.string.im_err_voice_send_failed to null
    }
}

/**
 * Probe Smile chat: the clip is transcribed, the transcript is sent to the agent, and the agent's reply is shown
 * and spoken.
 */
internal fun stopRecordingAndSendToAI(
    context: Context,
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    recordStartTime: MutableLongState,
    recorder: MutableState<MediaRecorder?>,
    path: MutableState<String?>,
    probeSmileLoading: MutableState<Boolean>,
    openIMManager: OpenIMManager,
    messages: MutableState<List<Message>>,
    errorMessage: MutableState<Pair<Int, String?>?>,
) {
    // Only the path is used; the length is dropped.
    val clip = stopRecorder(isRecording, recordStartTime, recorder, path, errorMessage)?.first ?: return
    scope.launch {
        probeSmileLoading.value = true
        try {
            // SttTranscription is invoked on Dispatchers.IO with the clip path.
            val text = withContext(Dispatchers.IO) { SttTranscription(context, clip)() }
            // A blank transcript returns early, but the finally block still clears the loading
            // flag and deletes the clip.
            if (text.isBlank()) {
                errorMessage.value = R.string.im_err_voice_unclear to null
                return@launch
            }
            // A failure to post the transcript as a chat message is ignored, and the agent is
            // still asked for a reply.
            runCatching { openIMManager.sendTextMessage(text, recvID = PROBE_SMILE_USER_ID) }.getOrNull()
                ?.let { messages.value = sortByTimeAsc(messages.value + it) }
            // SttReplyRequest is invoked on Dispatchers.IO with the transcript.
            val reply = withContext(Dispatchers.IO) { SttReplyRequest(context, text)() }
            messages.value = sortByTimeAsc(messages.value + smileReply(context, reply))
            // PlayReplyTts runs after the reply has been added to the list.
            PlayReplyTts(reply, context)()
        } finally {
            // In every outcome the loading text is hidden and the clip is deleted, unlike the
            // ordinary voice send, which keeps the file.
            probeSmileLoading.value = false
            File(clip).delete()
        }
    }
}

internal fun cancelRecording(
    isRecording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    path: MutableState<String?>,
) {
    // Same stop-and-release steps as stopRecorder, but the partial file is deleted and nothing is
    // sent.
    runCatching { recorder.value?.stop() }
    runCatching { recorder.value?.release() }
    recorder.value = null
    isRecording.value = false
    path.value?.let { File(it).delete() }
    path.value = null
}

@Composable
internal fun SystemNoticeRow(text: String) {
    // A centred, muted caption on a rounded card background, as used for system notices.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            text, color = textMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.background(cardBackground, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/**
 * One message: the sender's avatar (opens their profile), in a group the sender's name, and the bubble. A long
 * press opens reply, copy and (own messages only) delete. Custom messages show a red packet (tap to open), a
 * meeting invite (tap to join) or an AI card.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun IMMessageBubbleEnhanced(
    message: Message,
    isOwnMessage: Boolean,
    showSenderName: Boolean,
    onReply: IMChatSetReplyingTo,
    onCopy: IMChatCopyMessageAction,
    onDelete: IMChatDeleteMessageAction?,
    onAvatarClick: IMChatOpenSenderProfileAction,
    onNameClick: IMChatJoinMeetingAction,
    onOpenRedPacket: IMChatOpenRedPacketAction,
) {
    val context = LocalContext.current
    val voicePlayer = LocalVoicePlayer.current
    var menuOpen by remember { mutableStateOf(false) }
    // A payload exists only for content type 110; every other type gets null, which yields no AI
    // card and no custom card.
    val customData = message.customElem?.data.takeIf { message.contentType == CUSTOM_CONTENT_TYPE }
    // Both parses are remembered per payload string, so recomposition does not parse the JSON
    // again.
    val aiCard = remember(customData) { AiCardParser.parse(customData) }
    val card = remember(customData) { customData?.let { customCardOf(it) } }
    // Falls back from a non-blank nickname to sendID, then to an empty string.
    val senderName = message.senderNickname?.takeIf { it.isNotBlank() } ?: message.sendID ?: ""

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (isOwnMessage) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isOwnMessage) {
            // Avatar and profile link appear only on others' messages.
            Box(modifier = Modifier.clickable { onAvatarClick() }) { LetterAvatar(name = senderName, size = 36.dp) }
            Spacer(Modifier.size(8.dp))
        }
        Column(horizontalAlignment = if (isOwnMessage) Alignment.End else Alignment.Start) {
            if (showSenderName && !isOwnMessage) Text(senderName, color = textSecondary, fontSize = 12.sp)
            Box {
                val bubbleModifier = Modifier
                    .widthIn(max = 260.dp)
                    .background(if (isOwnMessage) primary.copy(alpha = 0.18f) else cardBackground, RoundedCornerShape(12.dp))
                    .combinedClickable(
                        onClick = {
                            when {
                                // Tap priority: red packet, then meeting invite, then voice
                                // playback. Other types ignore a tap, and a long press opens the
                                // menu for all.
                                card is CustomCard.RedPacket -> onOpenRedPacket(card)
                                card is CustomCard.MeetingInvite -> onNameClick(card.roomId, card.hostNick)
                                // Prefers the local sound file if it still exists, otherwise the
                                // remote sourceUrl; with neither there is nothing to play.
                                message.contentType == 103 -> (message.soundElem?.soundPath?.takeIf { File(it).exists() } ?: message.soundElem?.sourceUrl)?.let { playVoice(voicePlayer, it) }
                            }
                        },
                        onLongClick = { menuOpen = true },
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                Column(modifier = bubbleModifier) {
                    // An AI card is checked first, so a payload that parses as both an AI card and
                    // a red packet is drawn as the card while a tap still opens the red packet.
                    when {
                        aiCard != null -> {
                            // The store comes from the application's Hilt entry point and is
                            // remembered once per bubble.
                            val store = remember { EntryPointAccessors.fromApplication(context.applicationContext, IMAiCardStoreEntryPoint::class.java).aiCardStore() }
                            // Collected as Compose state, so a status change anywhere redraws
                            // every card that shows that cardId.
                            val statuses by store.statusMap.collectAsState()
                            AiCardComposable(
                                envelope = aiCard,
                                liveStatus = statuses[aiCard.cardId],
                                onConfirm = { store.updateStatus(aiCard.cardId, AiCardStatus.CONFIRMED, System.currentTimeMillis()) },
                                onCancel = { store.updateStatus(aiCard.cardId, AiCardStatus.CANCELLED) },
                                onExpire = { store.updateStatus(aiCard.cardId, AiCardStatus.EXPIRED) },
                            )
                        }
                        card is CustomCard.RedPacket -> {
                            Text(stringResource(R.string.im_red_packet), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
                            Text(card.message.ifBlank { stringResource(R.string.im_red_packet_default_message) }, color = textPrimary)
                            Text(stringResource(R.string.im_red_packet_currency_tap_to_claim, card.currency), color = textSecondary, fontSize = 12.sp)
                        }
                        card is CustomCard.MeetingInvite -> {
                            Text(stringResource(R.string.im_meeting_started_by, card.hostNick), color = textPrimary)
                            Text(stringResource(R.string.im_meeting_join_voice), color = primary, fontWeight = FontWeight.Bold)
                        }
                        // The picture uses the local source file if it still exists, otherwise the
                        // remote URL.
                        message.contentType == 102 -> AsyncImage(
                            model = message.pictureElem?.sourcePath?.let { File(it) }?.takeIf { it.exists() } ?: message.pictureElem?.sourcePicture?.url,
                            contentDescription = stringResource(R.string.im_image_message),
                            modifier = Modifier.size(160.dp),
                        )
                        // The length label uses the stored duration, and 0 when there is no sound
                        // element.
                        message.contentType == 103 -> Text(
                            stringResource(R.string.im_voice_seconds, (message.soundElem?.duration ?: 0L).toInt()), color = textPrimary,
                        )
                        message.contentType == 104 -> {
                            // The thumbnail comes only from a local snapshot path; there is no
                            // remote fallback for video.
                            AsyncImage(
                                model = message.videoElem?.snapshotPath?.let { File(it) },
                                contentDescription = stringResource(R.string.im_play_video),
                                modifier = Modifier.size(160.dp),
                            )
                            Text(stringResource(R.string.im_video_message), color = textSecondary, fontSize = 12.sp)
                        }
                        message.contentType == 105 -> Text(
                            message.fileElem?.fileName ?: stringResource(R.string.im_file_fallback_name), color = textPrimary,
                        )
                        else -> Text(message.textElem?.content ?: "", color = textPrimary)
                    }
                }
                // Anchored to the bubble's Box, so the menu opens at the message that was
                // long-pressed.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text(stringResource(R.string.reply)) }, onClick = { menuOpen = false; onReply() })
                    DropdownMenuItem(text = { Text(stringResource(R.string.action_copy)) }, onClick = { menuOpen = false; onCopy() })
                    // Delete appears only when the caller supplies an action.
                    if (onDelete != null) {
                        DropdownMenuItem(text = { Text(stringResource(R.string.common_delete)) }, onClick = { menuOpen = false; onDelete() })
                    }
                }
            }
        }
    }
}

/** A red packet or meeting invite carried as JSON in a custom message; any other payload is [CustomCard.Other]. */
private fun customCardOf(data: String): CustomCard {
    // Text that is not valid JSON yields Other instead of throwing.
    val obj = runCatching { JSONObject(data) }.getOrNull() ?: return CustomCard.Other
    // optString and optInt return "" or 0 for missing fields, so a partial payload still becomes a
    // card with empty fields.
    return when (obj.optString("type")) {
        "redpacket" -> CustomCard.RedPacket(
            redpacketId = obj.optString("redpacket_id"),
            senderName = obj.optString("sender_name"),
            senderUid = obj.optString("sender_uid"),
            totalAmount = obj.optInt("total_amount"),
            count = obj.optInt("count"),
            currency = obj.optString("currency"),
            message = obj.optString("message"),
        )
        "meeting_invite" -> CustomCard.MeetingInvite(
            roomId = obj.optString("room_id"),
            hostNick = obj.optString("host_nick"),
            hostUid = obj.optString("host_uid"),
            groupId = obj.optString("group_id"),
            startedAt = obj.optLong("started_at"),
        )
        else -> CustomCard.Other
    }
}

/** Plays a voice clip, stopping the one playing before. */
private fun playVoice(player: MutableState<MediaPlayer?>?, path: String) {
    // The previous player is released even if it has not finished, so only one clip plays at a
    // time.
    player?.value?.release()
    val mp = MediaPlayer()
    try {
        // The path may be a local file or the remote URL chosen by the bubble; prepare runs
        // synchronously either way.
        mp.setDataSource(path)
        mp.prepare()
        mp.start()
        // The new player is stored only after it has started; on failure it is released here.
        player?.value = mp
    } catch (e: Exception) {
        Log.e("IMChatScreen", "Voice play failed: ${e.message}", e)
        mp.release()
    }
}

// ── ProAI bridge for the Probe Smile chat ──

private const val PROAI_CHAT_BASE = "https://exchange.example/prozuul/aiChat/"
private const val VOICE_BASE = "https://voice.example/proai"
/**
 * Content type for every JSON request body in this section.
 */
private val JSON_MEDIA = "application/json".toMediaType()

/**
 * Looks up the shared OkHttpClient through a Hilt entry point on every call.
 */
private fun imChatHttp(ctx: Context): OkHttpClient =
    EntryPointAccessors.fromApplication(ctx.applicationContext, IMChatHttpEntryPoint::class.java).baseHttpClient()

/**
 * Blocking: posts [text] to the ProAI chat API as the signed-in user and polls until the reply arrives (up to
 * 90 s). Returns the reply, or the fallback text when the API fails or does not answer.
 */
internal fun callProAIBridge(ctx: Context, text: String): String {
    val fallback = ctx.getString(R.string.im_err_ai_fallback)
    return try {
        val im = openIMManagerFromContext(ctx)
        val client = imChatHttp(ctx)
        // Adds the accessToken and uid headers only when they are present. It returns null for an
        // empty or non-JSON body, and the HTTP status is not checked.
        fun post(path: String, body: JSONObject): JSONObject? {
            val req = Request.Builder().url(PROAI_CHAT_BASE + path)
                .apply { im.currentAccessToken?.let { header("accessToken", it) } }
                .apply { im.getCurrentProgoldUserId()?.let { header("uid", it) } }
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .build()
            return client.newCall(req).execute().use { r -> r.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() } }
        }
        // The first request must return a data object; without one the fallback is returned at
        // once.
        val sent = post("message", JSONObject().put("message", text).put("model", "qwen"))?.optJSONObject("data")
            ?: return fallback
        // Accepts either key spelling for the request id; if both are missing it polls with an
        // empty id.
        val requestId = sent.optString("request_id").ifBlank { sent.optString("requestId") }
        // 180 polls 500 ms apart make the 90 s limit, plus the time each poll request takes.
        repeat(180) {
            Thread.sleep(500)
            val data = post("poll", JSONObject().put("request_id", requestId))?.optJSONObject("data")
            val content = data?.optString("content").orEmpty()
            // Returns only when the server marks has_content and the content has visible text;
            // anything else keeps polling.
            if (data != null && data.optBoolean("has_content") && content.isNotBlank()) return content
        }
        fallback
    } catch (e: Exception) {
        Log.e("IMChatScreen", "ProAI bridge failed: ${e.message}", e)
        fallback
    }
}

/** Blocking: uploads the clip to the voice server's STT and returns the text, or "" on failure. */
internal fun uploadAudioForStt(ctx: Context, file: File): String = try {
    // The clip goes as the multipart field "audio", typed audio/mp4 to match the recorder's MPEG-4
    // output.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("audio", file.name, file.asRequestBody("audio/mp4".toMediaType()))
        .build()
    val req = Request.Builder().url("$VOICE_BASE/stt").post(body).build()
    // Reads "text" from a data object when there is one, otherwise from the top level. A non-JSON
    // body throws and so yields "".
    imChatHttp(ctx).newCall(req).execute().use { r ->
        val obj = JSONObject(r.body?.string().orEmpty())
        (obj.optJSONObject("data") ?: obj).optString("text")
    }
} catch (e: Exception) {
    Log.e("IMChatScreen", "STT upload failed: ${e.message}", e)
    ""
}

/** Synthesises [text] on the voice server and plays it; failures are logged. */
internal suspend fun playTtsForReply(text: String, ctx: Context) {
    // Download and file write run on Dispatchers.IO; playback below runs on the caller's
    // dispatcher.
    val file = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$VOICE_BASE/tts")
                .post(JSONObject().put("text", text).toString().toRequestBody(JSON_MEDIA)).build()
            imChatHttp(ctx).newCall(req).execute().use { r ->
                val bytes = r.body?.bytes()
                // A failed status or an empty body yields null, and the function then returns
                // without playing.
                if (!r.isSuccessful || bytes == null || bytes.isEmpty()) null
                else File(ctx.cacheDir, "im_tts_${System.currentTimeMillis()}.mp3").apply { writeBytes(bytes) }
            }
        } catch (e: Exception) {
            Log.e("IMChatScreen", "TTS failed: ${e.message}", e)
            null
        }
    } ?: return
    // This player is separate from the chat's voice holder, so a reply can play alongside a voice
    // clip.
    val mp = MediaPlayer()
    try {
        mp.setDataSource(file.absolutePath)
        // On completion the player is released and the temporary MP3 is deleted.
        mp.setOnCompletionListener { it.release(); file.delete() }
        mp.prepare()
        mp.start()
    } catch (e: Exception) {
        Log.e("IMChatScreen", "TTS play failed: ${e.message}", e)
        // A failed playback releases the player and deletes the file at once.
        mp.release()
        file.delete()
    }
}
