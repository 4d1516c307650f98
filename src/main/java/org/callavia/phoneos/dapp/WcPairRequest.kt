/*
 * Pairs a wallet address with a pair URI under snake_case JSON keys; dappUrl defaults to null, so
 * callers may leave it out.
 */
package org.callavia.phoneos.dapp

import com.google.gson.annotations.SerializedName

data class WcPairRequest(
    @SerializedName("wallet_address") val walletAddress: String,
    @SerializedName("pair_uri") val pairUri: String,
    @SerializedName("dapp_url") val dappUrl: String? = null,
)
