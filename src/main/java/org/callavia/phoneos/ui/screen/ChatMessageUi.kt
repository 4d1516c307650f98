package org.callavia.phoneos.ui.screen

/**
 * Single chat bubble shown in the UI. [isStreaming] flags a message that is
 * still being filled.
 */
data class ChatMessageUi(
    val id: String,
    val text: String,
    val isUser: Boolean,
    val timestamp: Long,
    val isStreaming: Boolean = false,
)
