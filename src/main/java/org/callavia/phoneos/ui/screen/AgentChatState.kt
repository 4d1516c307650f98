/*
 * Holds one immutable chat snapshot with messages, draft input, sending flag, counters and last
 * error, plus a random default session id.
 */
package org.callavia.phoneos.ui.screen

import java.util.UUID

data class AgentChatState(
    val messages: List<ChatMessage> = emptyList(),
    val inputText: String = "",
    val isSending: Boolean = false,
    val messageCount: Int = 0,             // 已发送消息数
    val maxFreeMessages: Int = 20,         // 免费消息上限
    val error: String? = null,
    val sessionId: String = UUID.randomUUID().toString()
)
