/*
 * Lets a coroutine await the SDK's joined-group list. Success resumes it with the groups, and an
 * SDK error throws at the suspension point with the code and message.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkGetJoinedGroupListCallback(
    private val cont: CancellableContinuation<List<GroupInfo>>
) : OnBase<List<GroupInfo>> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(Exception("getJoinedGroupList err $code: $error"))
    }
    override fun onSuccess(data: List<GroupInfo>?) {
        // A null reply resumes with an empty list, so an empty result and a missing one look the
        // same to the caller.
        cont.resume(data ?: emptyList())
    }
}
