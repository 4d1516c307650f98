/*
 * Wraps the next-page history load for one conversation so whoever holds it can run it later;
 * every state holder and setting is captured at construction.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import org.callavia.phoneos.social.OpenIMManager

internal class IMChatLoadMoreTask(
    private val openIMManager: OpenIMManager,
    private val scope: CoroutineScope,
    private val hasMoreState: MutableState<Boolean>,
    private val isLoadingMoreState: MutableState<Boolean>,
    private val messagesState: MutableState<List<Message>>,
    private val conversationId: String,
    private val pageSize: Int
) {
    /**
     * Must be called from a coroutine; it forwards all captured values, the scope included, to the
     * shared loadMore function.
     */
    suspend fun run() {
        loadMore(openIMManager, scope, hasMoreState, isLoadingMoreState, messagesState, conversationId, pageSize)
    }
}
