package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DeleteFriendCallback(
    private val cont: CancellableContinuation<Unit>
) : OnBase<String> {
    /**
     * Success resumes with Unit; error resumes with an exception carrying the code and message. isActive skips a continuation that was cancelled or
     * already resumed.
     */
    override fun onError(code: Int, error: String?) {
        if (cont.isActive) cont.resumeWithException(IllegalStateException("deleteFriend error $code: $error"))
    }
    override fun onSuccess(data: String?) {
        if (cont.isActive) cont.resume(Unit)
    }
}
