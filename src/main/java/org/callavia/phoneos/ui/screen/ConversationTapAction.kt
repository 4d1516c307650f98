package org.callavia.phoneos.ui.screen

import io.openim.android.sdk.models.ConversationInfo

internal class ConversationTapAction(
    private val onTapConversation: (ConversationInfo) -> Unit,
    private val c: ConversationInfo,
) : () -> Unit {
    override fun invoke() = onTapConversation(c)
}
