/*
 * Converts the SDK's quit-group result into coroutine completion: Unit on success, and an
 * exception carrying the SDK error code and message on failure.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkQuitGroupCallback(private val cont: CancellableContinuation<Unit>) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        // If the waiting coroutine was already cancelled, the continuation ignores this resume.
        cont.resumeWithException(Exception("quitGroup err $code: $error"))
    }
    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
