/*
 * Gson model for one airdrop event; the amount is kept as a string.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Keys with two names accept snake_case or camelCase; other keys must match exactly.
 */
data class AirdropEvent(
    @SerializedName(value = "event_key", alternate = ["eventKey"]) val eventKey: String = "",
    val amount: String = "0",
    val status: Int = 0,
    val note: String = "",
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String = ""
)
