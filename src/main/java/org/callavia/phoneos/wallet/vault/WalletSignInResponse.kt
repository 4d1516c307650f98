package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * Vault session sign-in response: the vault JWT.
 */
data class WalletSignInResponse(
    @SerializedName("token") val token: String?
)
