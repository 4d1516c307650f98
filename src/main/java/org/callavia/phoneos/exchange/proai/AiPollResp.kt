/*
 * Gson model for one poll result of AI output, read from either snake_case or camelCase keys.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Flags default to false and text fields to null.
 */
data class AiPollResp(
    @SerializedName(value = "has_content", alternate = ["hasContent"]) val hasContent: Boolean = false,
    val content: String? = null,
    @SerializedName(value = "request_id", alternate = ["requestId"]) val requestId: String? = null,
    @SerializedName(value = "is_final", alternate = ["isFinal"]) val isFinal: Boolean = false
)
