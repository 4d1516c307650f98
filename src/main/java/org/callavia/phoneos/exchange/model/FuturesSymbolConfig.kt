/*
 * Describes one futures symbol's trading limits, precision, fees and prices, with a default for
 * every field.
 */
package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

data class FuturesSymbolConfig(
    val id: Int = 0,
    val symbol: String = "",
    val displaySymbol: String? = null,
    val base: String = "",
    val quote: String = "",
    @SerializedName("pricePre") val priceDecimals: Int = 2,
    @SerializedName("volumePre") val volumeDecimals: Int = 4,
    val minQty: Double? = null,
    val maxQty: Double? = null,
    val maxLeverage: Int = 100,
    val makerFeeRate: Double = 0.0,
    val takerFeeRate: Double = 0.0,
    val maintenanceMarginRate: Double = 0.0,
    val markPrice: Double = 0.0,
    val symbolType: String? = null,
    val stockCode: String? = null,
    val nativeCurrency: String? = null,
    val market: String? = null
) {
    /**
     * Computed on each read rather than stored; a null symbolType gives false.
     */
    val isStockPerp: Boolean get() = symbolType == "STOCK_PERP"
}
