/*
 * Stores each emitted ticker as the state's ticker if it matches the selected symbol, or always
 * while no symbol is selected.
 */
package org.callavia.phoneos.exchange.ui.spot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.callavia.phoneos.exchange.model.MarketTicker

internal class TickerCollector(
    private val viewModel: SpotTradingViewModel,
) : FlowCollector<MarketTicker> {
    override suspend fun emit(value: MarketTicker) {
        val symbol = viewModel._state.value.selectedSymbol?.symbol
        if (symbol == null || value.symbol == symbol) {
            viewModel._state.update { it.copy(ticker = value) }
        }
    }
}
