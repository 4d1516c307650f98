/*
 * Writes each emitted kline list straight into the view model's state, with no check against the
 * selected symbol.
 */
package org.callavia.phoneos.exchange.ui.spot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.callavia.phoneos.exchange.model.KlineData

internal class KlinesCollector(
    private val viewModel: SpotTradingViewModel,
) : FlowCollector<List<KlineData>> {
    override suspend fun emit(value: List<KlineData>) {
        viewModel._state.update { it.copy(klines = value) }
    }
}
