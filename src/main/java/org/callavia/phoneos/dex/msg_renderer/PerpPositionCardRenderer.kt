/*
 * Renders a perpetual-position message payload as a fixed-width card. The main composable picks
 * its colors from the dark flag and derives three booleans: side, profit, and liquidation
 * nearness. It then lays out, in order, a header, the signed PnL, three value cells, a liquidation
 * badge and a funding line. The two private helpers draw the cells and the badge and hold no
 * state, apart from the badge's animation.
 */
package org.callavia.phoneos.dex.msg_renderer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import kotlin.math.abs

/**
 * PerpPositionCard — 永续持仓卡.
 */
@Composable
fun PerpPositionCardRenderer(
    payload: DexMessagePayload.PerpPosition,
    dark: Boolean = true,
) {
    // In dark mode the divider and secondary text are plain white at reduced alpha. Light mode
    // takes every color from ProbeDexTokens.
    val card = if (dark) ProbeDexTokens.bgDarkSoft else ProbeDexTokens.bgLight
    val divider = if (dark) Color.White.copy(alpha = 0.08f) else ProbeDexTokens.divider
    val ink = if (dark) Color.White else ProbeDexTokens.ink
    val inkSub = if (dark) Color.White.copy(alpha = 0.55f) else ProbeDexTokens.inkSub

    // The comparison is exact and case-sensitive, so any side other than "long" is drawn as short.
    val isLong = payload.side == "long"
    // A PnL of exactly zero counts as profit and gets the "+" sign and profit color.
    val isProfit = payload.pnl >= 0
    // 接近爆仓: |mark - liq| / mark < 5%
    val liqNear = abs(payload.mark - payload.liquidation) / payload.mark < 0.05

    // The clip comes before the background so the fill follows the 14dp rounded corners, and the
    // border reuses the same shape. The width fills its parent up to 320dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 320.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(card)
            .border(1.dp, divider, RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        // 标题行
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(payload.asset, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // 方向 badge
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (isLong) ProbeDexTokens.profit.copy(alpha = 0.16f) else ProbeDexTokens.loss.copy(alpha = 0.16f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // Shows the direction glyph followed by the leverage as the template prints it,
                // for example "多 10x".
                Text(
                    (if (isLong) "多" else "空") + " ${payload.leverage}x",
                    color = if (isLong) ProbeDexTokens.profit else ProbeDexTokens.loss,
                    fontSize = 10.sp, fontWeight = FontWeight.Bold,
                )
            }
            // The weighted spacer pushes the mode text to the row's right edge.
            Spacer(Modifier.weight(1f))
            Text(payload.mode, color = inkSub, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.height(10.dp))

        // 大盈亏
        Text(
            text = "${if (isProfit) "+" else ""}$${"%.2f".format(payload.pnl)}",
            color = if (isProfit) ProbeDexTokens.profit else ProbeDexTokens.loss,
            fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace,
        )
        // Only profits get a sign before the dollar sign. A pnl of 12.5 shows "+$12.50", while
        // -3.2 shows "$-3.20" because the minus comes from the number formatting.
        Text("未实现盈亏 (USDC)", color = inkSub, fontSize = 10.sp)

        Spacer(Modifier.height(10.dp))

        // 三列数据: 数量 / 开仓 / 标记
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Size is printed as-is, while entry and mark are rounded to two decimals. Equal
            // weights give each cell a third of the row after the 8dp gaps.
            PositionCell("数量", "${payload.size}", inkSub, ink, Modifier.weight(1f))
            PositionCell("开仓", "%.2f".format(payload.entry), inkSub, ink, Modifier.weight(1f))
            PositionCell("标记", "%.2f".format(payload.mark), inkSub, ink, Modifier.weight(1f))
        }

        // The badge below receives liqNear. With mark 100 and liquidation 96 the ratio is 0.04, so
        // the badge flashes; at 94 the ratio is 0.06 and it stays still. A zero mark gives an
        // infinite or NaN ratio, which compares false.
        Spacer(Modifier.height(8.dp))

        // 强平价 — 接近时红闪
        LiquidationPriceBadge(payload.liquidation, liqNear)

        Spacer(Modifier.height(6.dp))
        // The value is shown as a percent without scaling, with four decimals. For example, 0.0125
        // becomes "+0.0125%", and zero also gets "+".
        Row { Text("funding 24h ${if (payload.funding24h >= 0) "+" else ""}${"%.4f".format(payload.funding24h)}%", color = inkSub, fontSize = 10.sp, fontFamily = FontFamily.Monospace) }
    }
}

@Composable
private fun PositionCell(k: String, v: String, labelColor: Color, valueColor: Color, modifier: Modifier = Modifier) {
    // Stacks the small label above the monospace value.
    Column(modifier = modifier) {
        Text(k, color = labelColor, fontSize = 10.sp)
        Text(v, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
}

@Composable
private fun LiquidationPriceBadge(price: Double, near: Boolean) {
    // The transition is always created. When not near, the start and end values are both 0.4, so
    // the background alpha stays at 0.072. When near, alpha moves linearly from 1 to 0.3 over
    // 500ms and back, so the background alpha swings between 0.18 and 0.054.
    val infinite = rememberInfiniteTransition(label = "liq")
    val alpha by infinite.animateFloat(
        initialValue = if (near) 1f else 0.4f,
        targetValue = if (near) 0.3f else 0.4f,
        animationSpec = if (near) infiniteRepeatable(animation = tween(500, easing = LinearEasing), repeatMode = RepeatMode.Reverse)
        else infiniteRepeatable(animation = tween(1_000_000), repeatMode = RepeatMode.Reverse),
        label = "liqAlpha",
    )
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(ProbeDexTokens.loss.copy(alpha = alpha * 0.18f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("强平价 ", color = ProbeDexTokens.loss, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        // The comma flag adds grouping, so 12345.6 shows as "$12,345.60", with separators taken
        // from the default locale.
        Text("$${"%,.2f".format(price)}", color = ProbeDexTokens.loss, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // The warning text and its spacer appear only while the price is near.
        if (near) {
            Spacer(Modifier.width(6.dp))
            Text("⚠ 接近", color = ProbeDexTokens.loss, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
    }
}
