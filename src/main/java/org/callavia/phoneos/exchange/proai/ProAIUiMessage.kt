/*
 * Models the closed set of entries the chat list can show, each keyed by a string id.
 */
package org.callavia.phoneos.exchange.proai

/** UI message items displayed in the chat list */
sealed class ProAIUiMessage {
    abstract val id: String

    data class User(
        override val id: String,
        val text: String,
        val isVoice: Boolean = false,
        val voiceDurationSec: Int = 0,
        val voiceUrl: String? = null
    ) : ProAIUiMessage()

    data class Assistant(override val id: String, val text: String) : ProAIUiMessage()
    data class Confirmation(override val id: String, val parsed: ParsedAiResponse) : ProAIUiMessage()
    /**
     * Without an argument every Pending gets the same fixed id.
     */
    data class Pending(override val id: String = "pending") : ProAIUiMessage()
}
