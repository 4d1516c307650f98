/*
 * Sends the signed passkey assertion fields as JSON strings to finish authentication.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * userHandle defaults to null, so callers can build a request without one.
 */
data class PasskeyAuthCompleteRequest(
    @SerializedName("credentialId") val credentialId: String,
    @SerializedName("authenticatorData") val authenticatorData: String,
    @SerializedName("clientDataJSON") val clientDataJSON: String,
    @SerializedName("signature") val signature: String,
    @SerializedName("userHandle") val userHandle: String? = null,
)
