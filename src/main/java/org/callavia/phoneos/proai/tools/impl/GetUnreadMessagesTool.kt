package org.callavia.phoneos.proai.tools.impl

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardField

/**
 * get_unread_messages — 查询 IM 未读消息 (总数 + 有未读的会话).
 */
@Singleton
class GetUnreadMessagesTool @Inject constructor(
    private val openIMManager: OpenIMManager,
) : ProAITool {
    override val name = "get_unread_messages"
    override val description = "查询聊天未读消息: 未读总数和有未读消息的会话"
    override val permission = ToolPermission.READ
    override val schema = ToolSchema(name = name, description = description)

    override suspend fun execute(args: ToolArgs): ToolResult {
        openIMManager.loadConversations()
        val total = openIMManager.totalUnread.value
        val unread = openIMManager.conversations.value.filter { it.unreadCount > 0 }
        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = "unread_${UUID.randomUUID()}",
                title = "未读消息",
                fields = if (unread.isEmpty()) {
                    listOf(CardField("当前", "无未读消息"))
                } else {
                    unread.take(10).map { c -> CardField(label = c.showName ?: c.conversationID, value = "${c.unreadCount} 条") }
                },
                summary = "共 $total 条未读",
                icon = "💬",
            )
        )
    }
}
