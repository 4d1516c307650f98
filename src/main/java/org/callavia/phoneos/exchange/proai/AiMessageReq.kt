/*
 * Chat request body, whose model defaults to "qwen", AiModel.QWEN's id.
 */
package org.callavia.phoneos.exchange.proai

data class AiMessageReq(
    val message: String,
    val model: String = "qwen",
)
