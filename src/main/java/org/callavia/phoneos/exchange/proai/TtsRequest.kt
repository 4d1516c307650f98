/*
 * Request body of text with optional voice and dialect; Gson writes userId as user_id.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

data class TtsRequest(
    val text: String,
    val voice: String? = null,
    val dialect: String? = null,
    @SerializedName("user_id")
    val userId: String? = null,
)
