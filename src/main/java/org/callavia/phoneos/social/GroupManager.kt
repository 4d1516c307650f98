/*
 * Wraps OpenIM SDK group calls and a small HTTP proxy so callers get group creation, membership
 * changes, settings and teardown as suspend functions that return Result values or cached data.
 * Each callback-style SDK method is turned into a suspend call by a private wrapper that resumes
 * with the data, or with an exception carrying the SDK code and message. Kicks and role changes
 * try the SDK first and fall back to a JSON POST to the proxy. Two in-memory maps keyed by group
 * ID hold the last known groups and member lists; they serve as fallbacks when the SDK fails and
 * feed the owner and admin checks. refreshMyGroups publishes the joined-group list to a state flow
 * that getMyGroups exposes.
 */
package org.callavia.phoneos.social

import android.util.Log
import com.google.gson.Gson
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.SetGroupMemberInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Manages group conversation lifecycle: create, invite, kick, settings, dismiss/leave.
 */
class GroupManager(
    private val openIMManager: OpenIMManager
) {

    companion object {
        private const val TAG = "GroupManager"
        /**
         * Endpoint paths are relative: postProxySync joins them directly to the base, so the base
         * ends with a slash and the paths must not start with one.
         */
        private const val EP_GROUP_KICK = "im/probe/group/kick"
        private const val EP_GROUP_MEMBER_ROLE = "im/probe/group/member/role"
        private const val IM_PROXY_BASE = "https://im-proxy.example/"
        /**
         * Media type used for every request body built by postProxySync.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        /**
         * generateInviteLink appends the group ID to this prefix as is, with no encoding.
         */
        private const val DEEP_LINK_PREFIX = "probephone://group/"
    }

    /**
     * This is a getter, so every access asks openIMManager for its client instead of keeping a
     * copy.
     */
    private val httpClient: OkHttpClient get() = openIMManager.getHttpClient()

    // === Data classes ===

    data class GroupInfo(
        val groupID: String,
        val groupName: String,
        val groupType: Int = 2,
        val notification: String = "",     // announcement
        val introduction: String = "",     // description
        val faceURL: String = "",
        val ownerUserID: String = "",
        val memberCount: Int = 0,
        val maxMemberCount: Int = 10000,
        val createTime: Long = 0
    )

    /**
     * The role mapping noted on roleLevel is what roleName and isAdminOrOwner rely on.
     */
    data class GroupMember(
        val userID: String,
        val groupID: String,
        val nickname: String = "",
        val faceURL: String = "",
        val roleLevel: Int = 1,        // 1=member, 2=admin, 3=owner
        val joinTime: Long = 0,
        val muteEndTime: Long = 0
    ) {
        // Any level other than 3 or 2, including 0 or unknown values, is reported as "member".
        val roleName: String get() = when (roleLevel) {
            3 -> "owner"
            2 -> "admin"
            else -> "member"
        }
        // muteEndTime is compared in seconds: if the clock reads 5000 ms, the division gives 5, so
        // a muteEndTime of 6 counts as muted and 5 does not.
        val isMuted: Boolean get() = muteEndTime > System.currentTimeMillis() / 1000
    }

    // === State ===

    private val groupCache = mutableMapOf<String, GroupInfo>()
    /**
     * Each group ID maps to a whole member list: getGroupMembers replaces it, kickMember filters
     * it, and isAdminOrOwner reads it.
     */
    private val memberCache = mutableMapOf<String, List<GroupMember>>()

    /**
     * Starts empty and changes only when refreshMyGroups runs; callers see it read-only through
     * getMyGroups.
     */
    private val _myGroups = MutableStateFlow<List<GroupInfo>>(emptyList())

    // === Group CRUD ===

    /**
     * Create a new group conversation via the im-proxy, cache it and refresh the group list.
     */
    suspend fun createGroup(
        name: String,
        description: String? = null
    ): Result<GroupInfo> {
        // Every exception, including the one rethrown by getOrThrow, is logged and returned as a
        // failure instead of propagating.
        return try {
            // Without a current user the method returns a failure before any network call is made.
            val owner = openIMManager.getCurrentUser()
                ?: return Result.failure(Exception("Not logged in"))

            // getOrThrow turns a failed proxy Result into an exception, so the catch below handles
            // it.
            val groupId = openIMManager.createGroupViaProxy(name, description).getOrThrow()

            // The record is built from the arguments, not read back from the SDK, so it holds only
            // these values and the defaults until getGroupInfo or refreshMyGroups overwrites it.
            val groupInfo = GroupInfo(
                groupID = groupId,
                groupName = name,
                introduction = description ?: "",
                ownerUserID = owner,
                memberCount = 2,
                createTime = System.currentTimeMillis() / 1000
            )

            // Caching before the refresh means that if the refresh fails, the cached fallback it
            // publishes still contains the new group.
            groupCache[groupId] = groupInfo
            // refreshMyGroups catches its own errors, so success is returned even when the list
            // reload fails.
            refreshMyGroups()
            Result.success(groupInfo)
        } catch (e: Exception) {
            Log.e(TAG, "createGroup failed", e)
            Result.failure(e)
        }
    }

    /**
     * Get group information from the OpenIM SDK, falling back to the cache.
     */
    suspend fun getGroupInfo(groupId: String): GroupInfo? {
        // Returns null only when the SDK gives nothing or fails and nothing is cached for this ID.
        return try {
            // Try SDK for fresh data
            val groups = sdkGetGroupsInfo(listOf(groupId))
            // An empty SDK result falls back to the cache without changing it.
            val g = groups.firstOrNull() ?: return groupCache[groupId]

            // Null strings from the SDK become empty strings, and a null group ID falls back to
            // the requested ID.
            val info = GroupInfo(
                groupID = g.groupID ?: groupId,
                groupName = g.groupName ?: "",
                groupType = g.groupType,
                notification = g.notification ?: "",
                introduction = g.introduction ?: "",
                faceURL = g.faceURL ?: "",
                ownerUserID = g.ownerUserID ?: "",
                memberCount = g.memberCount,
                createTime = g.createTime
            )
            // The fresh copy is stored under the requested ID, replacing any older entry.
            groupCache[groupId] = info
            info
        } catch (e: Exception) {
            Log.e(TAG, "getGroupInfo failed: ${e.message}")
            // On an SDK error the last cached copy is returned, or null.
            groupCache[groupId]
        }
    }

    /**
     * Get list of group members.
     */
    suspend fun getGroupMembers(groupId: String): List<GroupMember> {
        return try {
            // Fetches a single page from offset 0 with at most 500 entries, so members past that
            // count are never loaded; the filter value is passed through unchanged.
            val sdk = sdkGetGroupMemberList(groupId, 0, 0, 500)
            // The descending sort is stable, so members with equal roles keep the order the SDK
            // returned.
            val members = sdk.map { m ->
                GroupMember(
                    userID = m.userID ?: "",
                    groupID = groupId,
                    nickname = m.nickname ?: "",
                    faceURL = m.faceURL ?: "",
                    roleLevel = m.roleLevel,
                    joinTime = m.joinTime,
                    muteEndTime = m.muteEndTime
                )
            }.sortedByDescending { it.roleLevel } // owner first, then admins, then members
            // The fresh list replaces the cached one for this group.
            memberCache[groupId] = members
            members
        } catch (e: Exception) {
            Log.e(TAG, "getGroupMembers failed: ${e.message}")
            // On failure callers get the last cached list, or an empty list if the group was never
            // loaded.
            memberCache[groupId] ?: emptyList()
        }
    }

    /**
     * Invite members to a group via the im-proxy.
     */
    suspend fun inviteMembers(
        groupId: String,
        userIDs: List<String>
    ): Result<Unit> {
        return try {
            // An invite failure goes to the catch; the member reload that follows catches its own
            // errors, so a reload failure still yields success.
            openIMManager.inviteToGroupViaProxy(groupId, userIDs, "Invited via Probe Phone").getOrThrow()
            // Refresh member list
            getGroupMembers(groupId)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "inviteMembers failed", e)
            Result.failure(e)
        }
    }

    /**
     * Kick a member from the group.
     * Tries OpenIM SDK first; falls back to im-proxy if SDK fails.
     * accepts either Probe address or OpenIM userID.
     */
    suspend fun kickMember(groupId: String, addressOrUserId: String): Result<Unit> {
        return try {
            // Bare numeric addresses get the prefix; anything else is used as the user ID as is.
            val userId = resolveUserId(addressOrUserId)
            // Only an SDK error triggers the proxy fallback; if the proxy also fails, its
            // exception reaches the outer catch.
            try {
                sdkKickGroupMember(groupId, listOf(userId), "Kicked by group admin")
            } catch (sdkErr: Exception) {
                Log.w(TAG, "kickMember SDK failed, trying im-proxy: ${sdkErr.message}")
                kickMemberViaProxy(groupId, userId)
            }
            // The cache is edited locally instead of refetched; if no list was cached, an empty
            // list is stored.
            memberCache[groupId] = (memberCache[groupId] ?: emptyList())
                .filter { it.userID != userId }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "kickMember failed", e)
            Result.failure(e)
        }
    }

    /**
     * Kick via im-proxy: POST /im/probe/group/kick
     */
    private suspend fun kickMemberViaProxy(groupId: String, userId: String) {
        // postProxySync blocks on a synchronous HTTP call, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("groupID", groupId)
                // The kicked IDs are sent as a JSON array holding the single resolved user.
                put("kickedUserIDs", JSONArray(listOf(userId)))
            }.toString()
            val resp = postProxySync(EP_GROUP_KICK, json)
            // A missing "ok" field counts as failure, and a missing "msg" yields an empty text in
            // the exception.
            if (!resp.optBoolean("ok", false)) {
                throw Exception("im-proxy kick failed: ${resp.optString("msg")}")
            }
        }
    }

    /**
     * Set a member's role (admin or member).
     * Tries OpenIM SDK first; falls back to im-proxy if SDK fails.
     * accepts either Probe address or OpenIM userID.
     */
    suspend fun setMemberRole(
        groupId: String,
        addressOrUserId: String,
        role: String
    ): Result<Unit> {
        return try {
            val userId = resolveUserId(addressOrUserId)
            // Only the exact string "admin" maps to 2; "Admin", "owner" or anything else becomes
            // 1.
            val roleLevel = if (role == "admin") 2 else 1
            try {
                sdkSetGroupMemberInfo(groupId, userId, roleLevel)
            } catch (sdkErr: Exception) {
                Log.w(TAG, "setMemberRole SDK failed, trying im-proxy: ${sdkErr.message}")
                setMemberRoleViaProxy(groupId, userId, roleLevel)
            }
            // Members are refetched so the cached roles match the server; a refetch error is
            // swallowed inside getGroupMembers.
            getGroupMembers(groupId) // refresh
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "setMemberRole failed", e)
            Result.failure(e)
        }
    }

    /**
     * Set member role via im-proxy: POST /im/probe/group/member/role
     */
    private suspend fun setMemberRoleViaProxy(groupId: String, userId: String, roleLevel: Int) {
        // Runs the blocking proxy call on the IO dispatcher, the same way as the kick fallback.
        withContext(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("groupID", groupId)
                put("userID", userId)
                put("roleLevel", roleLevel)
            }.toString()
            val resp = postProxySync(EP_GROUP_MEMBER_ROLE, json)
            if (!resp.optBoolean("ok", false)) {
                throw Exception("im-proxy setMemberRole failed: ${resp.optString("msg")}")
            }
        }
    }

    /**
     * Mute/unmute a member (only owner/admin).
     * accepts either Probe address or OpenIM userID.
     */
    suspend fun muteMember(
        groupId: String,
        addressOrUserId: String,
        duration: Long
    ): Result<Unit> {
        return try {
            val userId = resolveUserId(addressOrUserId)
            // The duration goes straight to the SDK wrapper, whose parameter takes seconds; this
            // path has no proxy fallback.
            sdkMuteGroupMember(groupId, userId, duration)
            getGroupMembers(groupId)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "muteMember failed", e)
            Result.failure(e)
        }
    }

    /**
     * Leave a group (for regular members).
     */
    suspend fun leaveGroup(groupId: String): Result<Unit> {
        return try {
            // The caches are cleared only after the SDK confirms the quit, so a failed quit leaves
            // them untouched.
            sdkQuitGroup(groupId)
            groupCache.remove(groupId)
            memberCache.remove(groupId)
            // Publishes the joined list again so observers of getMyGroups drop the group.
            refreshMyGroups()
            // Reload conversations; failures here are ignored
            try { openIMManager.loadConversations() } catch (_: Exception) {}
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "leaveGroup failed", e)
            Result.failure(e)
        }
    }

    /**
     * Update group name, description, or announcement.
     */
    suspend fun updateGroupInfo(
        groupId: String,
        name: String? = null,
        description: String? = null,
        announcement: String? = null
    ): Result<Unit> {
        return try {
            // Null arguments leave those fields unset in the SDK request, so they keep their
            // current values.
            sdkSetGroupInfo(groupId, name, description, announcement)
            // Only an existing cache entry is patched; an uncached group gets no entry here, and
            // the refresh below fills it if the SDK succeeds.
            groupCache[groupId]?.let { existing ->
                groupCache[groupId] = existing.copy(
                    groupName = name ?: existing.groupName,
                    introduction = description ?: existing.introduction,
                    notification = announcement ?: existing.notification
                )
            }
            refreshMyGroups()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "updateGroupInfo failed", e)
            Result.failure(e)
        }
    }

    /**
     * Dismiss group (owner only). Disbands the group entirely.
     */
    suspend fun dismissGroup(groupId: String): Result<Unit> {
        return try {
            // Same teardown order as leaveGroup: the SDK call first, then the cache removal and
            // the list and conversation reloads.
            sdkDismissGroup(groupId)
            groupCache.remove(groupId)
            memberCache.remove(groupId)
            refreshMyGroups()
            // Errors from reloading conversations are ignored, so they never turn a successful
            // dismissal into a failure.
            try { openIMManager.loadConversations() } catch (_: Exception) {}
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "dismissGroup failed", e)
            Result.failure(e)
        }
    }

    /**
     * Generate a group invite deep link / QR content.
     */
    fun generateInviteLink(groupId: String): String {
        // For example, group ID "g1" yields the prefix followed directly by "g1".
        return "$DEEP_LINK_PREFIX$groupId"
    }

    /**
     * Generate a QR code content string for group invite.
     */
    fun generateInviteQRData(groupId: String): String {
        // The timestamp is in milliseconds, so each call yields different JSON for the same group;
        // gson is ready because property initializers run during construction.
        return gson.toJson(mapOf(
            "type" to "group_invite",
            "groupId" to groupId,
            "url" to generateInviteLink(groupId),
            "timestamp" to System.currentTimeMillis()
        ))
    }

    /**
     * Get the user's group list as a flow.
     */
    fun getMyGroups(): Flow<List<GroupInfo>> = _myGroups.asStateFlow()

    // === Internal ===

    private val gson = Gson()

    /**
     * Reload the joined group list from the OpenIM SDK; on failure publish the cached groups.
     */
    suspend fun refreshMyGroups() {
        // Public, so callers can force a reload; it never throws, since failures are logged and
        // fall back to the cache.
        try {
            val sdkGroups = sdkGetJoinedGroupList()
            val parsed = sdkGroups.map { g ->
                GroupInfo(
                    groupID = g.groupID ?: "",
                    groupName = g.groupName ?: "",
                    groupType = g.groupType,
                    notification = g.notification ?: "",
                    introduction = g.introduction ?: "",
                    faceURL = g.faceURL ?: "",
                    ownerUserID = g.ownerUserID ?: "",
                    memberCount = g.memberCount,
                    createTime = g.createTime
                )
            }
            // Entries are added or overwritten but never removed here, so the cache can keep
            // groups missing from this list.
            parsed.forEach { groupCache[it.groupID] = it }
            // The flow receives exactly the SDK list, not the full cache.
            _myGroups.value = parsed
        } catch (e: Exception) {
            Log.e(TAG, "refreshMyGroups failed: ${e.message}")
            // On failure the whole cache is published, in the map's iteration order.
            _myGroups.value = groupCache.values.toList()
        }
    }

    /**
     * "12345" becomes "pgold_12345", "pgold_12345" stays as is, and "alice" stays as is because it
     * contains non-digits.
     */
    private fun resolveUserId(addressOrUserId: String): String {
        return if (addressOrUserId.startsWith("pgold_") || !addressOrUserId.all { it.isDigit() }) {
            addressOrUserId // Already a user ID
        } else {
            "pgold_$addressOrUserId" // Probe address → user ID
        }
    }

    /**
     * Reads only the cache: an uncached group or a null current user gives false.
     */
    fun isOwner(groupId: String): Boolean {
        val group = groupCache[groupId] ?: return false
        return group.ownerUserID == openIMManager.getCurrentUser()
    }

    /**
     * Check if the current user is admin or owner of the group.
     */
    fun isAdminOrOwner(groupId: String): Boolean {
        // With no logged-in user the check fails straight away.
        val myId = openIMManager.getCurrentUser() ?: return false
        // Without a cached member list the check falls back to ownership from the group cache, so
        // admins are recognized only after getGroupMembers has run.
        val members = memberCache[groupId] ?: return isOwner(groupId)
        val myMember = members.find { it.userID == myId }
        // roleLevel 2 or 3 passes, so owners count as admins here.
        return myMember != null && myMember.roleLevel >= 2
    }

    // === Proxy HTTP helper ===

    /** POST to im-proxy and return parsed JSON. Throws on auth failure. */
    private fun postProxySync(endpoint: String, payload: String): JSONObject {
        // Both credentials are checked before any request is built, so a missing one throws
        // without network traffic.
        val token = openIMManager.currentAccessToken
            ?: throw Exception("ProGold accessToken not set")
        val uid = openIMManager.getCurrentProgoldUserId()
            ?: throw Exception("ProGold userId not set")

        // The token and user ID travel as headers; the JSON payload is sent as the POST body.
        val request = Request.Builder()
            .url(IM_PROXY_BASE + endpoint)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Progold-Uid", uid)
            .addHeader("Content-Type", "application/json")
            .post(payload.toRequestBody(JSON_MEDIA))
            .build()

        // The call blocks the thread and use closes the response; the HTTP status is not checked,
        // so an error body is parsed like any other, and a non-JSON body throws from the
        // JSONObject constructor.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string()
                ?: throw Exception("im-proxy empty response (HTTP ${response.code})")
            return JSONObject(body)
        }
    }

    // === OpenIM SDK callback wrappers ===

    private suspend fun sdkGetGroupsInfo(groupIDList: List<String>): List<io.openim.android.sdk.models.GroupInfo> {
        // A null data list from the SDK is resumed as an empty list, so callers never see null.
        return suspendCancellableCoroutine { cont ->
            OpenIMClient.getInstance().groupManager.getGroupsInfo(object : OnBase<MutableList<io.openim.android.sdk.models.GroupInfo>> {
                override fun onError(code: Int, error: String?) {
                    cont.resumeWithException(Exception("[$code] $error"))
                }
                override fun onSuccess(data: MutableList<io.openim.android.sdk.models.GroupInfo>?) {
                    cont.resume(data ?: mutableListOf())
                }
            }, groupIDList)
        }
    }

    /**
     * The arguments are forwarded to the SDK in the same order.
     */
    private suspend fun sdkGetGroupMemberList(groupId: String, filter: Int, offset: Int, count: Int): List<GroupMembersInfo> {
        return suspendCancellableCoroutine { cont ->
            OpenIMClient.getInstance().groupManager.getGroupMemberList(object : OnBase<MutableList<GroupMembersInfo>> {
                override fun onError(code: Int, error: String?) {
                    cont.resumeWithException(Exception("[$code] $error"))
                }
                override fun onSuccess(data: MutableList<GroupMembersInfo>?) {
                    cont.resume(data ?: mutableListOf())
                }
            }, groupId, filter, offset, count)
        }
    }

    private suspend fun sdkKickGroupMember(groupId: String, userIDs: List<String>, reason: String) {
        // Unlike the simpler wrappers, this one also catches exceptions thrown synchronously by
        // the SDK call; the isActive check keeps a cancelled or already resumed continuation from
        // being resumed again.
        return suspendCancellableCoroutine { cont ->
            try {
                OpenIMClient.getInstance().groupManager.kickGroupMember(object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        cont.resumeWithException(Exception("[$code] $error"))
                    }
                    override fun onSuccess(data: String?) {
                        cont.resume(Unit)
                    }
                }, groupId, userIDs, reason)
            } catch (e: Throwable) {
                Log.e(TAG, "kickGroupMember SDK call failed", e)
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }

    private suspend fun sdkQuitGroup(groupId: String) {
        return suspendCancellableCoroutine { cont ->
            OpenIMClient.getInstance().groupManager.quitGroup(object : OnBase<String> {
                override fun onError(code: Int, error: String?) {
                    cont.resumeWithException(Exception("[$code] $error"))
                }
                override fun onSuccess(data: String?) {
                    cont.resume(Unit)
                }
            }, groupId)
        }
    }

    private suspend fun sdkDismissGroup(groupId: String) {
        return suspendCancellableCoroutine { cont ->
            OpenIMClient.getInstance().groupManager.dismissGroup(object : OnBase<String> {
                override fun onError(code: Int, error: String?) {
                    cont.resumeWithException(Exception("[$code] $error"))
                }
                override fun onSuccess(data: String?) {
                    cont.resume(Unit)
                }
            }, groupId)
        }
    }

    /**
     * Set group info (name, introduction, notification).
     * Errors thrown by the SDK call resume the coroutine with that error.
     */
    private suspend fun sdkSetGroupInfo(groupId: String, name: String?, introduction: String?, notification: String?) {
        return suspendCancellableCoroutine { cont ->
            try {
                // Only non-null fields are written, so the others keep the SDK model's defaults.
                val info = io.openim.android.sdk.models.GroupInfo().apply {
                    this.groupID = groupId
                    name?.let { this.groupName = it }
                    introduction?.let { this.introduction = it }
                    notification?.let { this.notification = it }
                }
                OpenIMClient.getInstance().groupManager.setGroupInfo(info, object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        cont.resumeWithException(Exception("[$code] $error"))
                    }
                    override fun onSuccess(data: String?) {
                        cont.resume(Unit)
                    }
                })
            } catch (e: Throwable) {
                Log.e(TAG, "setGroupInfo SDK call failed", e)
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }

    /**
     * Set member info / role.
     * Errors thrown by the SDK call resume the coroutine with that error.
     */
    private suspend fun sdkSetGroupMemberInfo(groupId: String, userId: String, roleLevel: Int) {
        return suspendCancellableCoroutine { cont ->
            try {
                // The request carries only the group, the user and the new role level.
                val info = SetGroupMemberInfo().apply {
                    this.groupID = groupId
                    this.userID = userId
                    this.roleLevel = roleLevel
                }
                OpenIMClient.getInstance().groupManager.setGroupMemberInfo(info, object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        cont.resumeWithException(Exception("[$code] $error"))
                    }
                    override fun onSuccess(data: String?) {
                        cont.resume(Unit)
                    }
                })
            } catch (e: Throwable) {
                Log.e(TAG, "setGroupMemberInfo SDK call failed", e)
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }

    private suspend fun sdkMuteGroupMember(groupId: String, userId: String, seconds: Long) {
        return suspendCancellableCoroutine { cont ->
            OpenIMClient.getInstance().groupManager.changeGroupMemberMute(object : OnBase<String> {
                override fun onError(code: Int, error: String?) {
                    cont.resumeWithException(Exception("[$code] $error"))
                }
                override fun onSuccess(data: String?) {
                    cont.resume(Unit)
                }
            }, groupId, userId, seconds)
        }
    }

    /**
     * Serves refreshMyGroups; a null result becomes an empty list, which publishes an empty group
     * list.
     */
    private suspend fun sdkGetJoinedGroupList(): List<io.openim.android.sdk.models.GroupInfo> {
        return suspendCancellableCoroutine { cont ->
            OpenIMClient.getInstance().groupManager.getJoinedGroupList(object : OnBase<MutableList<io.openim.android.sdk.models.GroupInfo>> {
                override fun onError(code: Int, error: String?) {
                    cont.resumeWithException(Exception("[$code] $error"))
                }
                override fun onSuccess(data: MutableList<io.openim.android.sdk.models.GroupInfo>?) {
                    cont.resume(data ?: mutableListOf())
                }
            })
        }
    }
}
