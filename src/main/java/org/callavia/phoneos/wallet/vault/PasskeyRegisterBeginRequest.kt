/*
 * Starts passkey registration by sending device info and the wallet address as JSON strings.
 */
package org.callavia.phoneos.wallet.vault

import com.google.gson.annotations.SerializedName

data class PasskeyRegisterBeginRequest(
    @SerializedName("deviceInfo") val deviceInfo: String,
    @SerializedName("walletAddress") val walletAddress: String,
)
