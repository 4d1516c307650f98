/*
 * Holds the futures trading screen's state as one immutable snapshot. It groups market data
 * (symbols, order book, ticker, candles, funding rate), account data (positions, open orders,
 * balance, health, user config), order-form choices (leverage, margin mode, side), and flags for
 * loading, error and success messages and open dialogs.
 */
package org.callavia.phoneos.exchange.ui.futures

import org.callavia.phoneos.exchange.model.AccountHealth
import org.callavia.phoneos.exchange.model.FundingRate
import org.callavia.phoneos.exchange.model.FuturesBalance
import org.callavia.phoneos.exchange.model.FuturesOpenOrder
import org.callavia.phoneos.exchange.model.FuturesPosition
import org.callavia.phoneos.exchange.model.FuturesSymbolConfig
import org.callavia.phoneos.exchange.model.FuturesUserConfig
import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.exchange.model.MarketTicker
import org.callavia.phoneos.exchange.model.OrderBookData

/**
 * Every field has a default, so FuturesUiState() is a valid starting state: no symbol selected,
 * leverage 20, ISOLATED margin and the long side. As a data class, it yields changed snapshots
 * through copy.
 */
data class FuturesUiState(
    val symbols: List<FuturesSymbolConfig> = emptyList(),
    val selectedSymbol: FuturesSymbolConfig? = null,
    val orderBook: OrderBookData = OrderBookData(),
    val ticker: MarketTicker = MarketTicker(),
    val klines: List<KlineData> = emptyList(),
    val positions: List<FuturesPosition> = emptyList(),
    val openOrders: List<FuturesOpenOrder> = emptyList(),
    val balance: FuturesBalance? = null,
    val userConfig: FuturesUserConfig = FuturesUserConfig(),
    val fundingRate: FundingRate? = null,
    val accountHealth: AccountHealth? = null,
    val leverage: Int = 20,
    val marginMode: String = "ISOLATED",
    val isLong: Boolean = true,
    val isLoading: Boolean = false,
    val orderLoading: Boolean = false,
    val error: String? = null,
    val orderSuccess: String? = null,
    val showLeverageModal: Boolean = false,
    val showPairSelector: Boolean = false
)
