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

    @Inject lateinit var baseHttpClient: OkHttpClient
    /**
     * Built lazily because Hilt injects baseHttpClient only during super.onCreate. newBuilder
     * shares the base client's pool and dispatcher but caps connect and read at 10 seconds.
     */
    private val http: OkHttpClient by lazy {
        baseHttpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private lateinit var roomId: String
    private lateinit var joinUrl: String
    private lateinit var token: String
    private var isHost: Boolean = false
    private lateinit var hostNick: String
    private lateinit var groupId: String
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

        // orEmpty maps missing extras to "", so this single check rejects both absent and blank
        // values. onDestroy still runs after this finish and clears the registry, even though
        // setActive was never called.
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
            // The service receives the raw groupName. Only the registry and the screen get the
            // fallback of groupName, then hostNick, then the default title.
            MeetingAudioService.start(
                context  = this,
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
            // Start failures are only logged. The screen still opens without the audio service.
            android.util.Log.w("VoiceMeeting", "MeetingAudioService.start failed (continuing): ${it.message}")
        }

        setContent {
            CallaViaTheme(false) {
                VoiceMeetingScreen(
                    roomId    = roomId,
                    joinUrl   = joinUrl,
                    token     = token,
                    isHost    = isHost,
                    hostNick  = hostNick,
                    groupName = groupName.ifEmpty { hostNick.ifEmpty { "群语音会议" } },
                    pgoldUid  = pgoldUid,
                    onLeave   = this::leaveAndFinish,
                    onEnd     = this::endMeetingForAll,
                )
            }
        }
    }

    override fun onDestroy() {
        // This also runs after leaveAndFinish or endMeetingForAll, so clear and stop execute twice
        // on those paths. runCatching keeps a stop failure from escaping onDestroy.
        super.onDestroy()
        // 无论哪条路径退出, 都清理会议态并停音频服务
        ActiveMeetingSessionRegistry.clear()
        runCatching { MeetingAudioService.stop(this) }
    }

    /** 主动离开: 清理会议态 + 停音频服务 + 关闭 UI. */
    private fun leaveAndFinish() {
        ActiveMeetingSessionRegistry.clear()
        runCatching { MeetingAudioService.stop(this) }
        finish()
    }

    /** 主动结束: 调 server + UI 立即关闭 + 停音频服务 (不死等回执). */
    private fun endMeetingForAll() {
        // The request is enqueued asynchronously and the activity finishes right away. Both
        // callbacks fire later on an OkHttp thread and only log, so nothing touches the UI.
        runCatching {
            val mgr = openIMManagerFromContext(this)
            val accessToken = mgr.getCurrentAccessToken()
            val uid = mgr.getCurrentProgoldUserId()
            val body = JSONObject().apply {
                put("room_id", roomId)
                put("host_uid", pgoldUid)
            }.toString()
            val reqB = Request.Builder()
                .url(MEETING_END_URL)
                .post(body.toRequestBody("application/json".toMediaType()))
            // Auth headers are attached only when present. Without them the request is still sent.
            if (!accessToken.isNullOrEmpty()) reqB.addHeader("Authorization", "Bearer $accessToken")
            if (!uid.isNullOrEmpty()) reqB.addHeader("X-Progold-Uid", uid)
            val req = reqB.build()
            http.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    android.util.Log.w("VoiceMeeting", "endMeetingForAll fail (UI 已 finish): ${e.message}")
                }
                override fun onResponse(call: Call, response: Response) {
                    // Closing releases the connection back to the pool. The status code stays
                    // readable afterwards because it is not part of the body.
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
        // Runs regardless of the HTTP outcome or any exception thrown while building the request.
        finish()
    }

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

        fun launch(
            context:   Context,
            roomId:    String,
            joinUrl:   String,
            token:     String,
            isHost:    Boolean,
            hostNick:  String,
            groupId:   String,
            pgoldUid:  String,
            groupName: String,
        ) {
            context.startActivity(
                Intent(context, VoiceMeetingActivity::class.java).apply {
                    // NEW_TASK lets a non-Activity context start this. CLEAR_TOP removes
                    // activities stacked above an existing instance in that task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(EXTRA_ROOM_ID,    roomId)
                    putExtra(EXTRA_JOIN_URL,   joinUrl)
                    putExtra(EXTRA_TOKEN,      token)
                    putExtra(EXTRA_IS_HOST,    isHost)
                    putExtra(EXTRA_HOST_NICK,  hostNick)
                    putExtra(EXTRA_GROUP_ID,   groupId)
                    putExtra(EXTRA_PGOLD_UID,  pgoldUid)
                    putExtra(EXTRA_GROUP_NAME, groupName)
                },
            )
        }
    }
}
