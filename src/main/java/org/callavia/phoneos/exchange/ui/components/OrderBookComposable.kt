/*
 * Renders a two-sided order book: a header, up to maxRows sell levels stacked upward from the
 * middle, a row with the best bid and the spread, and up to maxRows buy levels below. Each level
 * row draws a depth bar sized by its total against the last shown total on its own side. Over the
 * bar it shows price, volume and total in three equal-weight columns that match the header.
 * Tapping any row reports that level's price through onPriceClick. Prices go through formatCompact
 * and volumes through the two formatVol overloads, which pick digits by magnitude.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.exchange.model.OrderBookData
import org.callavia.phoneos.exchange.model.OrderBookLevel
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * maxRows must not be negative, since take throws on a negative count; within each side, level
 * prices must be unique because they serve as LazyColumn keys and Compose rejects duplicate keys.
 */
@Composable
fun OrderBookComposable(
    orderBook: OrderBookData,
    priceDecimals: Int = 2,
    volumeDecimals: Int = 4,
    maxRows: Int = 12,
    onPriceClick: (Price: Double) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val exColors = CallaViaTheme.ex
    // Volumes never get more than 2 decimals here, so the default of 4 shows as 2; this cap only
    // reaches formatCompact for volumes from 1 up to 1,000.
    val effectiveVolDecimals = volumeDecimals.coerceAtMost(2)

    // 列标题
    Column(modifier = modifier.background(exColors.card)) {
        // Each header label takes weight 1f, the same as the three texts in OrderBookRow, so the
        // labels line up with the row values.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "价格",
                modifier = Modifier.weight(1f),
                color = exColors.textTertiary, fontSize = 9.sp
            )
            Text(
                text = "数量",
                modifier = Modifier.weight(1f),
                color = exColors.textTertiary, fontSize = 9.sp, textAlign = TextAlign.End
            )
            Text(
                text = "累计",
                modifier = Modifier.weight(1f),
                color = exColors.textTertiary, fontSize = 9.sp, textAlign = TextAlign.End
            )
        }

        // 卖单（上半部分）
        val sellData = orderBook.sell.take(maxRows)
        // reverseLayout puts the first sell level at the bottom, next to the spread row. Both side
        // lists take weight 1f, so they share equally the height left after the header and spread
        // row.
        LazyColumn(modifier = Modifier.weight(1f), reverseLayout = true) {
            // maxTotal is the last shown level's total, which treats totals as growing along the
            // list; OrderBookRow clamps any larger ratio to 1.
            itemsIndexed(sellData, key = { _, level -> level.price }) { _, level ->
                OrderBookRow(level, isBuy = false, priceDecimals = priceDecimals,
                    volumeDecimals = effectiveVolDecimals, maxTotal = sellData.lastOrNull()?.total ?: 0.0,
                    onPriceClick = onPriceClick)
            }
        }

        // 中间当前价
        val midPrice = sellData.firstOrNull()?.price ?: 0.0
        // midPrice holds the first sell level's price, so spread is that price minus the first buy
        // price; e.g. 101.5 and 101.2 give about 0.3, shown as "0.30" with 2 price decimals.
        val bestBid = orderBook.buy.firstOrNull()?.price ?: 0.0
        // The row is skipped when either side is empty, since its price falls back to 0.0, or when
        // either price is not positive.
        if (midPrice > 0.0 && bestBid > 0.0) {
            val spread = midPrice - bestBid
            Row(
                modifier = Modifier.fillMaxWidth().background(exColors.card)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the best bid and the spread appear here; the first sell price is already
                // shown just above as the bottom sell row.
                Text(
                    text = formatCompact(bestBid, priceDecimals),
                    color = exColors.green,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    text = "Spread ${formatCompact(spread, priceDecimals)}",
                    color = exColors.textTertiary,
                    fontSize = 8.sp,
                    maxLines = 1
                )
            }
        }

        // 买单（下半部分）
        val buyData = orderBook.buy.take(maxRows)
        LazyColumn(modifier = Modifier.weight(1f)) {
            itemsIndexed(buyData, key = { _, level -> level.price }) { _, level ->
                OrderBookRow(level, isBuy = true, priceDecimals = priceDecimals,
                    volumeDecimals = effectiveVolDecimals, maxTotal = buyData.lastOrNull()?.total ?: 0.0,
                    onPriceClick = onPriceClick)
            }
        }
    }
}

@Composable
private fun OrderBookRow(
    level: OrderBookLevel,
    isBuy: Boolean,
    priceDecimals: Int,
    volumeDecimals: Int,
    maxTotal: Double,
    onPriceClick: (Double) -> Unit
) {
    // The ratio is clamped to 0..1, so a total above maxTotal draws a full bar; e.g. total 5
    // against maxTotal 20 fills a quarter of the row width.
    val exColors = CallaViaTheme.ex
    // 深度比例 (跳过 maxTotal <= 0 避免除零)
    val depthPercent = if (maxTotal > 0.0) {
        (level.total / maxTotal).toFloat().coerceIn(0f, 1f)
    } else 0f

    // The bar uses the side's colour at 8% alpha so it stays behind the text, while the price text
    // uses the full colour.
    val bgColor = (if (isBuy) exColors.green else exColors.red).copy(alpha = 0.08f)
    val priceColor = if (isBuy) exColors.green else exColors.red

    // clickable comes before padding, so the tap area includes the padding; buy bars grow from the
    // left edge and sell bars from the right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPriceClick(level.price) }
            .padding(horizontal = 4.dp, vertical = 1.dp)
    ) {
        // 深度背景条
        Box(
            modifier = Modifier
                .fillMaxWidth(depthPercent)
                .height(18.dp)
                .align(if (isBuy) Alignment.CenterStart else Alignment.CenterEnd)
                .background(bgColor)
        )

        // 行内容
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = formatCompact(level.price, priceDecimals),
                modifier = Modifier.weight(1f),
                color = priceColor,
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Volume and total both use formatVol with the capped decimals, so a total of 25,300
            // shows as "25.3K".
            Text(
                text = formatVol(level.volume, volumeDecimals),
                modifier = Modifier.weight(1f),
                color = exColors.textPrimary,
                fontSize = 9.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = formatVol(level.total, volumeDecimals),
                modifier = Modifier.weight(1f),
                color = exColors.textTertiary,
                fontSize = 9.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Keeps at most maxDecimals digits. At least 2 are kept for values from 1 up, and at least min(4,
 * maxDecimals) below 1, negatives included. Trailing zeros beyond that minimum are dropped. E.g.
 * 1.5 with 8 decimals formats as "1.50000000", trims to "5" and yields "1.50", while 0.05 with 6
 * yields "0.0500".
 */
private fun formatCompact(value: Double, maxDecimals: Int): String {
    if (value == 0.0) return "0"
    val s = "%.${maxDecimals}f".format(value)
    val parts = s.split(".")
    // With maxDecimals 0 the text has no point, so parts has one element and s is returned as
    // formatted.
    if (parts.size == 2) {
        val frac = parts[1].trimEnd('0')
        // 价格 >=1 显示 2 位小数，<1 显示 4 位
        val minDec = if (value >= 1.0) 2 else 4.coerceAtMost(maxDecimals)
        // Digits left after trimming set the count when above the minimum: 1.23456 with 4 decimals
        // gives "1.2346".
        val actualDec = frac.length.coerceAtLeast(minDec).coerceAtMost(maxDecimals)
        return "%.${actualDec}f".format(value)
    }
    return s
}

// The setting caps the decimals from 1 up to 1,000; smaller volumes keep their own digits so they
// do not round to zero.
private fun formatVol(vol: Double, decimals: Int): String =
    if (vol >= 1.0 && vol < 1_000) formatCompact(vol, decimals) else formatVol(vol)

/**
 * Picks digits by magnitude. From a million up it shows one decimal of millions with M, and from
 * 10,000 one decimal of thousands with K. From 1,000 to under 10,000 it shows whole numbers
 * without a suffix, e.g. 1,500 gives "1500". Small volumes get 4 or 6 decimals so they don't show
 * as zero, and negative values fall to the last branch.
 */
private fun formatVol(vol: Double): String {
    return when {
        vol >= 1_000_000 -> "%.1fM".format(vol / 1_000_000)
        vol >= 10_000 -> "%.1fK".format(vol / 1_000)
        vol >= 1_000 -> "%.0f".format(vol)
        vol >= 1.0 -> "%.2f".format(vol)
        vol >= 0.01 -> "%.4f".format(vol)
        else -> "%.6f".format(vol)
    }
}
