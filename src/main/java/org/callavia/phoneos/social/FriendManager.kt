/*
 * Manages friend relationships by pairing remote calls with a local friend and profile store.
 * Search, friend requests and the full friend list go through proxy calls on OpenIMManager.
 * Accept, refuse, delete, blacklist and remark go through the OpenIM SDK's friendshipManager,
 * whose callbacks are wrapped as suspending calls. Each mutating method switches to
 * Dispatchers.IO, makes the remote call first, then changes the local DAO row, and turns any
 * exception into Result.failure or null. The read methods return DAO Flows directly.
 */
package org.callavia.phoneos.social

import android.util.Log
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UpdateFriendsReq
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.db.AppDatabase
import org.callavia.phoneos.db.entity.FriendEntity
import org.callavia.phoneos.db.entity.UserProfileEntity

/**
 * 好友关系管理
 */
class FriendManager(
    private val db: AppDatabase,
    private val openIMManager: OpenIMManager,
) {
    /**
     * Both DAOs are fetched once when the manager is built and shared by every method, so all
     * reads and writes go through the same DAO instances.
     */
    private val friendDao = db.friendDao()
    private val profileDao = db.profileDao()

    // ========== 查找 ==========

    /**
     * 搜索用户, 找到后缓存到本地 profile
     */
    suspend fun searchUser(query: String): UserProfileEntity? = withContext(Dispatchers.IO) {
        // The proxy result is a pair of (userID, exists). A failed result, a null pair, exists ==
        // false, or any thrown exception all give null, so the caller cannot tell "not found" from
        // an error. The did field is the userID with a leading "pgold_" removed: "pgold_42"
        // becomes "42", and an ID without that prefix is kept as is.
        try {
            val result = openIMManager.searchUserViaProxy(query)
            if (result.isFailure) {
                Log.w(TAG, "searchUser proxy failed: ${result.exceptionOrNull()?.message}")
                return@withContext null
            }
            val data = result.getOrNull() ?: return@withContext null
            val targetUserID = data.first
            val exists = data.second
            if (!exists) return@withContext null

            // 写入本地 profile 缓存
            val profile = UserProfileEntity(
                openimId = targetUserID,
                did = targetUserID.removePrefix("pgold_"),
                null,
                null,
                0,
                null,
                0,
                null,
                System.currentTimeMillis(),
            )
            // The profile is written to the cache before it is returned, so a non-null result
            // always has a matching insert call behind it. The unnamed positional fields are
            // filled with nulls and zeros, and the last field gets the current time in
            // milliseconds.
            profileDao.insert(profile)
            profile
        } catch (e: Exception) {
            Log.e(TAG, "searchUser failed", e)
            null
        }
    }

    /**
     * Only forwards to searchUser, so it has the same null-on-error behaviour.
     */
    @Deprecated("Use searchUser(query) instead", ReplaceWith("searchUser(address)"))
    suspend fun searchByAddress(address: String): UserProfileEntity? = searchUser(address)

    // ========== 加好友 (两步流程) ==========

    /**
     * 第一步: 发送好友请求 (ProGold)
     * @param targetUserID 目标用户 ID (pgold_* 或 ProGold userId)
     * @param message 验证消息
     */
    suspend fun sendFriendRequest(targetUserID: String, message: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // A missing logged-in user fails the call before any lookup or network request.
                // Later, an ID that already starts with "pgold_" is kept, and an all-digit ID such
                // as "123" becomes "pgold_123". Anything else, including "abc" or an empty string,
                // is rejected because the regex needs at least one digit.
                val currentUserId = openIMManager.getCurrentUser()
                    ?: return@withContext Result.failure(Exception("\u672a\u767b\u5f55 IM"))

                // 规范化目标 userID
                val normalizedTarget = if (targetUserID.startsWith("pgold_")) targetUserID
                    else if (targetUserID.matches(Regex("^\\d+$"))) "pgold_$targetUserID"
                    else return@withContext Result.failure(Exception("targetUserID \u5fc5\u987b\u662f ProGold userId \u6216 pgold_*"))

                // The check runs after normalization, so a bare "7" is compared as "pgold_7"
                // against the current user ID.
                if (normalizedTarget == currentUserId) {
                    return@withContext Result.failure(Exception("\u4e0d\u80fd\u52a0\u81ea\u5df1\u4e3a\u597d\u53cb"))
                }

                // 本地检查重复
                val existing = friendDao.getByAddress(normalizedTarget)
                // Only these three local statuses stop the request. No row, or any other status,
                // falls through and the request is sent again.
                when (existing?.status) {
                    "accepted" -> return@withContext Result.failure(Exception("\u5df2\u7ecf\u662f\u597d\u53cb"))
                    "blocked" -> return@withContext Result.failure(Exception("\u5bf9\u65b9\u5df2\u88ab\u5c4f\u853d, \u8bf7\u5148\u89e3\u9664"))
                    "pending_sent" -> return@withContext Result.failure(Exception("\u5df2\u53d1\u9001\u8fc7\u8bf7\u6c42"))
                    else -> {}
                }

                // 通过 proxy-server 发送好友请求
                val r = openIMManager.addFriendViaProxy(normalizedTarget, message)
                // A proxy failure is returned before any local write, so a pending_sent row exists
                // only after the proxy reports success. The !! holds because a failed Result
                // always carries its exception.
                if (r.isFailure) return@withContext Result.failure(r.exceptionOrNull()!!)

                // 本地记录
                val entity = FriendEntity(
                    openimId = normalizedTarget,
                    addedByOpenimId = normalizedTarget,
                    displayName = null,
                    remark = null,
                    avatarUrl = null,
                    status = "pending_sent",
                    null,
                    0,
                    addedAt = System.currentTimeMillis(),
                )
                // The row is keyed by the normalized ID, not the raw argument, so later lookups
                // must use the "pgold_" form to find it.
                friendDao.insert(entity)
                Result.success(Unit)
            } catch (e: Exception) {
                Log.e(TAG, "sendFriendRequest failed", e)
                Result.failure(e)
            }
        }

    /**
     * 第二步: 接受好友请求 (通过 SDK 处理)
     */
    suspend fun acceptFriendRequest(fromUserID: String): Result<Unit> = withContext(Dispatchers.IO) {
        // When the SDK reports an error on accept, sdkAcceptOrRefuse throws and the status update
        // is skipped. When the SDK call itself throws synchronously, the status is still set to
        // accepted.
        try {
            sdkAcceptOrRefuse(fromUserID, accept = true)
            friendDao.updateStatus(fromUserID, "accepted")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "acceptFriendRequest failed", e)
            Result.failure(e)
        }
    }

    /**
     * 拒绝/忽略好友请求
     */
    suspend fun rejectFriendRequest(fromUserID: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A refusal resumes normally on success, on an SDK error and on a throw, so the local row
        // is deleted whatever the SDK outcome. Only a DAO exception or cancellation makes this
        // fail.
        try {
            sdkAcceptOrRefuse(fromUserID, accept = false)
            friendDao.deleteByAddress(fromUserID)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "rejectFriendRequest failed", e)
            Result.failure(e)
        }
    }

    // ========== 删除好友 ==========

    suspend fun removeFriend(targetUserID: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            sdkDeleteFriend(targetUserID)
            // The local row is removed only when sdkDeleteFriend returns normally. An SDK error
            // throws and skips it.
            friendDao.deleteByAddress(targetUserID)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "removeFriend failed", e)
            Result.failure(e)
        }
    }

    // ========== 屏蔽/解除 ==========

    suspend fun blockUser(targetUserID: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // sdkAddBlacklist never resumes with an exception, so the local row is marked blocked
            // even when the SDK rejects the call. If a row exists, only its status changes.
            // Otherwise a new row is inserted with status blocked.
            sdkAddBlacklist(targetUserID)
            val existing = friendDao.getByAddress(targetUserID)
            if (existing != null) {
                friendDao.updateStatus(targetUserID, "blocked")
            } else {
                friendDao.insert(
                    FriendEntity(
                        openimId = targetUserID,
                        addedByOpenimId = targetUserID,
                        displayName = null,
                        remark = null,
                        avatarUrl = null,
                        status = "blocked",
                        null,
                        0,
                        addedAt = System.currentTimeMillis(),
                    )
                )
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "blockUser failed", e)
            Result.failure(e)
        }
    }

    suspend fun unblockUser(targetUserID: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // As with blocking, the SDK outcome never stops the local change. The whole row is
            // deleted rather than set back to a previous status, so a later syncFriendsFromServer
            // writes it as accepted again if the server still lists that user.
            sdkRemoveBlacklist(targetUserID)
            friendDao.deleteByAddress(targetUserID)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "unblockUser failed", e)
            Result.failure(e)
        }
    }

    // ========== 备注 ==========

    suspend fun setRemark(targetUserID: String, remark: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The SDK call runs first, so an SDK onError leaves the local remark unchanged.
            sdkSetFriendRemark(targetUserID, remark)
            friendDao.updateRemark(targetUserID, remark)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "setRemark failed", e)
            Result.failure(e)
        }
    }

    // ========== 查询 ==========

    fun getFriends(): Flow<List<FriendEntity>> = friendDao.getAcceptedFriends()

    /**
     * None of these three query methods suspends or switches dispatcher. Which statuses each list
     * holds is decided by its DAO query, and the returned Flow decides when and where that query
     * runs.
     */
    fun getPendingRequests(): Flow<List<FriendEntity>> = friendDao.getAllPendingRequests()

    fun getBlockedUsers(): Flow<List<FriendEntity>> = friendDao.getBlockedUsers()

    // ========== 消息 ==========

    /**
     * 发起 1v1 消息会话
     * 返回会话 ID (conversation_id)
     */
    suspend fun startDirectMessage(targetUserID: String): Result<String> =
        withContext(Dispatchers.IO) {
            // A direct message needs a local row whose status is exactly accepted. A missing row
            // and any other status fail without sending, and the second failure puts the status in
            // its message.
            try {
                val friend = friendDao.getByAddress(targetUserID)
                    ?: return@withContext Result.failure(Exception("\u4e0d\u662f\u597d\u53cb"))
                if (friend.status != "accepted") {
                    return@withContext Result.failure(Exception("\u597d\u53cb\u72b6\u6001\u5f02\u5e38: ${friend.status}"))
                }

                // 发送消息
                openIMManager.sendDirectMessage(targetUserID, "")
                // The ID has the form "si_<smaller>_<larger>" with both user IDs sorted, so
                // current "pgold_2" and target "pgold_1" give "si_pgold_1_pgold_2".
                val convId = "si_" + listOf(openIMManager.getCurrentUser() ?: "", targetUserID).sorted().joinToString("_")

                // The timestamp is written only after the send call returned without throwing, so
                // a send exception skips this update and fails the whole call.
                friendDao.updateLastMessageAt(targetUserID, System.currentTimeMillis())
                Result.success(convId)
            } catch (e: Exception) {
                Log.e(TAG, "startDirectMessage failed", e)
                Result.failure(e)
            }
        }

    // ========== 同步 ==========

    /**
     * 通过 proxy 从服务器同步好友列表到本地数据库
     */
    suspend fun syncFriendsFromServer(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A failed proxy result is passed on to the caller. A success with a null list counts
            // as success and writes nothing.
            val result = openIMManager.listFriendsViaProxy()
            if (result.isFailure) return@withContext Result.failure(result.exceptionOrNull()!!)
            val friends = result.getOrNull() ?: return@withContext Result.success(Unit)

            // Every server entry is written as "accepted", except that a locally blocked row stays
            // "blocked". Local rows missing from the server list are left untouched.
            for (json in friends) {
                // optString returns an empty string for a missing key, so entries without a userID
                // are skipped and not counted as written.
                val friendUserID = json.optString("userID")
                if (friendUserID.isEmpty()) continue
                // The has and isNull checks turn a missing key or a JSON null into a Kotlin null,
                // instead of the string optString would return.
                val nickname = if (json.has("nickname") && !json.isNull("nickname")) json.optString("nickname") else null
                val faceURL = if (json.has("faceURL") && !json.isNull("faceURL")) json.optString("faceURL") else null
                val remark = if (json.has("remark") && !json.isNull("remark")) json.optString("remark") else null

                // The existing row supplies only the blocked status and the original addedAt.
                // Every other field is rebuilt from the server entry, so a local remark is
                // replaced by the server's remark, or by null when the server sends none.
                val existing = friendDao.getByOpenimId(friendUserID)
                friendDao.insert(
                    FriendEntity(
                        openimId = friendUserID,
                        addedByOpenimId = friendUserID,
                        displayName = nickname,
                        remark = remark,
                        avatarUrl = faceURL,
                        status = if (existing?.status == "blocked") "blocked" else "accepted",
                        null,
                        0,
                        addedAt = existing?.addedAt ?: System.currentTimeMillis(),
                    )
                )
            }
            // The logged count is the size of the server list, including entries skipped for an
            // empty userID.
            Log.d(TAG, "synced ${friends.size} friends")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "syncFriendsFromServer failed", e)
            Result.failure(e)
        }
    }

    // ========== SDK 回调封装 ==========

    private suspend fun sdkAcceptOrRefuse(fromUserID: String, accept: Boolean) {
        // An onError callback on an accept resumes with an exception, so the caller skips the
        // local change; a refusal, and a throw, still resume normally. The cont.isActive checks
        // keep a late or second callback from resuming twice.
        suspendCancellableCoroutine<Unit> { cont ->
            try {
                // getInstance sits inside the try, so a throw while getting the client or starting
                // the SDK call lands in the catch below and counts as success.
                val sdk = OpenIMClient.getInstance()
                val cb = object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        if (!cont.isActive) return
                        if (accept) cont.resumeWithException(Exception("SDK error $code: $error")) else cont.resume(Unit)
                    }

                    override fun onSuccess(data: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }
                }
                // Only the chosen branch's callback can resume the coroutine. onError and
                // onSuccess behave differently only through the accept flag captured here.
                if (accept) {
                    sdk.friendshipManager.acceptFriendApplication(cb, fromUserID, "accepted")
                } else {
                    sdk.friendshipManager.refuseFriendApplication(cb, fromUserID, "refused")
                }
            } catch (t: Throwable) {
                if (cont.isActive) cont.resume(Unit)  // Still succeed locally
            }
        }
    }

    /**
     * Like sdkAcceptOrRefuse, this throws when the SDK reports an error and returns normally on
     * success or a throw.
     */
    private suspend fun sdkDeleteFriend(targetUserID: String) {
        suspendCancellableCoroutine<Unit> { cont ->
            try {
                val sdk = OpenIMClient.getInstance()
                sdk.friendshipManager.deleteFriend(object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        if (cont.isActive) cont.resumeWithException(Exception("SDK error $code: $error"))
                    }

                    override fun onSuccess(data: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }
                }, targetUserID)
            } catch (t: Throwable) {
                // A synchronous throw is treated like success here, so removeFriend still deletes
                // the local row.
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    /**
     * Every path here resumes with Unit, so the caller can only see a failure through coroutine
     * cancellation, never through an SDK error.
     */
    private suspend fun sdkAddBlacklist(targetUserID: String) {
        suspendCancellableCoroutine<Unit> { cont ->
            try {
                val sdk = OpenIMClient.getInstance()
                sdk.friendshipManager.addBlacklist(object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }

                    override fun onSuccess(data: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }
                }, targetUserID)
            } catch (t: Throwable) {
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    /**
     * Every path resumes normally, as in sdkAddBlacklist, so unblockUser always goes on to delete
     * the local row.
     */
    private suspend fun sdkRemoveBlacklist(targetUserID: String) {
        suspendCancellableCoroutine<Unit> { cont ->
            try {
                val sdk = OpenIMClient.getInstance()
                sdk.friendshipManager.removeBlacklist(object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }

                    override fun onSuccess(data: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }
                }, targetUserID)
            } catch (t: Throwable) {
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    /**
     * Only a throw is logged here. An onError callback resumes with an exception, so the local
     * remark is not updated.
     */
    private suspend fun sdkSetFriendRemark(targetUserID: String, remark: String) {
        suspendCancellableCoroutine<Unit> { cont ->
            try {
                val sdk = OpenIMClient.getInstance()
                // Use updateFriendsReq to set remark
                val req = UpdateFriendsReq().apply {
                    // The request targets exactly one friend, the given ID, with the new remark.
                    setFriendUserIDs(arrayOf(targetUserID))
                    setRemark(remark)
                }
                sdk.friendshipManager.updateFriendsReq(object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        if (cont.isActive) cont.resumeWithException(Exception("SDK error $code: $error"))
                    }

                    override fun onSuccess(data: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }
                }, req)
            } catch (t: Throwable) {
                // After logging, the coroutine still resumes normally, so setRemark writes the
                // remark locally even though the SDK request was never made or failed to start.
                Log.w(TAG, "setFriendRemark failed: ${t.message}")
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    /**
     * TAG labels every log line from this class.
     */
    companion object {
        private const val TAG = "FriendManager"
    }
}
