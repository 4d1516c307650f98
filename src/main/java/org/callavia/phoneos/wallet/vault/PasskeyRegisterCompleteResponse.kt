/*
 * Models the server's JSON reply once passkey registration completes.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * Only success is required; walletAddress, did and token may be null.
 */
data class PasskeyRegisterCompleteResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("walletAddress") val walletAddress: String? = null,
    @SerializedName("did") val did: String? = null,
    @SerializedName("token") val token: String? = null,
)
