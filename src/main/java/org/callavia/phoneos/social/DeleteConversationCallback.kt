/*
 * Turns the SDK's delete-conversation result into a Boolean for a suspended coroutine: true on
 * success, false after logging the error code and message.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class DeleteConversationCallback(
    private val cont: CancellableContinuation<Boolean>
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        // The isActive check skips resuming a continuation that was already cancelled or resumed.
        Log.e("OpenIMManager", "deleteConv error: $code $error"); if (cont.isActive) cont.resume(false)
    }
    override fun onSuccess(data: String?) { if (cont.isActive) cont.resume(true) }
}
