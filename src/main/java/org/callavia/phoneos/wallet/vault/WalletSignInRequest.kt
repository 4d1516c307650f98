package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * Vault session sign-in request body. The fields are opaque to this layer.
 */
data class WalletSignInRequest(
    @SerializedName("walletAddress") val walletAddress: String,
    @SerializedName("timestamp")     val timestamp: Long,
    @SerializedName("signature")     val signature: String
)
