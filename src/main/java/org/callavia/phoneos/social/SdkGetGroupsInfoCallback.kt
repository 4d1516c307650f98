/*
 * Adapts the SDK's group-info lookup to a suspended coroutine. The waiting caller gets the list of
 * groups, or an exception whose message holds the SDK code and text.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkGetGroupsInfoCallback(
    private val cont: CancellableContinuation<List<GroupInfo>>
) : OnBase<List<GroupInfo>> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(Exception("getGroupsInfo err $code: $error"))
    }
    override fun onSuccess(data: List<GroupInfo>?) {
        // Null data is treated as no groups found.
        cont.resume(data ?: emptyList())
    }
}
