/*
 * Holds one trading symbol's settings as parsed by Gson, renaming backend keys such as pricePre
 * and accepting several spellings for visibility and sort order; the base and quote coins are
 * worked out on each read, from the explicit coin fields or else from the symbol text.
 */
package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

/**
 * 品种配置
 * @SerializedName 用于直接映射后端 snake_case / camelCase 字段
 */
data class SymbolConfig(
    val id: Int? = null,
    val symbol: String = "",
    val displaySymbol: String? = null,
    val baseCoin: String? = null,
    val quoteCoin: String? = null,
    @SerializedName("pricePre") val priceDecimals: Int = 2,
    @SerializedName("volumePre") val volumeDecimals: Int = 4,
    val price24Hour: String? = null,
    val minQty: Double? = null,
    val maxQty: Double? = null,
    val baseMin: Double? = null,
    val quoteMin: Double? = null,
    val takerFeeRate: Double? = null,
    val makerFeeRate: Double? = null,
    val symbolType: String? = null,
    val status: Int? = null,
    @SerializedName(value = "phoneVisible", alternate = ["appVisible", "app_visible", "phone_visible"])
    val phoneVisible: Boolean? = null,
    @SerializedName(value = "sortNum", alternate = ["sort_num", "sortOrder", "sort_order"])
    val sortNum: Int? = null
) {
    /**
     * Falls back to the first part of symbol split on "-" or "/", so "BTC-USDT" gives "BTC".
     */
    val base: String get() = baseCoin ?: symbol.split("-", "/").firstOrNull() ?: symbol
    /**
     * Takes the last part instead, so "ETH/USDT" gives "USDT", while a symbol with no separator,
     * like "BTCUSDT", comes back whole as the quote.
     */
    val quote: String get() = quoteCoin ?: symbol.split("-", "/").lastOrNull() ?: ""
}
