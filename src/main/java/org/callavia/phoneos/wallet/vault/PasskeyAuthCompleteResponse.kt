/*
 * Reads a finished passkey authentication: success flag, wallet address, optional did, session
 * token and step-up token.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class PasskeyAuthCompleteResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("walletAddress") val walletAddress: String,
    @SerializedName("did") val did: String? = null,
    @SerializedName("token") val token: String,
    @SerializedName("stepUpToken") val stepUpToken: String,
)
