/*
 * Gson model for the reply to a trade confirmation.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.JsonElement

/**
 * The intent is kept as an untyped JSON tree.
 */
data class ConfirmTradeResp(
    val success: Boolean = false,
    val intent: JsonElement? = null,
    val message: String? = null
)
