/*
 * Runs one agent chat. setInput stores the draft, and sendMessage adds the user message and an
 * empty streaming placeholder, then posts the text with the session id on the IO dispatcher and
 * reads a server-sent event stream. Each data chunk is appended to a buffer, and the placeholder's
 * content is replaced by the whole buffer so far. All changes go through one StateFlow of
 * AgentChatState copies, and the placeholder is closed on completion or on any exception, which
 * also clears isSending.
 */
package org.callavia.phoneos.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AgentChatViewModel : ViewModel() {

    /**
     * update on MutableStateFlow is an atomic read-modify-write, so the stream loop may call it
     * from the IO thread without losing concurrent changes.
     */
    private val _state = MutableStateFlow(AgentChatState())
    val state: StateFlow<AgentChatState> = _state

    fun setInput(text: String) {
        _state.update { it.copy(inputText = text) }
    }

    fun sendMessage(agentId: String) {
        val text = _state.value.inputText.trim()
        // The isSending check stops a second request from starting while one is still streaming,
        // and blank or whitespace-only input sends nothing.
        if (text.isEmpty() || _state.value.isSending) return

        // 添加用户消息
        val userMsg = ChatMessage(content = text, isUser = true)
        // Because copy keeps the existing sessionId, every message in this state's lifetime reuses
        // the id generated when the state was first built.
        _state.update {
            it.copy(
                messages = it.messages + userMsg,
                inputText = "",
                isSending = true,
                messageCount = it.messageCount + 1,
                error = null
            )
        }

        // 创建streaming消息占位
        val streamingId = UUID.randomUUID().toString()
        // The placeholder's random id is the only handle later updates use to find and rewrite
        // this reply among all messages.
        _state.update {
            it.copy(messages = it.messages + ChatMessage(
                id = streamingId, content = "", isUser = false, isStreaming = true
            ))
        }

        // SSE请求
        viewModelScope.launch {
            try {
                // The network work runs on Dispatchers.IO, and the accumulated text it returns
                // becomes response; any thrown exception skips to the catch below.
                val response = withContext(Dispatchers.IO) {
                    val url = URL("https://agents.example/api/chat/$agentId")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = 30000
                    conn.readTimeout = 60000
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("Accept", "text/event-stream")
                    conn.setRequestProperty("User-Agent", "ProbePhone/4.12.0")

                    val body = JSONObject().apply {
                        put("message", text)
                        put("sessionId", _state.value.sessionId)
                    }
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }

                    // SSE streaming: 逐行读取data字段
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    // The buffer grows across chunks. For example, lines data: {"text":"Hel"} then
                    // data: {"content":"lo"} show Hel and then Hello.
                    val fullResponse = StringBuilder()
                    try {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // line is a captured var, so it can't be smart-cast, and the elvis unwraps
                        // it; in practice the loop condition has already excluded null.
                        val l = line ?: continue
                        // Only lines with the exact data: prefix count, so event names, comments
                        // and blank separator lines are ignored.
                        if (l.startsWith("data: ")) {
                            val data = l.removePrefix("data: ").trim()
                            // The [DONE] sentinel ends reading early, and the finally block still
                            // closes the stream.
                            if (data == "[DONE]") break
                            try {
                                val json = JSONObject(data)
                                // text wins whenever the key exists, even if it is empty; content
                                // is used only when text is absent, and otherwise the chunk is
                                // empty and skipped.
                                val chunk = json.optString("text", json.optString("content", ""))
                                if (chunk.isNotEmpty()) {
                                    fullResponse.append(chunk)
                                    // 实时更新streaming消息内容
                                    _state.update {
                                        it.copy(messages = it.messages.map { m ->
                                            if (m.id == streamingId) m.copy(content = fullResponse.toString(), isStreaming = true)
                                            else m
                                        })
                                    }
                                }
                            } catch (_: Exception) {
                                // 非JSON data行，直接作为文本处理
                                if (data.isNotEmpty() && data != "[DONE]") {
                                    // A payload that isn't a JSON object is appended raw, so data:
                                    // hi adds hi to the reply.
                                    fullResponse.append(data)
                                    _state.update {
                                        it.copy(messages = it.messages.map { m ->
                                            if (m.id == streamingId) m.copy(content = fullResponse.toString(), isStreaming = true)
                                            else m
                                        })
                                    }
                                }
                            }
                        }
                    }
                    } finally {
                        // Closing the reader and disconnecting run on success, on break and on
                        // read failure alike.
                        reader.close()
                        conn.disconnect()
                    }
                    fullResponse.toString()
                }
                // 完成，标记streaming结束
                _state.update {
                    // An empty final response shows as "..." so the finished bubble is never
                    // blank, and clearing isSending allows the next send.
                    it.copy(
                        messages = it.messages.map { m ->
                            if (m.id == streamingId) m.copy(content = response.ifEmpty { "..." }, isStreaming = false)
                            else m
                        },
                        isSending = false
                    )
                }
            } catch (e: Exception) {
                // On failure, the placeholder keeps no partial text; it is overwritten with a
                // fixed retry notice, and the exception message is exposed in error.
                _state.update {
                    it.copy(
                        messages = it.messages.map { m ->
                            if (m.id == streamingId) m.copy(content = "连接失败，请重试", isStreaming = false)
                            else m
                        },
                        isSending = false,
                        error = e.message
                    )
                }
            }
        }
    }
}
