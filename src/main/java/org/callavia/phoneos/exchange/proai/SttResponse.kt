package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/** STT 响应：识别出的文本 */
data class SttResponse(
    val text: String = "",
    /** 可直接播放的音频 URL（可为空） */
    @SerializedName(value = "audioUrl", alternate = ["audio_url"]) val audioUrl: String? = null,
    /** 识别出的口音（可为空） */
    val dialect: String? = null
)
