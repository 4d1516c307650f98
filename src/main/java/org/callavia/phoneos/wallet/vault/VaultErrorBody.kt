package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * Minimal shape of a JSON error envelope from the vault backend.
 * Extra fields are tolerated by Gson.
 */
internal data class VaultErrorBody(
    @SerializedName("error") val error: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("code") val code: String? = null,
)
