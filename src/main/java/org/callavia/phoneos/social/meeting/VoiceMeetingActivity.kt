/*
 * Runs an audio-only group meeting. The activity reads the meeting parameters from intent extras,
 * registers the session, starts a background audio service and shows VoiceMeetingScreen. The
 * screen creates a LiveKit room, connects it and keeps connection, participant, speaker and
 * lecture-mode state in Compose state. Room events rebuild the participant list through
 * rebuildParticipants, and room metadata goes through parseLectureMetadata to decide whether the
 * local user may publish audio. Several paths close the meeting: leaving, ending for all, a change
 * in the service's hangup counter, or destruction. Each of them clears the registry and stops the
 * service, and the room is disconnected when the screen leaves composition.
 */
package org.callavia.phoneos.social.meeting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.callavia.phoneos.social.openIMManagerFromContext
import org.callavia.phoneos.ui.theme.CallaViaTheme
import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.callavia.phoneos.ui.screen.components.ExchangeAlertDialog
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * 群语音会议 Activity
 *
 * 生命周期:
 *   - onCreate         解析 Intent extras → 显示 VoiceMeetingScreen + 启动 MeetingAudioService
 *   - onDestroy        清理会议态 + 停 MeetingAudioService
 *   - 主动 leave       清理会议态 + 停音频服务 + finish()
 *   - 主动 end         POST /meeting/end, 不等回执, 直接清理并 finish()
 */
@AndroidEntryPoint
class VoiceMeetingActivity : Hilt_VoiceMeetingActivity() {

    /**
     * Hilt injects this before onCreate's body runs. It is read only through http below.
     */
    @Inject lateinit var baseHttpClient: OkHttpClient
    /**
     * The client is built on first use, which is the end-meeting request. It is derived from the
     * injected client with 10 s connect and read timeouts, so it shares that client's connection
     * pool and dispatcher.
     */
    private val http: OkHttpClient by lazy {
        baseHttpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * All of these are assigned at the top of onCreate before any other use. A missing extra
     * becomes an empty string rather than null.
     */
    private lateinit var roomId: String
    private lateinit var joinUrl: String
    private lateinit var token: String
    private var isHost: Boolean = false
    private lateinit var hostNick: String
    private lateinit var groupId: String
    /**
     * Holds the current user's uid, passed in as launch's selfUid. It is sent as host_uid when the
     * meeting is ended and the screen uses it to form the host identity.
     */
    private lateinit var pgoldUid: String
    private lateinit var groupName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        joinUrl = intent.getStringExtra(EXTRA_JOIN_URL).orEmpty()
        token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
        isHost = intent.getBooleanExtra(EXTRA_IS_HOST, false)
        hostNick = intent.getStringExtra(EXTRA_HOST_NICK).orEmpty()
        groupId = intent.getStringExtra(EXTRA_GROUP_ID).orEmpty()
        pgoldUid = intent.getStringExtra(EXTRA_PGOLD_UID).orEmpty()
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME).orEmpty()

        // The room id, join URL and token are all required to connect. If any one is empty, the
        // activity finishes before registering the session or starting the service, yet onDestroy
        // will still call clear and stop.
        if (roomId.isEmpty() || joinUrl.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "会议参数不完整", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // 注册当前会议态到全局 registry
        ActiveMeetingSessionRegistry.setActive(
            roomId      = roomId,
            groupId     = groupId,
            groupName   = groupName.ifEmpty { hostNick.ifEmpty { "群语音会议" } },
            isHost      = isHost,
        )

        // 启动 MeetingAudioService; 包 runCatching, 服务异常时不阻塞 setContent
        runCatching {
            // This call receives the raw groupName. The registry and the screen instead fall back
            // to the host nick and then to the default title.
            MeetingAudioService.start(
                ctx      = this,
                roomId   = roomId,
                groupId  = groupId,
                groupName = groupName,
                hostNick = hostNick,
                joinUrl  = joinUrl,
                token    = token,
                isHost   = isHost,
                pgoldUid = pgoldUid,
            )
        }.onFailure {
            // A failure is only logged, so the screen still appears and connects on its own.
            android.util.Log.w("VoiceMeeting", "MeetingAudioService.start failed (continuing): ${it.message}")
        }

        // The title falls back from groupName to hostNick to a default label. For example, an
        // empty groupName with hostNick "abc" shows "abc".
        setContent {
            CallaViaTheme(false) {
                // Leaving and ending are passed in as activity method references, so the screen
                // never finishes the activity directly.
                VoiceMeetingScreen(
                    roomId    = roomId,
                    joinUrl   = joinUrl,
                    token     = token,
                    isHost    = isHost,
                    hostNick  = hostNick,
                    groupName = groupName.ifEmpty { hostNick.ifEmpty { "群语音会议" } },
                    pgoldUid  = pgoldUid,
                    onLeave   = this::leaveAndFinish,
                    onEndForAll = this::endMeetingForAll,
                )
            }
        }
    }

    /**
     * This also runs after leaveAndFinish or endMeetingForAll, so clear and stop can run twice.
     * runCatching keeps a repeated or failing stop from throwing out of onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 无论哪条路径退出, 都清理会议态并停音频服务
        ActiveMeetingSessionRegistry.clear()
        runCatching { MeetingAudioService.stop(this) }
    }

    /** 主动离开: 清理会议态 + 停音频服务 + 关闭 UI. */
    private fun leaveAndFinish() {
        // Cleanup runs before finish() so the registry is already cleared when control returns,
        // not only once destruction happens.
        ActiveMeetingSessionRegistry.clear()
        runCatching { MeetingAudioService.stop(this) }
        finish()
    }

    /** 主动结束: 调 server + UI 立即关闭 + 停音频服务 (不死等回执). */
    private fun endMeetingForAll() {
        // Building and enqueueing the request are wrapped together. If the IM manager lookup or
        // body building throws, the error is logged and the cleanup below still runs.
        runCatching {
            val mgr = openIMManagerFromContext(this)
            val accessToken = mgr.currentAccessToken
            val uid = mgr.getCurrentProgoldUserId()
            // The body carries the room id and this user's uid, e.g.
            // {"room_id":"r1","host_uid":"u9"}.
            val body = JSONObject().apply {
                put("room_id", roomId)
                put("host_uid", pgoldUid)
            }.toString()
            val reqB = Request.Builder()
                .url(MEETING_END_URL)
                .post(body.toRequestBody("application/json".toMediaType()))
            // Each header is added only when its value is non-empty, so the request can go out
            // without Authorization or the uid header.
            if (!accessToken.isNullOrEmpty()) reqB.addHeader("Authorization", "Bearer $accessToken")
            if (!uid.isNullOrEmpty()) reqB.addHeader("X-Progold-Uid", uid)
            val req = reqB.build()
            // enqueue returns at once and the callback runs on an OkHttp thread, so finish() below
            // does not wait for the reply. The callbacks only log, since the activity may already
            // be gone.
            http.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    android.util.Log.w("VoiceMeeting", "endMeetingForAll fail (UI 已 finish): ${e.message}")
                }
                override fun onResponse(call: Call, response: Response) {
                    // Closing the response releases its connection; the body is never read.
                    response.close()
                    android.util.Log.d("VoiceMeeting", "endMeetingForAll resp ${response.code}")
                }
            })
        }.onFailure {
            android.util.Log.w("VoiceMeeting", "endMeetingForAll threw: ${it.message}")
        }
        // 即使 HTTP 失败, 也先关闭 UI + 停服务
        ActiveMeetingSessionRegistry.clear()
        runCatching { MeetingAudioService.stop(this) }
        finish()
    }

    /**
     * The EXTRA keys are the contract between launch, which writes them, and onCreate, which reads
     * them.
     */
    companion object {
        private const val TAG = "VoiceMeeting"
        private const val MEETING_END_URL = "https://meeting.example/im/probe/meeting/end"

        const val EXTRA_ROOM_ID    = "room_id"
        const val EXTRA_JOIN_URL   = "join_url"
        const val EXTRA_TOKEN      = "token"
        const val EXTRA_IS_HOST    = "is_host"
        const val EXTRA_HOST_NICK  = "host_nick"
        const val EXTRA_GROUP_ID   = "group_id"
        const val EXTRA_PGOLD_UID  = "pgold_uid"
        const val EXTRA_GROUP_NAME = "group_name"

        /**
         * NEW_TASK lets callers without an activity context start this screen. CLEAR_TOP removes
         * activities above an existing instance in the task. selfUid is stored under the pgold uid
         * key.
         */
        fun launch(
            context:   Context,
            roomId:    String,
            joinUrl:   String,
            token:     String,
            isHost:    Boolean,
            hostName:  String,
            groupId:   String,
            selfUid:   String,
            groupName: String,
        ) {
            context.startActivity(
                Intent(context, VoiceMeetingActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(EXTRA_ROOM_ID,    roomId)
                    putExtra(EXTRA_JOIN_URL,   joinUrl)
                    putExtra(EXTRA_TOKEN,      token)
                    putExtra(EXTRA_IS_HOST,    isHost)
                    putExtra(EXTRA_HOST_NICK,  hostName)
                    putExtra(EXTRA_GROUP_ID,   groupId)
                    putExtra(EXTRA_PGOLD_UID,  selfUid)
                    putExtra(EXTRA_GROUP_NAME, groupName)
                },
            )
        }
    }
}

/**
 * 语音会议界面 (LiveKit, 仅音频).
 *
 * 设计要点:
 *  - speaker out 默认开启 (扬声器); 静音按钮翻转 mic-muted (mic-unmuted 即在说)
 */
@Composable
fun VoiceMeetingScreen(
    roomId: String,
    joinUrl: String,
    token: String,
    isHost: Boolean,
    hostNick: String,
    groupName: String,
    /** 当前用户 UID; 用于推导 lecture-mode 的 `host_<uid>` 身份. */
    pgoldUid: String,
    onLeave: () -> Unit,
    onEndForAll: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The room stays null until LiveKit.create returns. The dispose handler and the mic button use
    // it null-safely.
    var room by remember { mutableStateOf<Room?>(null) }
    // Starts true and is set false once, on success or failure. That change restarts the timer
    // effect keyed on it.
    var connecting by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Mirrors the local microphone. It is set true when publishing is not allowed or enabling
    // fails, and the button flips it only after setMicrophoneEnabled succeeds.
    var micMuted by remember { mutableStateOf(false) }
    var speakerOn by remember { mutableStateOf(true) }
    var elapsedSec by remember { mutableLongStateOf(0L) }
    var participants by remember { mutableStateOf<List<ParticipantItem>>(emptyList()) }
    // Holds the identity strings from the latest ActiveSpeakersChanged event.
    var activeSpeakers by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showEndConfirm by remember { mutableStateOf(false) }
    // lecture mode 状态 (由 Room.metadata 注入).
    var lectureModeEnabled by remember { mutableStateOf(false) }
    // Identities allowed to speak in lecture mode, taken from the room metadata.
    var lectureSpeakers by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The host identity is derived from the UID. A non-host uses its LiveKit local identity once
    // connected, so it can be matched against the speakers list.
    val myIdentity: String? = if (isHost) "host_$pgoldUid" else room?.localParticipant?.identity?.value
    // canPublish: 非 lecture → 全员可说; lecture → 仅 Host 或 speakers 列表.
    val canPublish = if (!lectureModeEnabled) true
        else isHost || (myIdentity != null && lectureSpeakers.contains(myIdentity))

    // remember keeps one AudioManager across recompositions. The speakerphone flag set on it is a
    // device-wide audio setting.
    val audioManager = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    // 录音权限申请 (Host 必须有)
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted && isHost) {
            // Only a host gets an error on denial; a listener carries on and is muted later by the
            // hasMic check. Once set, error hides the grid and controls even if the connect below
            // succeeds.
            error = "Host 必须授予麦克风权限"
            connecting = false
        }
    }

    // 进屏: 申请权限 + 接房
    LaunchedEffect(Unit) {
        // 权限门
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            // launch does not wait for the user's answer, so connecting proceeds while the dialog
            // is up.
            permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        // 默认扬声器外放
        runCatching { audioManager.isSpeakerphoneOn = true }

        try {
            // The room is stored before connecting so the dispose handler can disconnect it even
            // while connect is pending or after it fails.
            val r = LiveKit.create(ctx.applicationContext)
            room = r
            // Subscribe to LiveKit room events
            scope.launch {
                // The collector runs in the composition's scope and is cancelled when the screen
                // leaves. After every event it rebuilds participants from the micMuted and
                // activeSpeakers values current at that moment.
                r.events.collect { event ->
                    when (event) {
                        is RoomEvent.ActiveSpeakersChanged -> {
                            // Speakers without an identity are dropped.
                            activeSpeakers = event.speakers.mapNotNull { it.identity?.value }.toSet()
                        }
                        is RoomEvent.RoomMetadataChanged -> {
                            // Only the lecture flags change here, and canPublish follows them on
                            // recomposition. The microphone state is left as it is.
                            val parsed = parseLectureMetadata(event.newMetadata)
                            lectureModeEnabled = parsed.first
                            lectureSpeakers = parsed.second
                        }
                        else -> {}
                    }
                    // Generic re-snapshot on any event
                    participants = rebuildParticipants(isHost, hostNick, activeSpeakers, micMuted, r)
                }
            }
            // With autoSubscribe, LiveKit subscribes to remote tracks as they are published.
            val connectOptions = ConnectOptions(
                autoSubscribe = true
            )
            // Suspends until connected. A throw skips to the catch, which sets error and clears
            // connecting.
            r.connect(joinUrl, token, connectOptions)
            // 连接成功后读取 room.metadata 应用 lecture mode.
            connecting = false
            // Reading metadata once after connect applies the lecture state present at join time,
            // before any change event arrives.
            val parsed = parseLectureMetadata(r.metadata)
            lectureModeEnabled = parsed.first
            lectureSpeakers = parsed.second
            // 显式订阅远端音轨.
            r.remoteParticipants.values.forEach { remote ->
                remote.trackPublications.values.forEach { pub ->
                    val rPub = pub as? RemoteTrackPublication
                    // Comparing with != true also catches a null value. Each failure is ignored so
                    // one track does not stop the rest.
                    if (rPub != null && rPub.subscribed != true) {
                        runCatching { rPub.setSubscribed(true) }
                    }
                }
            }
            // Permission is read again because the request launched earlier may have been answered
            // by now.
            val hasMic = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.RECORD_AUDIO
                )
            // 重算 canPublish (避免引用 stale val).
            val canSpeakOnOpen = !(lectureModeEnabled && !isHost)
            // The effect's captured canPublish is stale, so the just-parsed lectureModeEnabled is
            // used directly. A non-host in lecture mode starts muted even if listed as a speaker.
            // A host with permission gets the mic enabled.
            if (!hasMic || !canSpeakOnOpen) {
                // 权限没过或 lecture 听众 — 保持 mic muted, 但订阅 audio 不阻.
                micMuted = true
            } else {
                // A failure here leaves the microphone off, so micMuted is set to match.
                runCatching { r.localParticipant.setMicrophoneEnabled(true) }
                    .onFailure { micMuted = true }
            }
            // Initial UI snapshot
            participants = rebuildParticipants(isHost, hostNick, activeSpeakers, micMuted, r)
        } catch (e: Throwable) {
            // The full exception goes to the log, and only the mapped text is shown.
            Log.e("VoiceMeeting", "connect failed", e)
            error = sanitizeMeetingError(e.message)
            connecting = false
        }
    }

    // 计时器
    LaunchedEffect(connecting) {
        // Counting starts only after a successful connect and runs until the effect is cancelled.
        // Elapsed time is derived from the wall clock, so late delays do not accumulate drift: 125
        // 000 ms gives 125 s.
        if (!connecting && error == null) {
            val started = System.currentTimeMillis()
            while (true) {
                elapsedSec = (System.currentTimeMillis() - started) / 1000
                delay(1_000)
            }
        }
    }

    // 监听 MeetingAudioService.hangupSignalGen, 任何渠道触发的 leave 都自动关闭 UI.
    LaunchedEffect(Unit) {
        // The baseline is captured when the effect starts and polled every 500 ms. Any later
        // change triggers the leave, while a value that changed before this screen opened does
        // not.
        val initial = MeetingAudioService.hangupSignalGen
        while (true) {
            delay(500)
            if (MeetingAudioService.hangupSignalGen != initial) {
                Toast.makeText(ctx, "已退出会议", Toast.LENGTH_SHORT).show()
                // onLeave clears the registry, stops the service and finishes the activity.
                onLeave()
                break
            }
        }
    }

    // 离屏时断开房间
    DisposableEffect(Unit) {
        onDispose {
            // If the room is still null, nothing is disconnected.
            room?.disconnect()
        }
    }

    // 整屏浅橙渐变
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFFFF3E5),
                        Color(0xFFFFE5CC)
                    )
                )
            )
    ) {
        // Top bar: 会议名 + 主持人
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 离开按钮
            IconButton(onClick = onLeave) {
                // This top-bar button leaves without confirmation even for the host, unlike the
                // bottom end button.
                Icon(Icons.Filled.CallEnd, contentDescription = null)
            }
            Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
            Column(Modifier.weight(1f)) {
                Text(
                    text = groupName,
                    color = Color(0xFF333333),
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (isHost) "我是主持人" else "听 $hostNick 主持",
                    color = Color(0xFF888888),
                    fontSize = ExchangeStyle.Type.captionSmall
                )
            }
        }

        // lecture mode 听众提示条 (canPublish=false 时显示).
        if (lectureModeEnabled && !canPublish && !connecting && error == null) {
            // The banner shows only for a connected, error-free listener in lecture mode.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFE082))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "🎤 讲座模式 · 仅主持人和主讲发言",
                    color = Color(0xFF6D4C00),
                    fontSize = ExchangeStyle.Type.caption,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 大号 MM:SS 计时
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Minutes are not capped: elapsedSec 3725 gives 62 and 5, shown as 62:05.
            val mm = elapsedSec / 60
            val ss = elapsedSec % 60
            Text(
                text = "%02d:%02d".format(mm, ss),
                color = Color(0xFFE07B00),
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // 主区: 参会者网格
        Box(modifier = Modifier.weight(1f)) {
            // Connecting takes precedence over error, and error over the grid.
            if (connecting) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = CallaViaTheme.ex.orange)
                        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                        Text(
                            text = "连接中…",
                            color = Color(0xFF666666),
                            fontSize = ExchangeStyle.Type.bodySmall
                        )
                    }
                }
            } else if (error != null) {
                Box(
                    Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = error!!,
                            color = Color(0xFFD32F2F),
                            fontSize = ExchangeStyle.Type.body
                        )
                        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
                        Button(onClick = onLeave) {
                            Text("返回")
                        }
                    }
                }
            } else {
                // 参会者网格
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Tiles are keyed by identity, so keys must be unique within the list,
                    // including the local fallback "me".
                    items(participants, key = { it.identity }) { p ->
                        ParticipantTile(p)
                    }
                }
            }
        }

        // 底部按钮条
        if (!connecting && error == null) {
            // The controls are hidden while connecting or when an error is set.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 静音 / 取消静音
                CircleControl(
                    icon = if (micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    label = when {
                        // The lecture restriction is checked before mute state, so a blocked user
                        // sees the blocked label whatever micMuted holds.
                        !canPublish -> "禁麦"
                        micMuted -> "已静音"
                        else -> "正在说"
                    },
                    color = when {
                        !canPublish -> Color(0xFF9E9E9E)
                        micMuted -> Color(0xFFAAAAAA)
                        else -> Color(0xFFFFA726)
                    },
                    onClick = {
                        // lecture listener 不允许切麦.
                        if (!canPublish) {
                            // A blocked user only gets a toast, and the room is not touched.
                            Toast
                                .makeText(ctx, "讲座模式 · 仅主讲可发言", Toast.LENGTH_SHORT)
                                .show()
                            return@CircleControl
                        }
                        room?.let { r ->
                            scope.launch {
                                // The target state comes from micMuted at click time, and micMuted
                                // changes only on success so the icon matches the real mic.
                                val muted = !micMuted
                                runCatching { r.localParticipant.setMicrophoneEnabled(!muted) }
                                    .onSuccess { micMuted = muted }
                                    .onFailure { Log.e("VoiceMeeting", "toggle mic failed", it) }
                            }
                        }
                    }
                )
                // 扬声器/听筒切换
                CircleControl(
                    icon = if (speakerOn) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                    label = if (speakerOn) "扬声器" else "听筒",
                    color = Color(0xFFB0BEC5),
                    onClick = {
                        speakerOn = !speakerOn
                        runCatching { audioManager.isSpeakerphoneOn = speakerOn }
                    }
                )
                // 结束 / 离开
                CircleControl(
                    icon = Icons.Filled.CallEnd,
                    label = if (isHost) "结束会议" else "离开",
                    color = Color(0xFFE53935),
                    onClick = {
                        if (isHost) showEndConfirm = true
                        else onLeave()
                    }
                )
            }
        }
    }

    // Host 确认: 全员踢出
    if (showEndConfirm) {
        // Confirming closes the dialog, then onEndForAll posts the end request and finishes the
        // activity.
        ExchangeAlertDialog(
            onDismiss = { showEndConfirm = false },
            title = "结束会议?",
            text = "结束后所有参与者都会被踢出.",
            confirmText = "确定结束",
            onConfirm = {
                showEndConfirm = false
                onEndForAll()
            },
            dismissText = "取消",
            onDismissText = { showEndConfirm = false }
        )
    }
}

/**
 * Builds a fresh snapshot with the local participant first, followed by remotes in the map's
 * iteration order. It reads the room directly, so it can run from the event collector and after
 * connect.
 */
internal fun rebuildParticipants(
    isHost: Boolean,
    hostNick: String,
    activeSpeakers: Set<String>,
    micMuted: Boolean,
    r: Room
): List<ParticipantItem> {
    val items = mutableListOf<ParticipantItem>()
    val local = r.localParticipant
    // The identity falls back to "me" when absent. The name falls back to hostNick for a host or
    // the local label otherwise.
    items.add(
        ParticipantItem(
            identity = local.identity?.value ?: "me",
            name = local.name?.takeIf { it.isNotBlank() } ?: if (isHost) hostNick else "我",
            isLocal = true,
            isSpeaking = activeSpeakers.contains(local.identity?.value),
            isMuted = micMuted
        )
    )
    for ((_, p) in r.remoteParticipants) {
        // Remotes without an identity are left out of the list.
        val id = p.identity?.value ?: continue
        // A remote counts as muted when none of its publications is an unmuted audio track,
        // including when it has no publications at all.
        val muted = p.trackPublications.values.all {
            // Kind is matched through toString, case-insensitively. A remote with only a video
            // track is muted; one with an unmuted audio track and a muted video track is not.
            it.kind?.toString()?.equals("AUDIO", ignoreCase = true) != true || it.muted
        }
        items.add(
            ParticipantItem(
                identity = id,
                name = p.name?.takeIf { it.isNotBlank() } ?: id,
                isLocal = false,
                isSpeaking = activeSpeakers.contains(id),
                isMuted = muted
            )
        )
    }
    return items
}

/**
 * Draws a 56 dp circle with an orange ring while speaking, an avatar or the name's initial, and a
 * mute badge in the corner.
 */
@Composable
private fun ParticipantTile(p: ParticipantItem) {
    val ringColor = if (p.isSpeaking) Color(0xFFFFA726) else Color.Transparent
    Column(
        modifier = Modifier.padding(ExchangeStyle.Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .border(3.dp, ringColor, CircleShape)
                .background(Color(0xFFFFCC80)),
            contentAlignment = Alignment.Center
        ) {
            if (!p.avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(p.avatarUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = p.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // An empty name shows "?".
                Text(
                    text = p.name.firstOrNull()?.toString() ?: "?",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // 静音角标
            if (p.isMuted) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF666666)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.MicOff,
                        contentDescription = "muted",
                        modifier = Modifier.size(11.dp),
                        tint = Color.White
                    )
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
        // Names longer than 8 characters are cut with no ellipsis.
        Text(
            text = p.name.take(8),
            color = Color(0xFF333333),
            fontSize = ExchangeStyle.Type.captionSmall,
            maxLines = 1
        )
        if (p.isLocal) {
            Text(
                text = "(我)",
                color = Color(0xFF888888),
                fontSize = ExchangeStyle.Type.micro
            )
        }
    }
}

// ── lecture mode helpers ──
//
// Room.metadata 格式: `{"lecture_mode":true,"speakers":[...]}`.
// 客户端连接后读 `room.metadata` 的状态 + speakers 列表来决定自己是否可发言.
// Host 身份: `host_<uid>`.

/** 解析 Room.metadata. metadata 形如 `{"lecture_mode":true,"speakers":[...]}` 或 null. */
internal fun parseLectureMetadata(metadata: String?): Pair<Boolean, Set<String>> {
    // Null or blank metadata means lecture mode is off and there are no speakers.
    if (metadata.isNullOrBlank()) return Pair(false, emptySet())
    // Any parse failure, such as metadata that is not a JSON object, gives the same default, so
    // malformed metadata disables lecture mode.
    return try {
        val obj = JSONObject(metadata)
        val enabled = obj.optBoolean("lecture_mode", false)
        val arr = obj.optJSONArray("speakers")
        val speakers = mutableSetOf<String>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Blank entries are skipped: ["host_1", "", "u2"] gives {host_1, u2}. Duplicates
                // collapse in the set.
                val s = arr.optString(i)
                if (!s.isNullOrBlank()) speakers.add(s)
            }
        }
        Pair(enabled, speakers)
    } catch (_: Throwable) {
        Pair(false, emptySet())
    }
}

/** 把 raw 错误转成人话; 工程细节进 Log.e, 此处只给客户看。 */
private fun sanitizeMeetingError(raw: String?): String = when {
    // Checks run in order and the first match wins. For example, "SSL handshake timed out" maps to
    // the timeout message, because timeout is checked before ssl.
    raw.isNullOrBlank() -> "连接失败, 请重试"
    raw.lowercase().contains("cleartext") -> "网络配置不允许连接, 请重启 App 重试"
    raw.lowercase().contains("timeout") || raw.lowercase().contains("timed out") -> "连接超时, 请检查网络后重试"
    raw.lowercase().contains("unable to resolve") || raw.lowercase().contains("unknownhost") -> "网络异常, 请检查 Wi-Fi/数据"
    raw.lowercase().contains("ssl") || raw.lowercase().contains("certificate") || raw.lowercase().contains("handshake") -> "安全握手失败, 请重启 App"
    raw.lowercase().contains("connect failed") || raw.lowercase().contains("connection refused") -> "服务暂不可用, 请稍后再试"
    raw.lowercase().contains("403") || raw.lowercase().contains("forbidden") -> "无权进入此会议"
    // Token is checked last, so "403 invalid token" maps to the forbidden message.
    raw.lowercase().contains("token") -> "登录态失效, 请重启 App"
    else -> "连接失败, 请重试"
}

/**
 * The whole 64 dp circle is clickable, and the label doubles as the icon's content description.
 */
@Composable
private fun CircleControl(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(28.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        Text(
            text = label,
            color = Color(0xFF333333),
            fontSize = ExchangeStyle.Type.caption
        )
    }
}
