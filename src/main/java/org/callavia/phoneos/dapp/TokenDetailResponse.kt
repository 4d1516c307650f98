/*
 * Carries one token's detail as parsed by Gson, whose SerializedName annotations map snake_case
 * JSON keys such as usd_value onto camelCase properties. The chains and activity lists nest
 * TokenChainDto and TokenActivityDto entries.
 */
package org.callavia.phoneos.dapp

import com.google.gson.annotations.SerializedName

data class TokenDetailResponse(
    val symbol: String,
    val name: String,
    @SerializedName("display_balance") val displayBalance: String,
    @SerializedName("usd_value") val usdValue: String,
    @SerializedName("change_24h") val change24h: String,
    @SerializedName("change_positive") val changePositive: Boolean,
    @SerializedName("sparkline_7d") val sparkline7d: List<Double>,
    val chains: List<TokenChainDto>,
    val activity: List<TokenActivityDto>,
)
