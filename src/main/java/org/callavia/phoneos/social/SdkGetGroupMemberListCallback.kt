/*
 * Adapts the OpenIM SDK's member-list callback to a suspended coroutine. It resumes the coroutine
 * with the members, or fails it with an exception that names the call and the error code.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupMembersInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkGetGroupMemberListCallback(
    private val cont: CancellableContinuation<List<GroupMembersInfo>>
) : OnBase<List<GroupMembersInfo>> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(Exception("getGroupMemberList err $code: $error"))
    }
    override fun onSuccess(data: List<GroupMembersInfo>?) {
        // A null list from the SDK becomes an empty list, so callers never see null and cannot
        // tell "none" from "not returned".
        cont.resume(data ?: emptyList())
    }
}
