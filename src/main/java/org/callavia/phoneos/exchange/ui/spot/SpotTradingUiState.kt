/*
 * Holds, as one immutable value, everything a spot trading screen shows: symbol choice, order
 * book, ticker, trades, chart bars, the user's orders and balances, and loading, login,
 * order-placing, message and selector flags. Being a data class, a changed state comes from copy,
 * and equality compares every field.
 */
package org.callavia.phoneos.exchange.ui.spot

import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.exchange.model.MarketTicker
import org.callavia.phoneos.exchange.model.OrderBookData
import org.callavia.phoneos.exchange.model.RecentTrade
import org.callavia.phoneos.exchange.model.SpotOrder
import org.callavia.phoneos.exchange.model.SymbolConfig
import org.callavia.phoneos.exchange.ui.components.ChartIndicator
import org.callavia.phoneos.exchange.ui.components.PricePoint

/**
 * Every field has a default, so a bare constructor gives empty lists, no selected symbol, zero
 * balances and user id, logged-in true, the "15min" interval and the MA indicator.
 */
data class SpotTradingUiState(
    val symbols: List<SymbolConfig> = emptyList(),
    val selectedSymbol: SymbolConfig? = null,
    val orderBook: OrderBookData = OrderBookData(),
    val ticker: MarketTicker = MarketTicker(),
    val recentTrades: List<RecentTrade> = emptyList(),
    val klines: List<KlineData> = emptyList(),
    val timelineBars: List<PricePoint> = emptyList(),
    val openOrders: List<SpotOrder> = emptyList(),
    val orderHistory: List<SpotOrder> = emptyList(),
    val baseBalance: Double = 0.0,
    val quoteBalance: Double = 0.0,
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = true,
    val userId: Long = 0,
    val needChooseBind: Boolean = false,
    val isPlacingOrder: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val showPairSelector: Boolean = false,
    val selectedTab: Int = 0,
    val selectedKlineInterval: String = "15min",
    val selectedIndicator: ChartIndicator = ChartIndicator.MA,
)
