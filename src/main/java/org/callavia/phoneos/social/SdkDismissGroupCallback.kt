/*
 * Turns the OpenIM SDK's dismiss-group result into the outcome of a suspended coroutine, so the
 * caller awaits it instead of handling callbacks.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkDismissGroupCallback(private val cont: CancellableContinuation<Unit>) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(Exception("dismissGroup err $code: $error"))
    }
    override fun onSuccess(data: String?) {
        // The SDK's string payload is dropped, since only completion matters.
        cont.resume(Unit)
    }
}
