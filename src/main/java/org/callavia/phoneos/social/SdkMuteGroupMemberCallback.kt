/*
 * Suspends a coroutine until the SDK reports the mute change. Success completes it with Unit, and
 * failure throws an exception tagged with the SDK call name and code.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SdkMuteGroupMemberCallback(
    private val cont: CancellableContinuation<Unit>
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(Exception("changeGroupMemberMute err $code: $error"))
    }
    override fun onSuccess(data: String?) {
        // Any string the SDK returns is ignored.
        cont.resume(Unit)
    }
}
