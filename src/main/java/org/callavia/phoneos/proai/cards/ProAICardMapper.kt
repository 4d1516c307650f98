/*
 * Turns each confirmation, market, portfolio, price-warning and executed-order response into a
 * titled list of CardField rows with Chinese labels for the card UI. Authorisation cards take
 * their id from the confirmation id carried by the response. They expire at the current clock plus
 * the response's expiresIn seconds, or a fixed 60 seconds for price warnings. Info cards get ids
 * built from a symbol, an order id or a seconds timestamp. Optional values become rows only when
 * non-null, so the row count varies between responses of the same type.
 */
package org.callavia.phoneos.proai.cards

import org.callavia.phoneos.exchange.proai.ParsedAiResponse
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardField

/**
 * Maps parsed AI responses to [AiCardEnvelope] for rich card rendering.
 *
 * Confirmation and price-warning variants map to an AuthCard, market,
 * portfolio and executed-order variants to an InfoCard. Plain text,
 * invite posters and video cards yield no card.
 */
fun ParsedAiResponse.toAiCardEnvelope(): AiCardEnvelope? = when (this) {
    is ParsedAiResponse.PlainText,
    is ParsedAiResponse.InvitePoster,
    is ParsedAiResponse.VideoCardResponse -> null

    is ParsedAiResponse.TradingConfirmation -> {
        // Any action other than "buy" is treated as a sell, both for the title and for every later
        // buy/sell choice in this branch.
        val title = if (intent.action == "buy") "现货买入 ${intent.symbol}" else "现货卖出 ${intent.symbol}"
        val fields = buildList {
            add(CardField("交易对", intent.symbol))
            add(CardField("方向", if (intent.action == "buy") "买入" else "卖出", emphasis = true))
            add(CardField("类型", if (intent.priceType == "market") "市价单" else "限价单"))
            // The limit price row appears only when the type is exactly "limit" and a price is
            // present, although any type other than "market" is labelled as a limit order above.
            if (intent.priceType == "limit") {
                intent.limitPrice?.let { add(CardField("限价", "$it", emphasis = true)) }
            }
            // A buy is shown as a spend in the quote currency and a sell as a quantity in the base
            // currency, split on the slash. For "BTC/USDT", a buy of 50 shows "50 USDT" and a sell
            // of 0.1 shows "0.1 BTC". A symbol without a slash shows the whole symbol, because
            // substringAfter and substringBefore return the input when the delimiter is missing.
            add(CardField(if (intent.action == "buy") "花费" else "数量", "${intent.quantity} ${
                if (intent.action == "buy") intent.symbol.substringAfter("/") else intent.symbol.substringBefore("/")
            }", emphasis = true))
            intent.estimatedPrice?.let { add(CardField("预计价格", "$it")) }
            intent.estimatedFee?.let { add(CardField("手续费", "$it")) }
        }
        // With expiresIn of 30 the card expires 30000 ms after this call; the 1000L factor makes
        // the product a Long.
        AiCardEnvelope.AuthCard(
            cardId = confirmationId,
            title = title,
            fields = fields,
            helper = if (intent.priceType == "market") "市价单按当前最优价成交, 实际数量可能略有波动" else null,
            expiresAtMs = System.currentTimeMillis() + expiresIn * 1000L
        )
    }

    is ParsedAiResponse.FuturesConfirmation -> {
        // Any action other than "open" is titled as a close whatever the side, and an open with
        // any side other than "long" is titled as a short.
        val title = when {
            intent.action == "open" && intent.side == "long" -> "合约开多 ${intent.symbol}"
            intent.action == "open" -> "合约开空 ${intent.symbol}"
            else -> "合约平仓 ${intent.symbol}"
        }
        val fields = buildList {
            add(CardField("交易对", intent.symbol))
            add(CardField("方向", if (intent.side == "long") "做多" else "做空", emphasis = true))
            add(CardField("类型", if (intent.priceType == "market") "市价" else "限价"))
            add(CardField("数量", "${intent.quantity}", emphasis = true))
            // Leverage above 10 is emphasised and also sets the warning helper below; exactly 10x
            // gets neither.
            add(CardField("杠杆", "${intent.leverage}x", emphasis = intent.leverage > 10))
            if (intent.priceType == "limit") {
                intent.limitPrice?.let { add(CardField("限价", "$it", emphasis = true)) }
            }
            intent.estimatedPrice?.let { add(CardField("预计价格", "$it")) }
        }
        AiCardEnvelope.AuthCard(
            cardId = confirmationId,
            title = title,
            fields = fields,
            helper = if (intent.leverage > 10) "⚠ 杠杆 ${intent.leverage}x, 风险放大显著" else null,
            expiresAtMs = System.currentTimeMillis() + expiresIn * 1000L
        )
    }

    is ParsedAiResponse.EarnConfirmation -> {
        // Any action other than "subscribe" is shown as a redemption.
        val title = if (intent.action == "subscribe") "Earn 申购 ${intent.coin}" else "Earn 赎回 ${intent.coin}"
        val fields = buildList {
            add(CardField("币种", intent.coin))
            add(CardField("方向", if (intent.action == "subscribe") "申购" else "赎回", emphasis = true))
            add(CardField("数量", "${intent.amount}", emphasis = true))
            // The APY is appended with a percent sign, so 4.5 displays as "4.5%".
            intent.apy?.let { add(CardField("APY", "$it%")) }
        }
        AiCardEnvelope.AuthCard(
            cardId = confirmationId,
            title = title,
            fields = fields,
            expiresAtMs = System.currentTimeMillis() + expiresIn * 1000L
        )
    }

    is ParsedAiResponse.WindConfirmation -> {
        // The product id stands in for a null product name, both in the title and in the first
        // row.
        val title = "风电产品申购 ${intent.productName ?: intent.productId}"
        val fields = buildList {
            add(CardField("产品", intent.productName ?: intent.productId))
            add(CardField("数量", "${intent.quantity}", emphasis = true))
            add(CardField("单价", "${intent.unitPrice}"))
            add(CardField("总成本", "${intent.totalCost}", emphasis = true))
            // The earnings and period rows are skipped when their values are zero or negative, not
            // only when they are absent.
            if (intent.dailyEarnings > 0) add(CardField("日收益", "${intent.dailyEarnings}"))
            if (intent.totalDays > 0) add(CardField("周期", "${intent.totalDays} 天"))
        }
        AiCardEnvelope.AuthCard(
            cardId = confirmationId,
            title = title,
            fields = fields,
            expiresAtMs = System.currentTimeMillis() + expiresIn * 1000L
        )
    }

    is ParsedAiResponse.MarketCard -> {
        // The id joins the symbol with the current epoch time in whole seconds, so it changes at
        // most once per second for a given symbol.
        val id = "market_${data.symbol}_${System.currentTimeMillis() / 1000}"
        val title = "${data.symbol} 行情"
        val fields = buildList {
            // Price, high, low and volume are shown as received strings without formatting; the
            // sub-value puts the percent change in parentheses after the 24h change.
            add(CardField("现价", data.price, emphasis = true, subValue = "${data.change24h} (${data.changePercent})"))
            add(CardField("24h 高", data.high24h))
            add(CardField("24h 低", data.low24h))
            data.volume24h?.let { add(CardField("24h 量", it)) }
        }
        AiCardEnvelope.InfoCard(
            cardId = id,
            title = title,
            fields = fields,
            summary = message,
            icon = "📈"
        )
    }

    is ParsedAiResponse.PortfolioCard -> {
        val id = "portfolio_${System.currentTimeMillis() / 1000}"
        val title = "持仓"
        // Each asset gives one row in list order, holding its available amount with an optional "≈
        // $" USD sub-value, so an empty asset list gives a card with no rows.
        val fields = data.assets.map { asset ->
            CardField(
                label = asset.coin,
                value = asset.available,
                emphasis = true,
                subValue = asset.usdValue?.let { "≈ $$it" }
            )
        }
        // The USD and CNY totals appear only when present; the escaped dollar prints a literal
        // dollar sign before the value.
        AiCardEnvelope.InfoCard(
            cardId = id,
            title = title,
            fields = fields,
            summary = data.totalValueUsd?.let { "总价值约 \$$it" },
            summarySubValue = data.totalValueCny?.let { "≈ ¥$it" },
            icon = "💰"
        )
    }

    is ParsedAiResponse.PriceWarning -> {
        // Unlike the other authorisation cards, this one uses the replacement confirmation id from
        // the warning and expires a fixed 60 seconds from now.
        val newId = data.newConfirmationId
        val title = "⚠ 价格变动, 请重新确认 ${data.symbol}"
        val fields = buildList {
            add(CardField("交易对", data.symbol))
            add(CardField("方向", if (data.side == "buy") "买入" else "卖出"))
            add(CardField("数量", "${data.quantity}", emphasis = true))
            add(CardField("原价", "${data.originalPrice}"))
            // The arrow points up only when changeDirection is exactly "up"; any other value shows
            // down, followed by changePct and a percent sign.
            add(CardField("现价", "${data.currentPrice}", emphasis = true, subValue = "${if (data.changeDirection == "up") "↑" else "↓"} ${data.changePct}%"))
        }
        AiCardEnvelope.AuthCard(
            cardId = newId,
            title = title,
            fields = fields,
            helper = message,
            expiresAtMs = System.currentTimeMillis() + 60_000L,
            icon = "⚠",
            confirmLabel = "按现价继续"
        )
    }

    is ParsedAiResponse.OrderExecuted -> {
        // This value is used as the card id, order_ plus the order id, while the displayed title
        // is a fixed executed-order label.
        val title = "order_${data.orderId}"
        val fields = buildList {
            add(CardField("交易对", data.symbol))
            add(CardField("方向", if (data.side == "buy") "买入" else "卖出"))
            add(CardField("数量", "${data.quantity}", emphasis = true))
            add(CardField("价格", "${data.price}", emphasis = true))
            data.fee?.let { add(CardField("手续费", "$it")) }
            // The execution time is shown as the string received, without parsing or formatting.
            data.executedAt?.let { add(CardField("成交时间", it)) }
        }
        AiCardEnvelope.InfoCard(
            cardId = title,
            title = "✓ 订单已成交",
            fields = fields,
            summary = message,
            icon = "✅"
        )
    }
}
