package org.callavia.phoneos.agent.cloud

/**
 * One event of a streamed chat reply.
 */
sealed class StreamEvent {
    data class Content(val text: String) : StreamEvent()
    data class Error(val message: String) : StreamEvent()
    object Done : StreamEvent()
}
