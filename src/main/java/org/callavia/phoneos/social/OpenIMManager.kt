package org.callavia.phoneos.social

import android.content.Context
import dagger.hilt.android.EntryPointAccessors
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.json.JSONArray
import org.json.JSONObject

/** The app's OpenIMManager singleton, for code that Hilt does not inject. */
fun openIMManagerFromContext(ctx: Context): OpenIMManager =
    EntryPointAccessors.fromApplication(ctx.applicationContext, OpenIMManagerEntryPoint::class.java).openIMManager()

/**
 * The IM session of the signed-in ProGold user: OpenIM SDK login (as `pgold_<uid>`), conversations, history,
 * sends and read marks through the SDK, and the group and friend calls that go through the im-proxy.
 */
@Singleton
class OpenIMManager @Inject constructor(private val baseHttpClient: OkHttpClient) {

    data class FriendInfo(
        val userID: String,
        val nickname: String,
        val faceURL: String?,
        val remark: String?,
        val name: String,
        val isOnline: Boolean,
    )

    internal val _conversations = MutableStateFlow<List<ConversationInfo>>(emptyList())
    val conversations: StateFlow<List<ConversationInfo>> = _conversations.asStateFlow()
    internal val _totalUnread = MutableStateFlow(0)
    val totalUnread: StateFlow<Int> = _totalUnread.asStateFlow()
    private val _friends = MutableStateFlow<List<FriendInfo>>(emptyList())
    val friends: StateFlow<List<FriendInfo>> = _friends.asStateFlow()

    private val _newMessage = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    val newMessage: Flow<Message> = _newMessage.asSharedFlow()
    private val _conversationChanged = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val conversationChanged: Flow<String> = _conversationChanged.asSharedFlow()

    @Volatile var loggedIn: Boolean = false
    @Volatile private var imUserId: String? = null
    @Volatile private var exchangeRepository: ExchangeRepository? = null

    private val sdk: OpenIMClient get() = OpenIMClient.getInstance()

    fun getHttpClient(): OkHttpClient = baseHttpClient

    /** The IM user id (`pgold_<uid>`) once logged in. */
    fun getCurrentUser(): String? = if (loggedIn) imUserId else null

    val currentAccessToken: String? get() = exchangeRepository?.authManager?.getAccessToken()

    fun getCurrentProgoldUserId(): String? = exchangeRepository?.getUserId()?.takeIf { it > 0 }?.toString()

    /**
     * Logs the ProGold user of the exchange session into the IM SDK and hands the SDK's new messages and
     * changed conversations on to [newMessage] and [conversationChanged]. Throws when no one is signed in.
     */
    suspend fun login(context: Context) {
        exchangeRepository = EntryPointAccessors
            .fromApplication(context.applicationContext, IMAuthEntryPoint::class.java).exchangeRepository()
        val uid = getCurrentProgoldUserId() ?: throw Exception("ProGold userId not set")
        val token = currentAccessToken ?: throw Exception("ProGold accessToken not set")
        sdk.messageManager.setAdvancedMsgListener { _newMessage.tryEmit(it) }
        sdk.conversationManager.setOnConversationListener { changed ->
            changed.forEach { _conversationChanged.tryEmit(it.conversationID) }
        }
        imUserId = "pgold_$uid"
        suspendCancellableCoroutine { cont -> sdk.login(LoginSdkCallback(cont, this), "pgold_$uid", token) }
    }

    fun logout() {
        sdk.logout(LogoutCallback())
        loggedIn = false
        imUserId = null
        _conversations.value = emptyList()
        _totalUnread.value = 0
        _friends.value = emptyList()
    }

    // === Conversations ===

    suspend fun loadConversations() {
        suspendCancellableCoroutine { cont -> sdk.conversationManager.getAllConversationList(LoadConversationsCallback(cont, this)) }
    }

    suspend fun getOneConversation(sourceID: String, sessionType: Int): ConversationInfo? =
        suspendCancellableCoroutine { cont ->
            sdk.conversationManager.getOneConversation(GetOneConversationCallback(sourceID, sessionType, cont), sourceID, sessionType)
        }

    /** Oldest first: up to [count] messages before [startMsg], or the newest when it is null. */
    suspend fun getHistory(conversationId: String, startMsg: Message?, count: Int): List<Message> =
        suspendCancellableCoroutine { cont ->
            sdk.messageManager.getAdvancedHistoryMessageList(GetHistoryCallback(cont), conversationId, startMsg, count)
        }

    /** Marks the conversation read and reloads the list, so its unread count reads 0. */
    suspend fun markConversationRead(conversationId: String) {
        suspendCancellableCoroutine<Unit> { cont ->
            val inner = MarkConversationReadCallback(conversationId)
            sdk.messageManager.markConversationMessageAsRead(object : OnBase<String> {
                override fun onError(code: Int, error: String?) { inner.onError(code, error); if (cont.isActive) cont.resume(Unit) }
                override fun onSuccess(data: String?) { inner.onSuccess(data); if (cont.isActive) cont.resume(Unit) }
            }, conversationId)
        }
        loadConversations()
    }

    suspend fun markGroupRead(groupId: String) {
        sdk.messageManager.markConversationMessageAsRead(MarkGroupReadCallback(), "sg_$groupId")
    }

    suspend fun setConversationPinned(conversationId: String, pinned: Boolean): Boolean =
        suspendCancellableCoroutine { cont ->
            sdk.conversationManager.pinConversation(SetConversationPinnedCallback(cont), conversationId, pinned)
        }

    suspend fun deleteConversationAndDeleteAllMsg(conversationId: String): Boolean =
        suspendCancellableCoroutine { cont ->
            sdk.conversationManager.deleteConversationAndDeleteAllMsg(DeleteConversationCallback(cont), conversationId)
        }

    // === Friends ===

    suspend fun loadFriends() {
        val list = suspendCancellableCoroutine<List<io.openim.android.sdk.models.FriendInfo>?> { cont ->
            sdk.friendshipManager.getFriendList(object : OnBase<List<io.openim.android.sdk.models.FriendInfo>> {
                override fun onError(code: Int, error: String?) {
                    if (cont.isActive) cont.resume(null)
                }
                override fun onSuccess(data: List<io.openim.android.sdk.models.FriendInfo>?) {
                    if (cont.isActive) cont.resume(data ?: emptyList())
                }
            })
        } ?: return
        _friends.value = list.map { f ->
            val nickname = f.nickname ?: f.userID
            FriendInfo(f.userID, nickname, f.faceURL, f.remark, f.remark?.takeIf { it.isNotBlank() } ?: nickname, false)
        }
    }

    // === Sending ===

    private suspend fun send(
        message: Message,
        recvID: String?,
        groupID: String?,
        callback: (CancellableContinuation<Message?>) -> OnMsgSendCallback,
    ): Message? = suspendCancellableCoroutine { cont -> sdk.messageManager.sendMessage(callback(cont), message, recvID, groupID) }

    suspend fun sendTextMessage(text: String, recvID: String? = null, groupID: String? = null): Message? =
        send(sdk.messageManager.createTextMessage(text), recvID, groupID, ::SendTextMessageCallback)

    suspend fun sendDirectMessage(userId: String, text: String): Message? =
        send(sdk.messageManager.createTextMessage(text), userId, null, ::SendDirectMessageCallback)

    suspend fun sendImageMessage(sourcePicturePath: String, recvID: String? = null, groupID: String? = null): Message? =
        send(sdk.messageManager.createImageMessageFromFullPath(sourcePicturePath), recvID, groupID, ::SendImageMessageCallback)

    suspend fun sendSoundMessage(path: String, durationSec: Long, recvID: String? = null, groupID: String? = null): Message? =
        send(sdk.messageManager.createSoundMessageFromFullPath(path, durationSec), recvID, groupID, ::SendSoundMessageCallback)

    suspend fun sendVideoMessage(
        path: String,
        mime: String,
        durSec: Long,
        thumbPath: String,
        userId: String? = null,
        groupId: String? = null,
    ): Message? = send(
        sdk.messageManager.createVideoMessageFromFullPath(path, mime, durSec, thumbPath), userId, groupId, ::SendVideoMessageCallback,
    )

    suspend fun sendFileMessage(path: String, name: String, recvID: String? = null, groupID: String? = null): Message? =
        send(sdk.messageManager.createFileMessageFromFullPath(path, name), recvID, groupID, ::SendFileMessageCallback)

    // === Message text ===

    /** Notification content types start at 1000. */
    fun isSystemNotice(msg: Message): Boolean = msg.contentType >= 1000

    fun extractMessageContent(msg: Message): String = when (msg.contentType) {
        101 -> msg.textElem?.content ?: ""
        102 -> "[图片]"
        103 -> "[语音]"
        104 -> "[视频]"
        105 -> "[文件] ${msg.fileElem?.fileName ?: ""}"
        else -> if (isSystemNotice(msg)) msg.notificationElem?.detail ?: "[系统通知]" else "[不支持的消息]"
    }

    // === im-proxy ===

    /** POSTs to the im-proxy as the signed-in ProGold user; a reply without `ok: true` is a failure. */
    private suspend fun postProxy(endpoint: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val token = currentAccessToken ?: throw Exception("ProGold accessToken not set")
        val uid = getCurrentProgoldUserId() ?: throw Exception("ProGold userId not set")
        val request = Request.Builder()
            .url(IM_PROXY_BASE + endpoint)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Progold-Uid", uid)
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .build()
        baseHttpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: throw Exception("im-proxy empty response (HTTP ${response.code})")
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) throw Exception(json.optString("msg").ifEmpty { "im-proxy HTTP ${response.code}" })
            json
        }
    }

    /** Records a group the server confirmed in the SDK's store, as the server's sync does. */
    private suspend fun syncGroup(groupId: String, name: String?, owner: String?, memberIDs: List<String>) {
        suspendCancellableCoroutine { cont ->
            sdk.groupManager.syncGroup(object : OnBase<String> {
                override fun onError(code: Int, error: String?) { if (cont.isActive) cont.resume(Unit) }
                override fun onSuccess(data: String?) { if (cont.isActive) cont.resume(Unit) }
            }, groupId, name, owner, memberIDs)
        }
    }

    /** Creates a group owned by this user; returns its groupID. */
    suspend fun createGroupViaProxy(name: String, description: String? = null): Result<String> = runCatching {
        val me = getCurrentUser() ?: throw Exception("Not logged in")
        val resp = postProxy(EP_GROUP_CREATE, JSONObject().put("groupName", name).put("introduction", description ?: ""))
        val groupId = resp.optJSONObject("data")?.optString("groupID").orEmpty()
        if (groupId.isEmpty()) throw Exception("im-proxy returned no groupID")
        syncGroup(groupId, name, me, listOf(me))
        groupId
    }

    suspend fun inviteToGroupViaProxy(groupId: String, userIDs: List<String>, reason: String): Result<Unit> = runCatching {
        postProxy(EP_GROUP_INVITE, JSONObject().put("groupID", groupId).put("invitedUserIDs", JSONArray(userIDs)).put("reason", reason))
        syncGroup(groupId, null, null, userIDs)
    }

    /** Applies to join a group; returns the server's message. */
    suspend fun applyJoinGroupViaProxy(groupId: String, reason: String = "申请加入群聊"): Result<String> = runCatching {
        postProxy(EP_GROUP_APPLY, JSONObject().put("groupID", groupId).put("reqMessage", reason)).optString("msg")
    }

    suspend fun addFriendViaProxy(target: String, msg: String): Result<Unit> = runCatching {
        postProxy(EP_FRIEND_ADD, JSONObject().put("toUserID", target).put("reqMsg", msg))
        Unit
    }

    /** (userID, exists) of the user the query names, or null when the server has no data for it. */
    suspend fun searchUserViaProxy(q: String): Result<Pair<String, Boolean>?> = runCatching {
        val data = postProxy(EP_USER_SEARCH, JSONObject().put("keyword", q)).optJSONObject("data")
        data?.let { Pair(it.optString("userID"), it.optBoolean("exists")) }
    }

    /** The friends the server holds, each `userID, nickname, faceURL, remark`. */
    suspend fun listFriendsViaProxy(): Result<List<JSONObject>?> = runCatching {
        val data = postProxy(EP_FRIEND_LIST, JSONObject()).optJSONArray("data")
        data?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
    }

    companion object {
        private const val IM_PROXY_BASE = "https://im-proxy.example/"
        private const val EP_GROUP_CREATE = "im/probe/group/create"
        private const val EP_GROUP_INVITE = "im/probe/group/invite"
        private const val EP_GROUP_APPLY = "im/probe/group/apply"
        private const val EP_FRIEND_ADD = "im/probe/friend/add"
        private const val EP_USER_SEARCH = "im/probe/user/search"
        private const val EP_FRIEND_LIST = "im/probe/friend/list"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
