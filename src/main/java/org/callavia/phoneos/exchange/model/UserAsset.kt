/*
 * Holds one coin balance for a user, as parsed from JSON by Gson.
 */
package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

data class UserAsset(
    val coinName: String = "",
    val coinId: Int = 0,
    val available: Double = 0.0,
    @SerializedName(value = "freeze", alternate = ["frozen"]) val frozen: Double = 0.0,
    @SerializedName(value = "balance", alternate = ["totalBalance"]) val totalBalance: Double = 0.0,
    val btcValue: Double = 0.0,
    val usdtValue: Double = 0.0,
    val depositEnable: Boolean = true,
    val withdrawEnable: Boolean = true
)
