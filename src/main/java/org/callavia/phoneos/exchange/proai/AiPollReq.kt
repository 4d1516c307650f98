package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Pro-AI · 轮询请求 · 携带上轮 request_id.
 */
data class AiPollReq(
    @SerializedName(value = "request_id", alternate = ["requestId"])
    val requestId: String? = null,
)
