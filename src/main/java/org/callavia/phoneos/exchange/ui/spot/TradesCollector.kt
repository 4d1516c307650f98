/*
 * Merges each emitted batch of trades into the state's recent trades and sets the ticker's last
 * price and change from the newest trade. It feeds the batch's prices to the view model's
 * timeline, then writes trades and ticker to state in one update.
 */
package org.callavia.phoneos.exchange.ui.spot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.callavia.phoneos.exchange.model.RecentTrade
import org.callavia.phoneos.exchange.ui.components.PricePoint

internal class TradesCollector(
    private val viewModel: SpotTradingViewModel,
) : FlowCollector<List<RecentTrade>> {
    override suspend fun emit(value: List<RecentTrade>) {
        val currentTrades = viewModel._state.value.recentTrades
        // 合并新旧成交记录并去重
        val seen = mutableSetOf<String>()
        val merged = (value + currentTrades)
            .filter { trade ->
                val key = "${trade.price}_${trade.timestamp}_${trade.amount}"
                // add returns false for a key already seen, so repeats are dropped; new trades
                // come first, so their copy wins. take(100) then cuts from the tail of the stored
                // list.
                seen.add(key)
            }
            .take(100)

        // 用最新成交价更新 ticker
        val latestTrade = merged.maxByOrNull { it.timestamp }
        val updatedTicker = if (latestTrade != null && latestTrade.price > 0) {
            val currentTicker = viewModel._state.value.ticker
            // With no positive openPrice, the trade price is used and rose becomes 0; with open
            // 100 and last 110, rose is 0.1.
            val openPrice = currentTicker.openPrice.takeIf { it > 0 } ?: latestTrade.price
            val parsedRose = if (openPrice > 0) (latestTrade.price - openPrice) / openPrice else currentTicker.rose
            currentTicker.copy(lastPrice = latestTrade.price, rose = parsedRose)
        } else null

        // 将成交数据写入 timeline（用数据本身的时间戳，非系统时间）
        val points = value
            .filter { it.price > 0 && it.timestamp > 0 }
            .map { PricePoint(it.timestamp, it.price) }
        // Only the new batch feeds the timeline, so stored trades are not sent again.
        if (points.isNotEmpty()) {
            viewModel.updateTimeline(points)
        }

        viewModel._state.update { s ->
            if (updatedTicker != null) s.copy(ticker = updatedTicker, recentTrades = merged)
            else s.copy(recentTrades = merged)
        }
    }
}
