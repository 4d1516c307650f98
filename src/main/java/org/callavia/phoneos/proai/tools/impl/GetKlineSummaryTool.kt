/*
 * Provides a read-only AI tool that subscribes the exchange repository to K-line updates for a
 * pair and interval, waits for the first non-empty candle list, and condenses it into an InfoCard.
 * The card shows the last close, the first open, the range extremes and the percent change.
 * Control runs in a fixed order: validate the symbol, subscribe, then collect from getKlineData().
 * A missing symbol returns MISSING_PARAM, and no data within five seconds returns TIMEOUT. The AI
 * receives the card and composes its own one-sentence summary from it.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.withTimeoutOrNull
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
 * Query K-line trend summary for an exchange pair.
 *
 * The AI gets a summary (current price + high/low + change percentage) rendered as an InfoCard,
 * and phrases the actual one-line sentence itself.
 */
@Singleton
class GetKlineSummaryTool @Inject constructor(
    private val exchangeRepository: ExchangeRepository,
) : ProAITool {

    override val name: String = "get_kline_summary"
    override val description: String =
        "查询某交易对最近 K 线趋势摘要 (现价 / 高低位 / 涨跌幅, AI 基于此一句话总结)"
    override val permission: ToolPermission = ToolPermission.READ

    override val schema: ToolSchema = ToolSchema(
        name = name,
        description = description,
        parameters = listOf(
            ToolParam(
                name = "symbol",
                type = ParamType.STRING,
                description = "交易对",
                required = true,
            ),
            ToolParam(
                name = "interval",
                type = ParamType.STRING,
                description = "K 线周期",
                required = false,
                enumValues = listOf("1m", "5m", "15m", "30m", "1h", "4h", "1d"),
                defaultString = "1h",
            ),
        ),
    )

    override suspend fun execute(args: ToolArgs): ToolResult {
        // Symbol is the only required argument; uppercasing it means btcusdt and BTCUSDT give the
        // same subscription, card id and title.
        val symbol = args.string("symbol")
            ?.uppercase()
            ?: return ToolResult.Error(
                message = "缺少 symbol 参数",
                code = "MISSING_PARAM",
            )
        // An absent interval defaults to 1h, matching the schema's defaultString.
        val interval = args.string("interval", "1h") ?: "1h"

        // The subscription is issued before the wait below, and that wait collects getKlineData()
        // without passing the symbol or interval, so the card reflects whichever non-empty list
        // the repository emits first.
        exchangeRepository.subscribeKline(symbol, interval)

        // Wait up to 5 seconds for the first non-empty K-line list.
        val klines = withTimeoutOrNull(5_000L) {
            // firstOrNull skips empty emissions and yields null if the flow completes without a
            // non-empty list; a timeout also yields null.
            exchangeRepository.getKlineData().firstOrNull { it.isNotEmpty() }
        }

        // This check covers both the timeout and a flow that ended without data, so the candle
        // operations below never see an empty list.
        if (klines.isNullOrEmpty()) {
            return ToolResult.Error(
                message = "K 线数据未到, 请稍后重试",
                code = "TIMEOUT",
            )
        }

        // Candles are taken in list order, with the first treated as the window start and the last
        // as the latest, so these labels hold only for an oldest-first list.
        val firstCandle = klines.first()
        val lastCandle = klines.last()
        // The extremes scan every candle's high and low, not just the endpoints.
        val highSeen = klines.maxOf { it.high }
        val lowSeen = klines.minOf { it.low }
        // Change runs from the first open to the last close: for example, open 100.0 and close
        // 103.5 give 3.5; a zero open yields 0.0 instead of dividing by zero.
        val changePercent = if (firstCandle.open != 0.0) {
            ((lastCandle.close - firstCandle.open) / firstCandle.open) * 100
        } else 0.0

        // Zero change counts as up, so a flat window gets the rising icon.
        val isUp = changePercent >= 0
        // The format always shows a sign and two decimals, so 3.5 becomes +3.50% and -1.234
        // becomes -1.23%.
        val changePctStr = String.format("%+.2f%%", changePercent)

        val cardId = "kline_${symbol}_${interval}_${UUID.randomUUID()}"
        val title = "$symbol K 线 ($interval, ${klines.size} 根)"
        val icon = if (isUp) "📈" else "📉"
        // Prices use Double.toString without rounding, and the signed percentage rides as the
        // emphasized current price's sub-value.
        val fields = listOf(
            CardField(label = "现价", value = lastCandle.close.toString(),
                emphasis = true, subValue = changePctStr),
            CardField(label = "开盘", value = firstCandle.open.toString()),
            CardField(label = "最高", value = highSeen.toString()),
            CardField(label = "最低", value = lowSeen.toString()),
        )

        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = cardId,
                title = title,
                fields = fields,
                summary = "周期 $interval, 共 ${klines.size} 根",
                icon = icon,
            ),
        )
    }
}
