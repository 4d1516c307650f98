/*
 * Marks a message as the reply target by storing it in shared state, replacing any earlier target.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message

internal class IMChatSetReplyingTo(
    private val msg: Message,
    private val replyingToState: MutableState<Message?>
) {
    operator fun invoke() {
        replyingToState.value = msg
    }
}
