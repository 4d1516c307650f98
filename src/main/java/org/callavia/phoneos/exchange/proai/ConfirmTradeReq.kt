/*
 * Request body carrying a single confirmation id.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Serialized under the key confirmation_id.
 */
data class ConfirmTradeReq(
    @SerializedName(value = "confirmation_id", alternate = ["confirmationId"]) val confirmationId: String
)
