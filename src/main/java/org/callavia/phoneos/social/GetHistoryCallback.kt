/*
 * Bridges the SDK's history query to a suspended coroutine, resuming with the fetched messages, or
 * with an empty list when the call fails, so the caller never gets an exception.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.Message

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class GetHistoryCallback(
    private val cont: CancellableContinuation<List<Message>>
) : OnBase<AdvancedMessage> {
    override fun onError(code: Int, error: String?) {
        Log.e("OpenIMManager", "getHistory error: $code $error"); if (cont.isActive) cont.resume(emptyList())
    }
    override fun onSuccess(data: AdvancedMessage?) {
        // A null result or null list gives an empty list; otherwise the SDK order is reversed,
        // e.g. [m3, m2, m1] becomes [m1, m2, m3].
        val msgs = data?.messageList?.reversed() ?: emptyList()
        if (cont.isActive) cont.resume(msgs)
    }
}
