package org.callavia.phoneos.agent.cloud

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenAI-compatible chat-completions client: one-shot replies and SSE streams.
 */
@Singleton
class CloudInferenceEngine @Inject constructor(
    private val baseHttpClient: OkHttpClient,
) {
    private val gson = Gson()

    data class ChatResponse(val choices: List<Choice> = emptyList())
    data class Choice(val message: ChatMessage?)

    private data class ChatRequest(
        val model: String,
        val messages: List<ChatMessage>,
        val stream: Boolean,
    )

    private fun buildRequest(
        messages: List<ChatMessage>, apiUrl: String, apiKey: String, model: String, stream: Boolean,
    ): Request = Request.Builder()
        .url("$apiUrl/chat/completions")
        .addHeader("Authorization", "Bearer $apiKey")
        .post(gson.toJson(ChatRequest(model, messages, stream)).toRequestBody("application/json".toMediaType()))
        .build()

    suspend fun chat(
        messages: List<ChatMessage>, apiUrl: String, apiKey: String, model: String,
    ): ChatResponse = withContext(Dispatchers.IO) {
        baseHttpClient.newCall(buildRequest(messages, apiUrl, apiKey, model, false)).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw IOException("Chat API call failed (${response.code}): $body")
            gson.fromJson(body, ChatResponse::class.java) ?: ChatResponse()
        }
    }

    fun chatStream(
        messages: List<ChatMessage>, apiUrl: String, apiKey: String, model: String,
    ): Flow<StreamEvent> = flow {
        try {
            baseHttpClient.newCall(buildRequest(messages, apiUrl, apiKey, model, true)).execute().use { response ->
                if (!response.isSuccessful) {
                    emit(StreamEvent.Error("Chat API call failed (${response.code}): ${response.body?.string() ?: ""}"))
                    return@use
                }
                val source = response.body?.source() ?: return@use
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") {
                        emit(StreamEvent.Done)
                        break
                    }
                    val choices = JsonParser.parseString(data).asJsonObject.getAsJsonArray("choices")
                    val delta = choices?.firstOrNull()?.asJsonObject?.getAsJsonObject("delta")
                    val content = delta?.get("content")
                    if (content != null && !content.isJsonNull) emit(StreamEvent.Content(content.asString))
                }
            }
        } catch (e: IOException) {
            emit(StreamEvent.Error(e.message ?: "Stream failed"))
        }
    }.flowOn(Dispatchers.IO)
}
