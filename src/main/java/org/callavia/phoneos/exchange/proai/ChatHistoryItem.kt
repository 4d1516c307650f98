/*
 * Gson model for one stored chat message that may carry an audio clip.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Role defaults to user and content to empty, while id, audio fields and timestamp may be null.
 */
data class ChatHistoryItem(
    val id: Long? = null,
    val role: String = "user",
    val content: String = "",
    @SerializedName(value = "audio_url", alternate = ["audioUrl"]) val audioUrl: String? = null,
    @SerializedName(value = "audio_duration", alternate = ["audioDuration"]) val audioDuration: Int? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String? = null
)
