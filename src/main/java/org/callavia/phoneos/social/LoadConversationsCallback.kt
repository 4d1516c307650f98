/*
 * Receives the SDK's conversation list, sorts it newest first, and publishes the list and the
 * summed unread count through the manager's state holders before resuming the waiting coroutine
 * with Unit.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class LoadConversationsCallback(
    private val cont: CancellableContinuation<Unit>,
    private val manager: OpenIMManager
) : OnBase<List<ConversationInfo>> {
    override fun onError(code: Int, error: String?) {
        Log.e("OpenIMManager", "loadConversations error: $code $error"); if (cont.isActive) cont.resume(Unit)
    }
    override fun onSuccess(data: List<ConversationInfo>?) {
        val sorted = data?.sortedWith(LoadConversationsComparator()) ?: emptyList()
        manager._conversations.value = sorted
        // Sums over the same sorted list, e.g. counts 2, 0 and 5 give 7; an empty list gives 0.
        manager._totalUnread.value = sorted.sumOf { it.unreadCount }
        if (cont.isActive) cont.resume(Unit)
    }
}
