/*
 * Describes a public key returned as PEM text with its key id and algorithm.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * keyVersionId is the only optional field.
 */
data class PublicKeyResponse(
    @SerializedName("publicKeyPem") val publicKeyPem: String,
    @SerializedName("keyId") val keyId: String,
    @SerializedName("keyVersionId") val keyVersionId: String? = null,
    @SerializedName("algorithm") val algorithm: String,
)
