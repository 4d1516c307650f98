/*
 * Resumes a suspended lookup of one conversation with the SDK's ConversationInfo, or with null on
 * error; sourceID and sessionType are kept only so the error log names the lookup.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class GetOneConversationCallback(
    private val sourceID: String,
    private val sessionType: Int,
    private val cont: CancellableContinuation<ConversationInfo?>
) : OnBase<ConversationInfo> {
    override fun onError(code: Int, error: String?) {
        Log.e("OpenIMManager", "getOneConversation error: $code $error sourceID=$sourceID sessionType=$sessionType")
        if (cont.isActive) cont.resume(null)
    }
    /**
     * data may itself be null, so a null result does not by itself mean an error was reported.
     */
    override fun onSuccess(data: ConversationInfo?) { if (cont.isActive) cont.resume(data) }
}
