/*
 * Resumes a suspended image-message send with the sent Message from the SDK, or with null after
 * logging the error, so the caller checks for null instead of catching.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.Message

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class SendImageMessageCallback(
    private val cont: CancellableContinuation<Message?>
) : OnMsgSendCallback {
    override fun onError(code: Int, error: String?) {
        Log.e("OpenIMManager", "sendImageMessage error: $code $error")
        if (cont.isActive) cont.resume(null)
    }
    override fun onSuccess(data: Message?) { if (cont.isActive) cont.resume(data) }
    /**
     * Progress reports are dropped; the caller sees only the final result.
     */
    override fun onProgress(progress: Long) {}
}
