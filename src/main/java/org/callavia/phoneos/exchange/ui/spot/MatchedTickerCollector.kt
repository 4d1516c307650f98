/*
 * Picks, from each emitted ticker list, the entry whose symbol equals the selected symbol and
 * stores it as the state's ticker.
 */
package org.callavia.phoneos.exchange.ui.spot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.callavia.phoneos.exchange.model.MarketTicker

internal class MatchedTickerCollector(
    private val viewModel: SpotTradingViewModel,
) : FlowCollector<List<MarketTicker>> {
    override suspend fun emit(value: List<MarketTicker>) {
        val symbol = viewModel._state.value.selectedSymbol?.symbol ?: return
        val match = value.find { it.symbol == symbol }
        // If no entry matches or its lastPrice is zero or below, the previous ticker stays.
        if (match != null && match.lastPrice > 0.0) {
            viewModel._state.update { it.copy(ticker = match) }
        }
    }
}
