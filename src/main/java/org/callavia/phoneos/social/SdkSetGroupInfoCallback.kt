/*
 * Lets a coroutine await the SDK's group-info update. It resumes with Unit on success and with an
 * exception naming setGroupInfo and the error code on failure.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkSetGroupInfoCallback(
    private val cont: CancellableContinuation<Unit>
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(Exception("setGroupInfo err $code: $error"))
    }
    override fun onSuccess(data: String?) {
        // The payload string is not used.
        cont.resume(Unit)
    }
}
