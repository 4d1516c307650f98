/*
 * Holds one dapp entry that Gson reads from JSON, with the color_hex key mapped onto colorHex.
 */
package org.callavia.phoneos.dapp

import com.google.gson.annotations.SerializedName

data class DiscoverDappDto(
    val name: String,
    val url: String,
    val emoji: String,
    val description: String,
    val category: String,
    val tag: String?,
    val tvl: String?,
    @SerializedName("color_hex") val colorHex: String?,
    val featured: Boolean = false,
)
