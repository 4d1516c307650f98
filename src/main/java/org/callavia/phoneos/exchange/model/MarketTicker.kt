package org.callavia.phoneos.exchange.model

data class MarketTicker(
    val symbol: String = "",
    val lastPrice: Double = 0.0,
    val openPrice: Double = 0.0,
    val high: Double = 0.0,
    val low: Double = 0.0,
    val baseVol: Double = 0.0,
    val quoteVol: Double = 0.0,
    val rose: Double = 0.0,
    val timestamp: Long = 0
) {
    /**
     * Reads rose as a fraction, so 0.0123 gives "1.23%", with two decimals and the default
     * locale's number format.
     */
    val priceChangePercent: String
        get() = String.format("%.2f%%", rose * 100)

    /**
     * A rose of exactly zero counts as up; only a negative rose is down.
     */
    val isUp: Boolean
        get() = rose >= 0
}
