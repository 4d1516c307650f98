package org.callavia.phoneos.agent.cloud

/**
 * One chat-completions message; Gson writes it as {role, content}.
 */
data class ChatMessage(val role: String, val content: String) {
    companion object {
        fun user(content: String) = ChatMessage("user", content)
        fun assistant(content: String) = ChatMessage("assistant", content)
        fun system(content: String) = ChatMessage("system", content)
    }
}
