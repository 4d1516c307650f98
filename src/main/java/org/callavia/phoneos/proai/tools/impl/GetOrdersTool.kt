/*
 * Answers an AI tool call by fetching spot orders from the injected ExchangeRepository and
 * rendering them as an info card. The name, description, permission and schema properties describe
 * the tool to its caller, and execute does the work. execute normalizes mode, symbol and page from
 * ToolArgs and calls getOrderHistory when mode is exactly "history", otherwise getOpenOrders. It
 * then returns an Error result on failure, an empty-state card for an empty list, or a card with
 * two fields per order. No state besides the repository is kept between calls.
 */
package org.callavia.phoneos.proai.tools.impl

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
 * get_orders — 查询现货订单 (活跃挂单 / 历史成交)
 *
 * 权限: READ
 */
@Singleton
class GetOrdersTool @Inject constructor(
    private val exchangeRepository: ExchangeRepository
) : ProAITool {

    override val name = "get_orders"
    override val description = "查询现货订单 (活跃挂单 open 或历史成交 history). 可指定 symbol 过滤."
    override val permission = ToolPermission.READ
    override val schema = ToolSchema(
        name = name, description = description,
        parameters = listOf(
            ToolParam("mode", ParamType.STRING, "open=活跃挂单, history=历史", false, listOf("open", "history"), null, "open"),
            ToolParam("symbol", ParamType.STRING, "交易对过滤", false),
            ToolParam("page", ParamType.INTEGER, "页码", false, defaultNumber = 1)
        )
    )

    override suspend fun execute(args: ToolArgs): ToolResult {
        // Any mode other than "history", including unknown strings, falls through to open orders
        // below.
        val mode = args.string("mode", "open") ?: "open"
        // A blank symbol becomes null, so the repository is queried without a symbol filter.
        val symbol = args.string("symbol")?.ifBlank { null }
        // Page is clamped to at least 1, so 0 or -3 both query page 1.
        val page = args.int("page", 1).coerceAtLeast(1)

        val result = if (mode == "history") {
            exchangeRepository.getOrderHistory(symbol, page)
        } else {
            exchangeRepository.getOpenOrders(symbol, page)
        }

        // A failed Result returns its exception message with code QUERY_FAILED. A success holding
        // null also lands here, with the generic fallback message.
        val orders = result.getOrNull() ?: return ToolResult.Error(
            result.exceptionOrNull()?.message ?: "订单查询失败", "QUERY_FAILED"
        )

        val label = if (mode == "history") "历史订单" else "活跃挂单"

        if (orders.isEmpty()) {
            // The empty card still reports the filter, e.g. "Symbol: BTCUSDT / 页: 2"; without a
            // symbol only the page part remains. The random UUID suffix keeps card ids distinct
            // even for repeated identical queries.
            return ToolResult.Card(
                AiCardEnvelope.InfoCard(
                    cardId = "orders_${mode}_${UUID.randomUUID()}",
                    title = label,
                    summary = listOfNotNull(
                        symbol?.let { "Symbol: $it" },
                        "页: $page"
                    ).joinToString(" / "),
                    fields = listOf(CardField("当前", "无订单")),
                    icon = "📋"
                )
            )
        }

        // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
        // inside this singleton. It uses the device locale and time zone, and createTime is passed
        // to Date as epoch milliseconds.
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        return ToolResult.Card(
            AiCardEnvelope.InfoCard(
                cardId = "orders_${mode}_${UUID.randomUUID()}",
                title = "$label (${orders.size} 笔)",
                fields = orders.flatMap { o ->
                    val side = if (o.isBuy) "🟢 买" else "🔴 卖"
                    // Each order yields two fields, so n orders produce 2n rows. The status row
                    // shows the filled amount only when dealAmount is positive.
                    listOf(
                        CardField(
                            label = "${o.symbol} $side ${o.type}",
                            value = "${o.amount} @ ${o.price}",
                            subValue = sdf.format(Date(o.createTime))
                        ),
                        CardField(
                            label = "  状态",
                            value = o.statusText,
                            subValue = if (o.dealAmount > 0) "成交 ${o.dealAmount}" else null
                        )
                    )
                },
                icon = "📋"
            )
        )
    }
}
