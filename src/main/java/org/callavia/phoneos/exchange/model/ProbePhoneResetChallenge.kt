package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

/**
 * 重置挑战响应：nonce + challenge + expireAt。
 */
data class ProbePhoneResetChallenge(
    @SerializedName("nonce")
    val nonce: String = "",
    @SerializedName("challenge")
    val challenge: String = "",
    @SerializedName("expireAt")
    val expireAt: Long = 0
)
