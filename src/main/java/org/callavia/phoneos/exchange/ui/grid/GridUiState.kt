/*
 * Holds the grid screen's state: loaded strategies and trading pairs, optional smart-mode data,
 * loading and create flags, and nullable error and success messages.
 */
package org.callavia.phoneos.exchange.ui.grid

import org.callavia.phoneos.exchange.model.GridStrategy
import org.callavia.phoneos.exchange.model.GridTradingPair
import org.callavia.phoneos.exchange.model.SmartModeResponse

/**
 * Every field has a default, so GridUiState() is an empty, idle state with nothing loaded, no
 * messages and smartMode null.
 */
data class GridUiState(
    val strategies: List<GridStrategy> = emptyList(),
    val tradingPairs: List<GridTradingPair> = emptyList(),
    val smartMode: SmartModeResponse? = null,
    val isLoading: Boolean = false,
    val showCreate: Boolean = false,
    val error: String? = null,
    val successMsg: String? = null
)
