/*
 * Holds one spot order read from JSON, accepting volume or amount, dealVolume or dealAmount, and
 * fee or dealFee keys. Computed properties turn the status code into a localized label, the side
 * into a buy flag, and the volumes into a fill percentage, e.g. 0.5 dealt of 2.0 gives 25.0, while
 * a zero amount gives 0.0.
 */
package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

data class SpotOrder(
    @SerializedName("orderId") val orderId: String = "",
    val symbol: String = "",
    val type: String = "",
    @SerializedName("side") val side: String = "",
    val price: Double = 0.0,
    @SerializedName(value = "volume", alternate = ["amount"]) val amount: Double = 0.0,
    @SerializedName(value = "dealVolume", alternate = ["dealAmount"]) val dealAmount: Double = 0.0,
    val dealMoney: Double = 0.0,
    val avgPrice: Double = 0.0,
    @SerializedName("status") val status: Int = 0,
    val createTime: Long = 0,
    @SerializedName(value = "fee", alternate = ["dealFee"]) val dealFee: Double = 0.0,
) {
    /** 订单状态文本 */
    val statusText: String get() = if (isAppLocaleZh()) {
        // Any other code shows its raw number, so status 4 reads 未知(4), or Unknown(4) below.
        when (status) {
            2 -> "待处理"
            3 -> "已挂"
            5 -> "已撤"
            7 -> "部分成交"
            8 -> "完全成交"
            else -> "未知($status)"
        }
    } else {
        when (status) {
            2 -> "Pending"
            3 -> "Open"
            5 -> "Cancelled"
            7 -> "Partial"
            8 -> "Filled"
            else -> "Unknown($status)"
        }
    }

    /** 是否买入 */
    val isBuy: Boolean get() = side == "1" || side.equals("BUY", ignoreCase = true)

    /** 已成交百分比 */
    val filledPercent: Double
        get() = if (amount > 0) (dealAmount / amount) * 100 else 0.0
}
