/*
 * Gson model of a chat reply, with a request_id usable in AiPollReq plus status, limit, current,
 * level and upgrade hint. Each is null when the key is missing.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

data class AiMessageResp(
    @SerializedName(value = "request_id", alternate = ["requestId"])
    val requestId: String? = null,
    val status: String? = null,
    val limit: Int? = null,
    val current: Int? = null,
    val level: String? = null,
    @SerializedName(value = "upgrade_hint", alternate = ["upgradeHint"])
    val upgradeHint: String? = null,
)
