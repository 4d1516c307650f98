package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AddBlacklistCallback(
    private val cont: CancellableContinuation<Unit>
) : OnBase<String> {
    /**
     * Success resumes with Unit and error resumes with an exception. isActive skips a continuation that was cancelled or
     * already resumed.
     */
    override fun onError(code: Int, error: String?) {
        if (cont.isActive) cont.resumeWithException(RuntimeException("addBlacklist failed: $code $error"))
    }
    override fun onSuccess(data: String?) {
        if (cont.isActive) cont.resume(Unit)
    }
}
