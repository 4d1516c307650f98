/*
 * Adapts the SDK's kick-member callback to a suspended coroutine. It completes with Unit on
 * success or throws with the SDK error code and message.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkKickGroupMemberCallback(
    private val cont: CancellableContinuation<Unit>
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(Exception("kickGroupMember err $code: $error"))
    }
    override fun onSuccess(data: String?) {
        // The SDK's string payload is discarded.
        cont.resume(Unit)
    }
}
