/*
 * Opens the sender's profile; does nothing if the message has no sender id or no callback.
 */
package org.callavia.phoneos.ui.screen

import io.openim.android.sdk.models.Message

internal class IMChatOpenSenderProfileAction(
    private val msg: Message,
    private val onNavigateToUserProfile: ((String) -> Unit)?
) {
    operator fun invoke() {
        msg.sendID?.let { sendId -> onNavigateToUserProfile?.invoke(sendId) }
    }
}
