/*
 * Stores each emitted order book in the view model's state, but only if it belongs to the selected
 * symbol.
 */
package org.callavia.phoneos.exchange.ui.spot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.callavia.phoneos.exchange.model.OrderBookData

internal class OrderBookCollector(
    private val viewModel: SpotTradingViewModel,
) : FlowCollector<OrderBookData> {
    override suspend fun emit(value: OrderBookData) {
        val symbol = viewModel._state.value.selectedSymbol?.symbol
        // While no symbol is selected, any book is accepted.
        if (symbol == null || value.symbol == symbol) {
            viewModel._state.update { it.copy(orderBook = value) }
        }
    }
}
