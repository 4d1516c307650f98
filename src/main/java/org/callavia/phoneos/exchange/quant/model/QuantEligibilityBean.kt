package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 量化申请资产校验结果
 */
data class QuantEligibilityBean(
    @SerializedName("eligible") val eligible: Boolean = false,
    @SerializedName("quote_balance") val quoteBalance: Double = 0.0,
    @SerializedName("quote_coin") val quoteCoin: String? = null,
    @SerializedName("base_balance") val baseBalance: Double = 0.0,
    @SerializedName("base_coin") val baseCoin: String? = null,
    @SerializedName("active_strategies") val activeStrategies: Int = 0,
    @SerializedName("max_strategies") val maxStrategies: Int = 0,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("note") val note: String? = null
) : Serializable
