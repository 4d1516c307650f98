/*
 * Removes one message from the on-screen list held in shared Compose state and shows a toast; no
 * SDK call is made here.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message
import org.callavia.phoneos.R

internal class IMChatDeleteMessageAction(
    private val context: android.content.Context,
    private val messagesState: MutableState<List<Message>>,
    private val msg: Message
) {
    operator fun invoke() {
        val current = messagesState.value
        // Reference identity is used, so equal-looking copies stay and only this exact object is
        // dropped.
        messagesState.value = current.filter { it !== msg }
        android.widget.Toast.makeText(
            context, context.getString(R.string.delete_message), android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
