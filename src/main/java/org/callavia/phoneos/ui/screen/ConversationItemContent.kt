package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.openim.android.sdk.models.ConversationInfo

class ConversationItemContent(
    private val items: List<ConversationInfo>,
    private val readOverride: Map<String, Long>,
    private val onTapConversation: (ConversationInfo) -> Unit,
    private val onLongPress: (ConversationInfo) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        val localRead = readOverride[c.conversationID]
        val effectiveUnread = if (localRead != null && localRead >= c.latestMsgSendTime) 0 else c.unreadCount
        val onTap = remember(onTapConversation, c) { ConversationTapAction(onTapConversation, c) }
        val onLP = remember(onLongPress, c) { ConversationLongPressAction(onLongPress, c) }
        ConversationRow(
            c = c,
            effectiveUnread = effectiveUnread,
            onTap = onTap,
            onLongPress = onLP,
        )
    }
}
