/*
 * Adapts the SDK's member-info update callback to a suspended coroutine, completing it with Unit
 * or failing it with the SDK code and message.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkSetGroupMemberInfoCallback(
    private val cont: CancellableContinuation<Unit>
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        // A continuation can be resumed only once, so the SDK must call exactly one of these
        // callbacks a single time per call.
        cont.resumeWithException(Exception("setGroupMemberInfo err $code: $error"))
    }
    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
