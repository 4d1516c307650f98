/*
 * Renders one order payload as a small card with three bands: a side and leverage pill with the
 * asset and a status chip, then price and size columns, then a divider and a footer with a
 * shortened cloid and the builder fee. The `dark` flag picks the theme colors once, and every row
 * reads them as locals. StatusChip maps the status string to a label and colors, and shortHex
 * trims the id. Nothing is remembered, so each recomposition rebuilds the card from the payload
 * alone.
 */
package org.callavia.phoneos.dex.msg_renderer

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Compact card rendering an order with its side, leverage, price, size and status.
 * Side pill colored profit/loss; status pill colored by order state.
 */
@Composable
fun DexOrderCardRenderer(payload: DexMessagePayload.DexOrder, dark: Boolean = true) {
    // In light mode all four colors come from ProbeDexTokens; in dark mode the divider and
    // secondary text are white at reduced alpha instead.
    val card = if (dark) ProbeDexTokens.bgDarkSoft else ProbeDexTokens.bgLight
    val divider = if (dark) Color.White.copy(alpha = 0.08f) else ProbeDexTokens.divider
    val ink = if (dark) Color.White else ProbeDexTokens.ink
    val inkSub = if (dark) Color.White.copy(alpha = 0.55f) else ProbeDexTokens.inkSub

    // Only the exact lowercase string "long" counts as long; any other value, including "LONG" or
    // an empty string, renders as a short in the loss color.
    val isLong = payload.side == "long"
    val sideColor = if (isLong) ProbeDexTokens.profit else ProbeDexTokens.loss
    val sideLabel = if (isLong) "多 LONG" else "空 SHORT"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(card)
            .border(1.dp, divider, RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Top row: side pill + asset + status pill (right)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(sideColor.copy(alpha = 0.16f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // Leverage is printed as given with an x suffix, so a leverage of 10 reads "多 LONG
                // · 10x".
                Text(
                    "$sideLabel · ${payload.leverage}x",
                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = sideColor,
                )
            }
            Text(payload.asset, fontSize = 11.sp, color = inkSub)
            // The weighted spacer takes all remaining row width, which pushes the status chip to
            // the right edge.
            Spacer(Modifier.weight(1f))
            StatusChip(payload.status)
        }
        Spacer(Modifier.height(8.dp))

        // Middle: price + size in two side-by-side columns
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text("价格", fontSize = 10.sp, color = inkSub)
                // "%,.2f" groups thousands and rounds to two decimals, so 12345.678 shows as
                // $12,345.68; String.format uses the default locale, so the separators follow it.
                Text(
                    "\$${"%,.2f".format(payload.price)}",
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("数量", fontSize = 10.sp, color = inkSub)
                // Size is printed with its own toString, unrounded and ungrouped, unlike price.
                Text(
                    "${payload.size}",
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        HorizontalDivider(color = divider)
        Spacer(Modifier.height(8.dp))

        // Footer: cloid + builder fee
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "cloid ${shortHex(payload.cloid)}",
                fontSize = 10.sp, color = inkSub,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
            )
            Spacer(Modifier.weight(1f))
            // "%.2f" rounds without grouping, so a fee of 0.5 shows as "builder $0.50".
            Text(
                "builder \$${"%.2f".format(payload.builderFee)}",
                fontSize = 10.sp, color = inkSub,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun StatusChip(status: String) {
    // label, background, foreground
    val (label, bg, fg) = when (status) {
        "filled" -> Triple("已成交", ProbeDexTokens.profit.copy(alpha = 0.16f), ProbeDexTokens.profit)
        "pending" -> Triple("待成交", ProbeDexTokens.warn.copy(alpha = 0.16f), ProbeDexTokens.warn)
        "cancelled" -> Triple("已取消", Color(0x33808080), Color.White.copy(alpha = 0.6f))
        "liquidated" -> Triple("已强平", ProbeDexTokens.loss.copy(alpha = 0.18f), ProbeDexTokens.loss)
        else -> Triple(status, Color(0x33808080), Color.White.copy(alpha = 0.6f))
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(label, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = fg)
    }
}

/**
 * Ids of 12 characters or fewer are returned unchanged; longer ones keep the first 6 and last 4
 * around an ellipsis, so the 20-character "0x1234567890abcdef12" becomes "0x1234…ef12".
 */
fun shortHex(hex: String): String = if (hex.length <= 12) hex else hex.take(6) + "…" + hex.takeLast(4)
