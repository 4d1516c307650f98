/*
 * Copies one chat message's text to the clipboard and confirms it with a short toast; each
 * instance serves only the message it was built with.
 */
package org.callavia.phoneos.ui.screen

import io.openim.android.sdk.models.Message
import org.callavia.phoneos.R
import org.callavia.phoneos.social.OpenIMManager

internal class IMChatCopyMessageAction(
    private val openIMManager: OpenIMManager,
    private val msg: Message,
    private val clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    private val context: android.content.Context
) {
    operator fun invoke() {
        // The text comes from the manager's extraction rather than from fields of the message, so
        // every kind the manager handles can be copied.
        val content = openIMManager.extractMessageContent(msg)
        clipboardManager.setText(androidx.compose.ui.text.AnnotatedString(content))
        android.widget.Toast.makeText(
            context, context.getString(R.string.copy_message), android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
