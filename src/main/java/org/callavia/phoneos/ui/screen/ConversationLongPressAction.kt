package org.callavia.phoneos.ui.screen

import io.openim.android.sdk.models.ConversationInfo

internal class ConversationLongPressAction(
    private val onLongPress: (ConversationInfo) -> Unit,
    private val c: ConversationInfo,
) : () -> Unit {
    override fun invoke() = onLongPress(c)
}
