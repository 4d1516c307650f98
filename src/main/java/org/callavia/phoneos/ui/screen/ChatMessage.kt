/*
 * Holds one chat message, with defaults filled in when it is created.
 */
package org.callavia.phoneos.ui.screen

import java.util.UUID

/**
 * Omitting id or timestamp gives a random UUID string and the current epoch milliseconds.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val isStreaming: Boolean = false,
)
