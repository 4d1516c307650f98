/*
 * Fetches one trading pair's current ticker for the assistant and renders it as an info card.
 * execute upper-cases the symbol argument and asks the repository's websocket manager to subscribe
 * to the 24h market stream for it. It then waits up to five seconds on getMarketTicker for the
 * first emission whose symbol matches, ignoring case. A missing argument and a timeout each return
 * a ToolResult.Error with its own code instead of a card.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull

import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.proai.tools.ParamType
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolParam
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardField

/**
 * 单交易对行情。订阅 "get24HMarket" stream 拿该 symbol 的 ticker。
 *
 * 注意: 这里只发订阅, 不退订。
 */
@Singleton
class GetMarketTickerTool @Inject constructor(
    private val exchangeRepository: ExchangeRepository
) : ProAITool {

    override val name: String = "get_market_ticker"
    override val description: String = "查询某个交易对当前行情 (现价 + 24h 涨跌 + 高低)"
    override val permission: ToolPermission = ToolPermission.READ
    /**
     * Declares one required string parameter, symbol, which execute reads by that exact name.
     */
    override val schema: ToolSchema = ToolSchema(
        name = name,
        description = description,
        parameters = listOf(
            ToolParam(
                name = "symbol",
                type = ParamType.STRING,
                description = "交易对 (如 BTC/USDT, TCO/SHKD)",
                required = true
            )
        )
    )

    override suspend fun execute(args: ToolArgs): ToolResult {
        // A null symbol returns MISSING_PARAM before any subscription is sent; an input such as
        // btc/usdt becomes BTC/USDT.
        val symbol = args.string("symbol")?.uppercase()
            ?: return ToolResult.Error("缺少 symbol 参数", "MISSING_PARAM")

        // 发起订阅
        exchangeRepository.wsManager.subscribe("get24HMarket", symbol)

        // 等首次 tick, 超时 5s
        val ticker = withTimeoutOrNull(5_000L) {
            // Tickers for other symbols on this flow are skipped. If the flow completes first,
            // firstOrNull yields null, and the elvis below treats that the same as the 5000 ms
            // timeout.
            exchangeRepository.getMarketTicker()
                .filter { it.symbol.equals(symbol, ignoreCase = true) }
                .firstOrNull()
        } ?: return ToolResult.Error(
            "行情数据未到, 请稍后重试 (symbol=$symbol)",
            "TIMEOUT"
        )

        // A random UUID in cardId gives repeated queries for the same symbol distinct ids, and the
        // icon follows ticker.isUp.
        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = "ticker_${symbol}_${UUID.randomUUID()}",
                title = "$symbol 行情",
                fields = listOf(
                    CardField(label = "现价", value = ticker.lastPrice.toString(), emphasis = true, subValue = ticker.priceChangePercent),
                    CardField(label = "24h 高", value = ticker.high.toString()),
                    CardField(label = "24h 低", value = ticker.low.toString()),
                    CardField(label = "24h 量", value = ticker.baseVol.toString())
                ),
                icon = if (ticker.isUp) "📈" else "📉"
            )
        )
    }
}
