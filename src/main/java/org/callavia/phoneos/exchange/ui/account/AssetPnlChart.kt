/*
 * Draws a card with the total asset value, the profit or loss with its sign and percent, and a
 * small line chart of past values, all coloured green or red by the sign of the PnL. AssetPnlChart
 * formats the text and picks the colours, then hands the history to PnlLineChart only when it has
 * at least two points. PnlLineChart scales each value to the canvas and draws grid lines, a
 * gradient fill and the line.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun AssetPnlChart(
    totalValue: Double,
    totalPnl: Double,
    pnlPercent: Double,
    valueHistory: List<Double>,
    modifier: Modifier = Modifier
) {
    // A PnL of exactly zero counts as positive, so it shows green with a "+" sign.
    val isPositive = totalPnl >= 0
    val lineColor = if (isPositive) CallaViaTheme.ex.green else CallaViaTheme.ex.red
    val gridColor = CallaViaTheme.ex.cardBorder.copy(alpha = 0.3f)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CallaViaTheme.ex.card, RoundedCornerShape(12.dp))
            .padding(ExchangeStyle.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Total assets
        Text("Total Assets", color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.captionSmall)
        Text(
            "${"%.2f".format(totalValue)} SUSD",
            color = CallaViaTheme.ex.textPrimary, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))

        // PnL row
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Negative values need no prefix because the formatter already prints the minus, e.g.
            // -3.5 gives "-3.50 SUSD", while 0 gives "+0.00 SUSD".
            val sign = if (isPositive) "+" else ""
            Text(
                "$sign${"%.2f".format(totalPnl)} SUSD",
                color = lineColor, fontSize = ExchangeStyle.Type.bodySmall,
                fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
            // pnlPercent is printed as given, not multiplied by 100, so 4.2 shows as "(+4.20%)".
            Text("(${sign}${"%.2f".format(pnlPercent)}%)", color = lineColor, fontSize = ExchangeStyle.Type.caption)
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Mini line chart
        if (valueHistory.size >= 2) {
            PnlLineChart(values = valueHistory, lineColor = lineColor, gridColor = gridColor,
                modifier = Modifier.fillMaxWidth().height(100.dp))
        }
    }
}

@Composable
private fun PnlLineChart(values: List<Double>, lineColor: Color, gridColor: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width; val h = size.height
        // The 0.01 floor avoids dividing by zero when all values are equal; every point then maps
        // to y = h, a flat line along the bottom.
        val minVal = values.min(); val maxVal = values.max(); val range = (maxVal - minVal).coerceAtLeast(0.01)

        // Grid lines
        for (i in 1..2) {
            // i = 1 and 2 put lines at one and two thirds of the height, splitting the chart into
            // three bands.
            val y = h * i / 3f
            drawLine(gridColor, Offset(0f, y), Offset(w, y), strokeWidth = 0.5f)
        }

        // Line + fill
        val linePath = Path(); val fillPath = Path()
        // For example, 5 values on a 400px width give stepX = 100, so the last point lands exactly
        // at x = w.
        val stepX = w / (values.size - 1).coerceAtLeast(1)

        values.forEachIndexed { i, v ->
            val x = i * stepX; val y = (h * (1 - (v - minVal) / range)).toFloat()
            // The fill starts at the bottom under the first point and rises to it, so its outline
            // runs beneath the curve.
            if (i == 0) { linePath.moveTo(x, y); fillPath.moveTo(x, h); fillPath.lineTo(x, y) }
            else { linePath.lineTo(x, y); fillPath.lineTo(x, y) }
        }
        // The fill drops to the bottom-right corner, and close() returns it along the bottom edge
        // to its start.
        fillPath.lineTo(w, h); fillPath.close()

        // The fill is drawn first so the stroke sits on top of it.
        drawPath(fillPath, Brush.verticalGradient(listOf(lineColor.copy(alpha = 0.2f), Color.Transparent)))
        drawPath(linePath, lineColor, style = Stroke(width = 2f))
    }
}
