/*
 * Holds one futures position as plain values, plus two properties that are recomputed on each
 * read.
 */
package org.callavia.phoneos.exchange.model

data class FuturesPosition(
    val id: String = "",
    val userId: Long = 0,
    val symbol: String = "",
    val side: String = "",
    val leverage: Int = 1,
    val quantity: Double = 0.0,
    val entryPrice: Double = 0.0,
    val exitPrice: Double? = null,
    val takeProfit: Double? = null,
    val stopLoss: Double? = null,
    val unrealizedPnl: Double = 0.0,
    val realizedPnl: Double = 0.0,
    val margin: Double = 0.0,
    val collateral: String = "",
    val maintenanceMarginRate: Double = 0.0,
    val liquidationPrice: Double = 0.0,
    val marginMode: String = "ISOLATED",
    val openTime: Long = 0,
    val status: String = ""
) {
    /**
     * True only for the exact string "LONG"; any other side, including empty, reads false.
     */
    val isLong: Boolean get() = side == "LONG"
    /**
     * Percent of margin, e.g. 5.0 PnL on 50.0 margin gives 10.0; zero or negative margin yields
     * 0.0.
     */
    val pnlPercent: Double get() = if (margin > 0) (unrealizedPnl / margin) * 100 else 0.0
}
