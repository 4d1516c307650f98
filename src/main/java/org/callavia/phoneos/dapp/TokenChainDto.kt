/*
 * One entry of TokenDetailResponse.chains; Gson reads colorHex from the color_hex key, which may
 * be null.
 */
package org.callavia.phoneos.dapp

import com.google.gson.annotations.SerializedName

data class TokenChainDto(
    val chain: String,
    val name: String,
    val balance: String,
    val pct: Double,
    @SerializedName("color_hex") val colorHex: String?,
)
