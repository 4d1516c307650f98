/*
 * Holds one coin's settings parsed from JSON by Gson: names, deposit and withdrawal switches, fee
 * and limits, prices, chain details and the user's balances, which are kept as strings. Several
 * fields accept more than one JSON key through SerializedName alternates.
 */
package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and Gson leaves keys
 * missing from the JSON at these defaults. For example, a payload carrying only withdrawMin fills
 * that limit, and minWithdraw would fill the same field.
 */
data class CoinConfig(
    val id: Int = 0,
    val coinName: String = "",
    val fullName: String? = null,
    @SerializedName(value = "displayName", alternate = ["display_name"])
    val displayName: String? = null,
    val icon: String? = null,
    val depositEnable: Boolean = true,
    val withdrawEnable: Boolean = true,
    val c2cEnable: Boolean = false,
    val pledgeEnable: Boolean = false,
    val withdrawFee: Double = 0.0,
    @SerializedName(value = "minWithdraw", alternate = ["withdrawMin"])
    val withdrawMin: Double = 0.0,
    @SerializedName(value = "maxWithdraw", alternate = ["withdrawMax"])
    val maxWithdraw: Double = 0.0,
    @SerializedName(value = "minDeposit", alternate = ["minRecharge", "rechargeMin", "depositMin"])
    val minDeposit: Double = 0.0,
    val priceCny: Double = 0.0,
    val priceUsdt: Double = 0.0,
    val depositRemark: String? = null,
    val withdrawRemark: String? = null,
    @SerializedName(value = "chain", alternate = ["chainType"])
    val chainType: String? = null,
    val contractAddress: String? = null,
    val sortNum: Int = 0,
    val type: String? = null,
    val userBalance: String? = null,
    val userAvailable: String? = null,
    val userFreeze: String? = null,
)
