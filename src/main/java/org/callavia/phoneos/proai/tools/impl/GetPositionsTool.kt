/*
 * Answers an AI tool call by loading futures positions from the injected ExchangeRepository and
 * rendering them as an info card. execute upper-cases an optional symbol filter and passes it to
 * getFuturesPositions. It then returns an Error result when the query fails, an empty-state card
 * when no positions come back, or a card with a size row and a PnL row per position. The remaining
 * properties only describe the tool to its caller.
 */
package org.callavia.phoneos.proai.tools.impl

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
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
 * get_positions — 查询合约持仓
 *
 * 权限: READ
 */
@Singleton
class GetPositionsTool @Inject constructor(
    private val exchangeRepository: ExchangeRepository
) : ProAITool {

    override val name = "get_positions"
    override val description = "查询合约持仓 (含爆仓价 + 浮盈浮亏 + 杠杆). 可指定 symbol 过滤."
    override val permission = ToolPermission.READ
    override val schema = ToolSchema(
        name = name, description = description,
        parameters = listOf(
            ToolParam("symbol", ParamType.STRING, "交易对 (可空, 空=全部)", false)
        )
    )

    override suspend fun execute(args: ToolArgs): ToolResult {
        // Upper-casing happens before the blank check, so "btcusdt" queries "BTCUSDT" and an empty
        // or whitespace symbol queries all positions.
        val symbol = args.string("symbol")?.uppercase()?.ifBlank { null }

        val result = exchangeRepository.getFuturesPositions(symbol)
        // A failure returns its exception message with code QUERY_FAILED, falling back to the
        // generic text when there is none.
        val positions = result.getOrNull() ?: return ToolResult.Error(
            result.exceptionOrNull()?.message ?: "持仓查询失败", "QUERY_FAILED"
        )

        // With no symbol filter the summary is null rather than an empty string.
        if (positions.isEmpty()) {
            return ToolResult.Card(
                AiCardEnvelope.InfoCard(
                    cardId = "positions_" + UUID.randomUUID(),
                    title = "合约持仓",
                    summary = symbol?.let { "Symbol: $it" },
                    fields = listOf(CardField("当前", "无持仓")),
                    icon = "📊"
                )
            )
        }

        // Quantity uses two decimals. The "%+" formats force a sign, so a PnL of 12.3 shows
        // "+12.30" and -5 shows "-5.00", and "%%" appends a literal percent to pnlPercent.
        // Kotlin's format uses the default locale, so the decimal separator follows the device.
        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = "positions_" + UUID.randomUUID(),
                title = "合约持仓 (${positions.size} 笔)",
                fields = positions.flatMap { p ->
                    listOf(
                        CardField(
                            label = "${p.symbol} ${if (p.isLong) "🟢 做多" else "🔴 做空"} ${p.leverage}x",
                            value = "%.2f".format(p.quantity),
                            subValue = "开仓 ${p.entryPrice} / 爆仓 ${p.liquidationPrice}"
                        ),
                        CardField(
                            label = "  浮盈",
                            value = "%+.2f".format(p.unrealizedPnl),
                            subValue = "%+.2f%%".format(p.pnlPercent)
                        )
                    )
                },
                icon = "📊"
            )
        )
    }
}
