/*
 * Starts or joins a group voice meeting by POSTing a JSON request to the meeting server and, on
 * success, opening VoiceMeetingActivity with the room data it returns. Both suspend functions run
 * on Dispatchers.IO and read the current user id, access token and numeric id from the manager
 * returned by openIMManagerFromContext. They send them as the bearer token and X-Progold-Uid
 * header, then parse a code/msg/data envelope and switch to Main to launch the activity. They
 * share one lazily built OkHttpClient, and any thrown error is caught and returned as
 * Result.failure.
 */
package org.callavia.phoneos.social.meeting

import android.content.Context
import android.util.Log
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.callavia.phoneos.social.openIMManagerFromContext

/**
 * 语音会议发起 / 入场辅助。
 * - 主持人发起: POST {PROBE_SERVER}/im/probe/meeting/start
 * - 群成员加入: POST {PROBE_SERVER}/im/probe/meeting/join
 */
object VoiceMeetingLauncher {
    private const val TAG = "VoiceMeetingLauncher"
    private const val START_URL = "https://meeting.example/im/probe/meeting/start"
    private const val JOIN_URL = "https://meeting.example/im/probe/meeting/join"
    private val jsonMt = "application/json".toMediaType()

    /**
     * Volatile so the unlocked first read in getHttp sees a client fully built by another thread.
     */
    @Volatile private var cachedHttp: OkHttpClient? = null

    /**
     * Double-checked locking: the fast path returns the cached client, and the second check inside
     * the lock stops two racing callers from each building one.
     */
    private fun getHttp(context: Context): OkHttpClient {
        cachedHttp?.let { return it }
        synchronized(this) {
            cachedHttp?.let { return it }
            val appCtx = context.applicationContext
            val ep = EntryPointAccessors.fromApplication(
                appCtx,
                VoiceMeetingHttpEntryPoint::class.java,
            )
            // newBuilder derives from the Hilt-provided base client and only overrides the
            // timeouts: 15 s to connect, 20 s to read.
            val built = ep.baseHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            cachedHttp = built
            return built
        }
    }

    /** 主持人发起会议: 调服务端创建房间 → 打开 VoiceMeetingActivity */
    suspend fun startAsHost(
        context: Context,
        groupId: String,
        groupName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Missing login state returns early with its own message before any request is sent;
        // network, parse and launch errors fall through to the outer catch.
        try {
            Log.i(TAG, "startAsHost: groupId=$groupId groupName=$groupName")

            // 通过 OpenIMManager accessor 取主持人的社区 ProGold UID + token.
            val mgr = openIMManagerFromContext(context)
            // Checked in order: user id, then token, then numeric id. The first null decides which
            // failure message is returned.
            val pgoldUid: String = mgr.getCurrentUser()
                ?: return@withContext Result.failure(Exception("社区未登录, 请先回社区 tab 等连接成功后再发起"))
            val progoldToken: String = mgr.currentAccessToken
                ?: return@withContext Result.failure(Exception("ProGold 登录态丢失, 请重启 App"))
            // X-Progold-Uid header 用 ProGold 用户 id, 跟 pgoldUid 区分.
            val pgoldNumericId: String = mgr.getCurrentProgoldUserId()
                ?: return@withContext Result.failure(Exception("ProGold UID 丢失, 请重启 App"))
            android.util.Log.i(TAG, "startAsHost: pgoldUid=$pgoldUid hasToken=true")

            // Produces a body like {"group_id":"g1","host_uid":"u1"}.
            val reqBody = JSONObject().apply {
                put("group_id", groupId)
                put("host_uid", pgoldUid)
            }.toString()

            val req = Request.Builder()
                .url(START_URL)
                .addHeader("Authorization", "Bearer $progoldToken")
                .addHeader("X-Progold-Uid", pgoldNumericId)
                .post(reqBody.toRequestBody(jsonMt))
                .build()

            // execute blocks the calling thread, which is acceptable because this runs on
            // Dispatchers.IO.
            val resp = getHttp(context).newCall(req).execute()
            resp.use { r ->
                val text = r.body?.string().orEmpty()
                // 响应体含 hostToken, 只记长度
                android.util.Log.i(TAG, "startAsHost resp HTTP=${r.code} bodyLength=${text.length}")
                // A body that is not JSON becomes a failure naming the HTTP code, rather than
                // throwing.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (json == null) return@withContext Result.failure(Exception("发起失败 (HTTP ${r.code} 非 JSON)"))
                // Fails on a non-2xx status or on a code that is anything but 0; a missing code
                // reads as -1. The message falls back from msg to message to a generic text. For
                // example, HTTP 200 with {"code":3} gives the generic text with "HTTP 200".
                if (!r.isSuccessful || json.optInt("code", -1) != 0) {
                    val msg = json.optString("msg").ifBlank { json.optString("message") }
                        .ifBlank { "发起失败 HTTP ${r.code}" }
                    return@withContext Result.failure(Exception(msg))
                }
                val data = json.optJSONObject("data")
                    ?: return@withContext Result.failure(Exception("响应 data 字段缺失"))
                // optString returns "" for an absent key, so the emptiness check below also covers
                // missing fields.
                val roomId = data.optString("roomId")
                val joinUrl = data.optString("joinUrl")
                val hostToken = data.optString("hostToken")
                if (roomId.isEmpty() || joinUrl.isEmpty() || hostToken.isEmpty()) {
                    // Logs only which fields are empty, never their values.
                    android.util.Log.e(TAG, "missing fields: roomId=${roomId.isEmpty()} joinUrl=${joinUrl.isEmpty()} hostToken=${hostToken.isEmpty()}")
                    return@withContext Result.failure(Exception("服务端返回字段不完整"))
                }
                android.util.Log.i(TAG, "startAsHost OK roomId=$roomId, launching VoiceMeetingActivity")
                // The activity is launched on the main thread. Any launch error is rethrown with
                // its message and turned into Result.failure by the outer catch.
                withContext(Dispatchers.Main) {
                    try {
                        VoiceMeetingActivity.launch(
                            context = context,
                            roomId = roomId,
                            joinUrl = joinUrl,
                            token = hostToken,
                            isHost = true,
                            hostName = pgoldUid,
                            groupId = groupId,
                            selfUid = pgoldUid,
                            groupName = groupName
                        )
                    } catch (e: Throwable) {
                        android.util.Log.e(TAG, "VoiceMeetingActivity.launch threw", e)
                        // 带上原因抛出, 由外层转成 Result.failure
                        throw Exception("启动会议页失败: ${e.message ?: e.javaClass.simpleName}")
                    }
                }
                // roomId is returned only after the activity launch has completed without
                // throwing.
                Result.success(roomId)
            }
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "startAsHost fail", t)
            Result.failure(t)
        }
    }

    /** 群成员加入会议: 调服务端拿 token → 打开会议页 */
    suspend fun joinAsAudience(
        context: Context,
        roomId: String,
        groupId: String,
        groupName: String,
        hostNick: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Follows the same flow as startAsHost, but with different request fields, response fields
        // and error handling.
        try {
            val mgr = openIMManagerFromContext(context)
            val pgoldUid = mgr.getCurrentUser()
                ?: return@withContext Result.failure(Exception("社区未登录"))
            val progoldToken = mgr.currentAccessToken
                ?: return@withContext Result.failure(Exception("ProGold token 未就绪"))
            val pgoldNumericId: String = mgr.getCurrentProgoldUserId()
                ?: return@withContext Result.failure(Exception("ProGold UID 未就绪"))

            // Produces a body like {"room_id":"r1","user_uid":"u1"}.
            val reqBody = JSONObject().apply {
                put("room_id", roomId)
                put("user_uid", pgoldUid)
            }.toString()

            val req = Request.Builder()
                .url(JOIN_URL)
                .addHeader("Authorization", "Bearer $progoldToken")
                .addHeader("X-Progold-Uid", pgoldNumericId)
                .post(reqBody.toRequestBody(jsonMt))
                .build()

            val resp = getHttp(context).newCall(req).execute()
            resp.use { r ->
                val text = r.body?.string().orEmpty()
                // Unlike startAsHost, a non-JSON body throws here, and the outer catch returns
                // that exception as the failure.
                val json = JSONObject(text)
                if (!r.isSuccessful || json.optInt("code", -1) != 0) {
                    // Reads only "message". The fallback text is used only when the key is absent;
                    // an empty message yields an empty error text.
                    return@withContext Result.failure(Exception(json.optString("message", "加入失败")))
                }
                val data = json.optJSONObject("data")
                    ?: return@withContext Result.failure(Exception("data 缺失"))
                val joinUrl = data.optString("joinUrl")
                // The join response carries its credential under "token", while the start response
                // uses "hostToken".
                val joinToken = data.optString("token")
                if (joinUrl.isEmpty() || joinToken.isEmpty()) {
                    return@withContext Result.failure(Exception("响应字段缺失"))
                }

                withContext(Dispatchers.Main) {
                    // Not wrapped in its own try, so a launch error goes straight to the outer
                    // catch. hostName comes from the caller's hostNick, whereas the host path
                    // passes its own uid.
                    VoiceMeetingActivity.launch(
                        context = context,
                        roomId = roomId,
                        joinUrl = joinUrl,
                        token = joinToken,
                        isHost = false,
                        hostName = hostNick,
                        groupId = groupId,
                        selfUid = pgoldUid,
                        groupName = groupName
                    )
                }
                // Success is reported only after the activity launch returns.
                Result.success(Unit)
            }
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "joinAsAudience fail", t)
            Result.failure(t)
        }
    }
}
