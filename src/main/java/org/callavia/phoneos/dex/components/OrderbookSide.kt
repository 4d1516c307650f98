/*
 * Renders one side of an order book as a column of rows showing price, size and cumulative total.
 * Behind each row is a translucent depth bar, scaled against the largest total in the list. The
 * side string sets the colours and which way the bars grow. The dark flag switches only the size
 * and total text colours.
 */
package org.callavia.phoneos.dex.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.callavia.phoneos.dex.data.OrderbookLevel
import org.callavia.phoneos.dex.theme.ProbeDexTokens

@Composable
fun OrderbookSide(
    rows: List<OrderbookLevel>,
    side: String,
    dark: Boolean = true,
) {
    // Only the exact string "ask" gets loss colouring and right-anchored bars; any other value,
    // including a misspelling, is drawn as a bid.
    val priceColor = if (side == "ask") ProbeDexTokens.loss else ProbeDexTokens.profit
    val heatColor = if (side == "ask") ProbeDexTokens.loss.copy(alpha = 0.14f) 
    else ProbeDexTokens.profit.copy(alpha = 0.14f)
    
    val textColor = if (dark) Color.White.copy(alpha = 0.88f) else ProbeDexTokens.ink
    val secondaryColor = if (dark) Color.White.copy(alpha = 0.7f) else ProbeDexTokens.inkSub
    val totalColor = if (dark) Color.White.copy(alpha = 0.5f) else ProbeDexTokens.inkSub

    // The largest cumulative total sets the full-width bar; rows must be non-empty, because maxOf
    // throws NoSuchElementException on an empty list.
    val maxTotal = rows.maxOf { it.total }
    
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEach { row ->
            val pct = (row.total / maxTotal).toFloat()
            
            // Each row is 20dp tall with three equal-weight columns; padding comes after
            // drawBehind in the modifier chain, so the bar spans the whole row while the texts are
            // inset.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .drawBehind {
                        // Depth bar: asks grow from the right edge, bids from the left
                        val w = size.width * pct
                        // With a width of 400 and pct of 0.4, w is 160 and an ask bar starts at x
                        // = 240, ending flush with the right edge.
                        val x = if (side == "ask") size.width - w else 0f
                        drawRect(
                            color = heatColor,
                            topLeft = Offset(x, 0f),
                            size = Size(w, size.height)
                        )
                    }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Price
                Text(
                    text = "%.1f".format(row.price),
                    modifier = Modifier.weight(1f),
                    color = priceColor,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
                
                // Size
                Text(
                    text = "%.3f".format(row.size),
                    modifier = Modifier.weight(1f),
                    color = secondaryColor,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End
                )
                
                // Total
                Text(
                    text = "%.3f".format(row.total),
                    modifier = Modifier.weight(1f),
                    color = totalColor,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
