/*
 * Gson-serialized vision request body; maxTokens is sent under the JSON key max_tokens.
 */
package org.callavia.phoneos.openclaw.vision

import com.google.gson.annotations.SerializedName

data class VisionRequest(
    val model: String,
    val messages: List<VisionMessage>,
    @SerializedName("max_tokens") val maxTokens: Int
)
