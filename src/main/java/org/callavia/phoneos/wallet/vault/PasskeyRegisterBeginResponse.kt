/*
 * Holds the JSON body Gson fills from the server when a passkey registration begins.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * Only challenge is non-null; the other fields are optional and default to null.
 */
data class PasskeyRegisterBeginResponse(
    @SerializedName("challenge") val challenge: String,
    @SerializedName("rpId") val rpId: String? = null,
    @SerializedName("rpName") val rpName: String? = null,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("userName") val userName: String? = null,
    @SerializedName("timeout") val timeout: Long? = null,
)
