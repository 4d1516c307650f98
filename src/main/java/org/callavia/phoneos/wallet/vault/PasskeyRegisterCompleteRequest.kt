/*
 * Carries the JSON fields sent to finish passkey registration, tying a credential to a wallet
 * address and its signature.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

/**
 * Every field is a non-null String, so each must be supplied.
 */
data class PasskeyRegisterCompleteRequest(
    @SerializedName("credentialId") val credentialId: String,
    @SerializedName("publicKey") val publicKey: String,
    @SerializedName("walletAddress") val walletAddress: String,
    @SerializedName("walletSignature") val walletSignature: String,
    @SerializedName("attestationObject") val attestationObject: String,
    @SerializedName("clientDataJSON") val clientDataJSON: String,
    @SerializedName("deviceInfo") val deviceInfo: String,
)
