/*
 * Draws a live price chart: a header with the latest price and its percentage change since the
 * first point, then a canvas with grid lines, a smoothed line over a gradient-filled area, a
 * dashed marker at the latest price and a pulsing dot on the last point, with price labels on the
 * right and time labels below. The price range and time span are computed once from the list and
 * shared by the canvas mapping and both label sets, so the labels follow the drawn scale. Fewer
 * than two points shows only a loading message.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Expects points ordered by timestamp. The first and last entries set the time span, the change
 * baseline and the pulsing dot's position, so an entry earlier than the first would map to a
 * negative x outside the plot.
 */
@Composable
fun RealtimeLineChart(
    points: List<PricePoint>,
    modifier: Modifier = Modifier,
) {
    val lineColor = CallaViaTheme.ex.orange
    val gridColor = CallaViaTheme.ex.cardBorder.copy(alpha = 0.3f)
    val textColor = CallaViaTheme.ex.textTertiary

    // A single point gives no segment to draw and a zero time span, so anything below two points
    // shows the loading text instead of the chart.
    if (points.size < 2) {
        Box(
            modifier = modifier.background(CallaViaTheme.ex.card),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.biz_loading_realtime_data),
                color = textColor,
                fontSize = ExchangeStyle.Type.bodySmall,
            )
        }
        return
    }

    // Both animations share one transition with the same 1200 ms eased tween that reverses each
    // cycle. The halo grows from 6 to 16 px while its alpha falls from 0.5 to 0.08, so the ring is
    // faintest when it is widest.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 6f,
        targetValue = 16f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseRadius",
    )
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 0.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    )

    Column(modifier = modifier.background(CallaViaTheme.ex.card)) {
        // ── Header: current price + change ──
        val minPrice = points.minOf { it.price }
        val maxPrice = points.maxOf { it.price }
        // Pads the visible range by 8% of the price spread on each side so the line never touches
        // the top or bottom edge. The 0.0001 floor keeps yRange above zero when every price is
        // equal. For prices 100 to 110 the padding is 0.8, which gives yMin 99.2, yMax 110.8 and
        // yRange 11.6.
        val padding = max(maxPrice - minPrice, 0.0001) * 0.08
        val yMin = minPrice - padding
        val yMax = maxPrice + padding
        val yRange = yMax - yMin
        val timeStart = points.first().timestamp
        val timeEnd = points.last().timestamp
        // Coerced to at least 1 ms so the x mapping never divides by zero when the first and last
        // timestamps match; in that case every point sits at x = 0.
        val timeDuration = (timeEnd - timeStart).coerceAtLeast(1L)

        // Five labels run from yMax down to yMin in quarter steps, matching the five grid lines
        // drawn at h*i/4. With the range above they read 110.8, 107.9, 105.0, 102.1 and 99.2.
        val priceLabels = (0..4).map { i -> yMax - yRange * i / 4 }
        val timeLabels = computeTimeLabels(timeStart, timeEnd)

        val currentPrice = points.last().price
        val firstPrice = points.first().price
        // isUp and changeSign both treat zero change as rising, so an unchanged price shows green
        // with a plus sign.
        val isUp = currentPrice >= firstPrice
        // A first price of zero or below falls back to a change of 0 instead of dividing by it.
        // For example, a first price of 100 and a current price of 103.5 give +3.50%.
        val changePct = if (firstPrice > 0) ((currentPrice - firstPrice) / firstPrice * 100) else 0.0
        val changeSign = if (changePct >= 0) "+" else ""
        val changeColor =
            if (isUp) CallaViaTheme.ex.green
            else CallaViaTheme.ex.red

        // ── Current price row ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.spot_realtime),
                color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
            Text(
                text = "${fmtPrice(currentPrice)}  $changeSign${String.format("%.2f", changePct)}%",
                color = changeColor,
                fontSize = ExchangeStyle.Type.captionSmall,
                fontFamily = FontFamily.Monospace,
            )
        }

        // weight(1f) gives the chart all the height left in the column below the header row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Chart area (leaves space for y-labels on right)
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 52.dp, bottom = 20.dp),
            ) {
                // The canvas is inset 52 dp on the right and 20 dp at the bottom, the same space
                // used by the price-label column and the time-label row, so w and h cover only the
                // plot area.
                val w = size.width
                val h = size.height

                // ── Grid lines ──
                for (i in 0..4) {
                    val y = h * i / 4f
                    drawLine(gridColor, Offset(0f, y), Offset(w, y), strokeWidth = 0.5f)
                }

                // ── Catmull-Rom smooth path + gradient fill ──
                val canvasPoints = points.map { p ->
                    val x = (p.timestamp - timeStart).toFloat() / timeDuration * w
                    // Price is inverted so that higher prices sit nearer the top. With yMax 110.8
                    // and yRange 11.6, a price of 105.0 maps to half of h.
                    val y = ((yMax - p.price) / yRange).toFloat() * h
                    Offset(x, y)
                }

                val linePath = Path().apply {
                    moveTo(canvasPoints[0].x, canvasPoints[0].y)
                    // Each segment from p1 to p2 is a cubic curve. Its control points push along
                    // the direction from the previous point to the next one, scaled by tension;
                    // 0.3 keeps the curves gentle, and larger values overshoot further.
                    val tension = 0.3f
                    for (i in 0 until canvasPoints.size - 1) {
                        // Indices are clamped at both ends. The first segment uses p1 as its own
                        // predecessor and the last uses p2 as its own successor, so the curve
                        // starts and ends exactly on the data.
                        val p0 = canvasPoints[maxOf(i - 1, 0)]
                        val p1 = canvasPoints[i]
                        val p2 = canvasPoints[i + 1]
                        val p3 = canvasPoints[minOf(i + 2, canvasPoints.size - 1)]
                        val cp1x = p1.x + (p2.x - p0.x) * tension
                        val cp1y = p1.y + (p2.y - p0.y) * tension
                        val cp2x = p2.x - (p3.x - p1.x) * tension
                        val cp2y = p2.y - (p3.y - p1.y) * tension
                        cubicTo(cp1x, cp1y, cp2x, cp2y, p2.x, p2.y)
                    }
                }
                // Extends the curve down to the bottom edge at the last and first x positions and
                // closes it, forming the area under the line that the vertical gradient fills.
                // This area is drawn before the stroke so the line stays on top.
                val fillPath = Path().apply {
                    addPath(linePath)
                    lineTo(canvasPoints.last().x, h)
                    lineTo(canvasPoints.first().x, h)
                    close()
                }
                drawPath(
                    fillPath,
                    Brush.verticalGradient(
                        listOf(lineColor.copy(alpha = 0.25f), lineColor.copy(alpha = 0.05f), Color.Transparent),
                    ),
                )
                drawPath(
                    linePath,
                    lineColor,
                    style = Stroke(
                        width = 3f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )

                // ── Dashed line at current price ──
                val currentY = ((yMax - currentPrice) / yRange).toFloat() * h
                // Marks the latest price across the full plot width. currentY uses the same
                // mapping as the points, so the line passes at the last point's height.
                drawDashedLine(
                    color = lineColor.copy(alpha = 0.5f),
                    start = Offset(0f, currentY),
                    end = Offset(w, currentY),
                    strokeWidth = 1f,
                    dashLength = 6f,
                    gapLength = 4f,
                )

                // ── Pulsing dot at last point ──
                val lastPt = canvasPoints.last()
                // The outer halo uses twice the animated radius and half the animated alpha,
                // fading to transparent. The inner circle follows the animated values directly,
                // and together the two read as one pulse.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(lineColor.copy(alpha = pulseAlpha * 0.5f), Color.Transparent),
                        center = lastPt,
                        radius = pulseRadius * 2f,
                    ),
                    radius = pulseRadius * 2f,
                    center = lastPt,
                )
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(lineColor.copy(alpha = pulseAlpha), lineColor.copy(alpha = 0.05f)),
                        center = lastPt,
                        radius = pulseRadius,
                    ),
                    radius = pulseRadius,
                    center = lastPt,
                )
                // Solid center of pulse
                drawCircle(lineColor, radius = 4f, center = lastPt)
                // Drawn last so the 4 px dot and its 2 px white core stay opaque over the
                // translucent halos.
                drawCircle(Color.White, radius = 2f, center = lastPt)
                SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            }

            // ── Y labels (right side) ──
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .width(52.dp)
                    .fillMaxHeight()
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // SpaceBetween spreads the five labels over a column that shares the canvas's 20
                // dp bottom inset, placing the first near the yMax grid line and the last near the
                // yMin one.
                priceLabels.forEach { p ->
                    Text(
                        text = fmtPrice(p),
                        color = textColor,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                }
            }

            // ── X labels (bottom) ──
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(end = 52.dp)
                    .height(ExchangeStyle.Spacing.xl),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The formatter uses the default locale and time zone, so labels show local clock
                // time with seconds.
                val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                timeLabels.forEach { ts ->
                    Text(
                        text = timeFormat.format(Date(ts)),
                        color = textColor,
                        fontSize = 8.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

// Dashed line helper
private fun DrawScope.drawDashedLine(
    color: Color,
    start: Offset,
    end: Offset,
    strokeWidth: Float,
    dashLength: Float,
    gapLength: Float,
) {
    // Walks from start to end along the unit direction, alternating dash and gap lengths, and
    // clips the final piece to what remains. With dashLength 6, gapLength 4 and a length of 25,
    // the dashes cover 0–6, 10–16 and 20–25.
    val dx = end.x - start.x
    val dy = end.y - start.y
    val len = sqrt(dx * dx + dy * dy)
    val ux = dx / len
    val uy = dy / len
    var drawn = 0f
    var on = true
    // A zero-length line never enters the loop, so the unit vector from the division by len is
    // never used.
    while (drawn < len) {
        val seg = if (on) dashLength else gapLength
        val remaining = min(seg, len - drawn)
        if (on) {
            val sx = start.x + ux * drawn
            val sy = start.y + uy * drawn
            val ex = start.x + ux * (drawn + remaining)
            val ey = start.y + uy * (drawn + remaining)
            drawLine(color, Offset(sx, sy), Offset(ex, ey), strokeWidth)
        }
        drawn += remaining
        on = !on
    }
}

/**
 * Returns five timestamps spaced evenly from start to end, both included; integer division may
 * drop a few milliseconds from the inner ones. For 0 to 60 000 ms they are 0, 15 000, 30 000, 45
 * 000 and 60 000. A span of zero or less yields only the start time.
 */
private fun computeTimeLabels(startMs: Long, endMs: Long): List<Long> {
    val total = (endMs - startMs)
    if (total <= 0) return listOf(startMs)
    val count = 5
    return (0 until count).map { startMs + it * total / (count - 1) }
}

/**
 * Larger prices get fewer decimals to keep labels narrow: 12345.678 gives "12345.7", 250.5 gives
 * "250.50", 1.5 gives "1.5000" and 0.00012345 gives "0.000123". String.format without a locale
 * uses the default one, so the decimal separator follows the device.
 */
private fun fmtPrice(v: Double): String {
    return when {
        v >= 10_000 -> String.format("%.1f", v)
        v >= 100 -> String.format("%.2f", v)
        v >= 1 -> String.format("%.4f", v)
        else -> String.format("%.6f", v)
    }
}
