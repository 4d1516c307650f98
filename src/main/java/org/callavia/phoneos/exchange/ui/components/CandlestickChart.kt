/*
 * Draws an interactive candlestick chart in Compose: a row of interval tabs, a row of indicator
 * toggles, an OHLCV readout, the main price canvas with volume bars and overlays, a price-axis
 * canvas beside it, and an optional MACD or RSI panel beneath. ComposeCandlestickChart holds the
 * zoom, scroll, crosshair and indicator state. Each recomposition turns that state into a window
 * of candles (startIdx until endIdx) and a padded price range, and the readout and both canvases
 * read from that same window. Pinch and drag change visibleCount and scrollOffset, a long press
 * sets selectedIndex and crosshairY, and overlay series are computed over all closes and sliced
 * with the window bounds so their points sit in the candle columns. The sub-charts recompute their
 * series from the history up to the window end and draw only the last visibleCount values, with
 * drawValueLine, drawValueLineAbsolute, fmt and fmtVol as shared drawing and formatting helpers.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.detectTransformGestures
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws nothing when klines is empty or the computed window is empty. The interval tabs only
 * report taps through onIntervalChange; the chart keeps showing whatever klines it is given.
 * activeIndicator only sets the first choice. The indicator row then changes currentIndicator
 * locally, and because that state is remembered without keys, a later change of activeIndicator
 * does not replace it.
 */
@Composable
fun ComposeCandlestickChart(
    klines: List<KlineData>,
    modifier: Modifier = Modifier,
    selectedInterval: String = "15min",
    onIntervalChange: (String) -> Unit = {},
    activeIndicator: ChartIndicator = ChartIndicator.MA,
    showTimeframeTabs: Boolean = true,
) {
    val ex = CallaViaTheme.ex
    val green = ex.green
    val red = ex.red
    // This colour is also passed to the sub-charts, so their zero and midline guides match the
    // grid here.
    val gridColor = ex.cardBorder.copy(alpha = 0.2f)
    val textSecondary = ex.textTertiary

    // This returns before any state is created, so an empty list shows no tabs, readout or canvas
    // at all.
    if (klines.isEmpty()) return

    // visibleCount is the whole number of candle columns drawn. zoomCount keeps the unrounded zoom
    // level, so many small pinch steps add up instead of each one being lost to rounding.
    var visibleCount by remember { mutableIntStateOf(60) }
    var zoomCount by remember { mutableFloatStateOf(60f) }
    // scrollOffset counts candles back from the newest one. At 0 the window shows the latest
    // candles, and larger values move it into older data. It stays fractional during a drag and is
    // rounded when the window is computed.
    var scrollOffset by remember { mutableFloatStateOf(0f) }
    // selectedIndex is a position inside displayKlines, not inside klines, and -1 means no
    // selection. crosshairY is a pixel offset within the chart box.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    var crosshairY by remember { mutableFloatStateOf(-1f) }
    var isLongPressing by remember { mutableStateOf(false) }
    var currentIndicator by remember { mutableStateOf(activeIndicator) }

    // Worked example: with 200 candles, visibleCount 60 and scrollOffset 10.4, maxScroll is 140,
    // startIdx is 200 - 60 - 10 = 130 and endIdx is 190. With only 40 candles, maxScroll is 0,
    // startIdx clamps to 0 and endIdx to 40. The window then holds fewer than visibleCount
    // candles, and the right-hand columns stay empty.
    val maxScroll = (klines.size - visibleCount).coerceAtLeast(0)
    val startIdx = (klines.size - visibleCount - scrollOffset.roundToInt().coerceIn(0, maxScroll))
        .coerceAtLeast(0)
    val endIdx = (startIdx + visibleCount).coerceAtMost(klines.size)
    // Every later index (indicator slices, crosshair, time labels) counts from the start of this
    // window.
    val displayKlines = klines.subList(startIdx, endIdx)
    if (displayKlines.isEmpty()) return

    val minPrice = displayKlines.minOf { it.low }
    val maxPrice = displayKlines.maxOf { it.high }
    // The floor keeps the divisor nonzero when every candle in the window has the same high and
    // low. Example: lows down to 95 and highs up to 105 give a range of 10 and padding of 0.5. The
    // displayed span is then 94.5 to 105.5 with displayPriceRange 11, so wicks never touch the top
    // or bottom edge.
    val priceRange = (maxPrice - minPrice).coerceAtLeast(0.0001)
    val padding = priceRange * 0.05
    val displayMinPrice = minPrice - padding
    val displayMaxPrice = maxPrice + padding
    val displayPriceRange = displayMaxPrice - displayMinPrice

    // When no crosshair is active, or the index no longer fits after the window shrank, this falls
    // back to the newest candle in the window.
    val selectedKline = selectedIndex.takeIf { it in displayKlines.indices }?.let { displayKlines[it] }
        ?: displayKlines.last()

    // The readout is green for a candle that closed at or above its open and red otherwise.
    val accent = if (selectedKline.close >= selectedKline.open) green else red

    // Time formatter based on interval
    val isIntraday = selectedInterval in listOf("1min", "5min", "15min", "30min", "60min", "4hour")
    // The intraday list includes 30min even though no tab offers it. Every other interval,
    // including 1day and 1week, gets month/day labels. The formatter is rebuilt only when the
    // intraday flag flips, and it uses the device's default locale and time zone.
    val timeFmt = remember(isIntraday) {
        SimpleDateFormat(if (isIntraday) "HH:mm" else "MM/dd", Locale.getDefault())
    }

    // This width is reserved on the right for the price axis. The price canvas is padded by it,
    // and the sub-charts pad by the same 56dp so their columns line up with the candles.
    val yAxisWidth = 56.dp
    val density = LocalDensity.current

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Timeframe tabs (optional)
        if (showTimeframeTabs) {
            // Each pair holds the interval key, which is sent to onIntervalChange and compared
            // with selectedInterval, and the short label shown on the tab.
            val intervals = listOf("1min" to "1m", "5min" to "5m", "15min" to "15m", "60min" to "1h", "4hour" to "4h", "1day" to "1D", "1week" to "1W")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The highlighted tab follows the selectedInterval parameter rather than local
                // state, so it only moves when the caller passes a new value.
                intervals.forEach { (key, label) ->
                    val active = key == selectedInterval
                    Text(
                        text = label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (active) ex.orange.copy(alpha = 0.1f) else Color.Transparent)
                            .clickable { onIntervalChange(key) }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = if (active) ex.orange else textSecondary,
                        fontSize = ExchangeStyle.Type.captionSmall,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }

        // Indicator toggle row
        val indicators = listOf(
            ChartIndicator.MA to "MA",
            ChartIndicator.EMA to "EMA",
            ChartIndicator.BOLL to "BOLL",
            ChartIndicator.MACD to "MACD",
            ChartIndicator.RSI to "RSI",
            ChartIndicator.NONE to "OFF",
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 1.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping an indicator changes only local state and raises no callback. The new choice
            // decides which overlay or sub-chart is computed and drawn below.
            indicators.forEach { (ind, label) ->
                val active = ind == currentIndicator
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (active) ex.orange.copy(alpha = 0.1f) else Color.Transparent)
                        .clickable { currentIndicator = ind }
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                    color = if (active) ex.orange else textSecondary,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }

        // OHLCV display of the selected (or last) candle
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Prices go through fmt, whose number of decimals depends on magnitude; volume goes
            // through fmtVol.
            Text("O:${fmt(selectedKline.open)}", color = accent, fontSize = ExchangeStyle.Type.micro, fontFamily = FontFamily.Monospace)
            Text("H:${fmt(selectedKline.high)}", color = accent, fontSize = ExchangeStyle.Type.micro, fontFamily = FontFamily.Monospace)
            Text("L:${fmt(selectedKline.low)}", color = accent, fontSize = ExchangeStyle.Type.micro, fontFamily = FontFamily.Monospace)
            Text("C:${fmt(selectedKline.close)}", color = accent, fontSize = ExchangeStyle.Type.micro, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text("V:${fmtVol(selectedKline.volume)}", color = textSecondary, fontSize = ExchangeStyle.Type.micro, fontFamily = FontFamily.Monospace)
        }

        // Main chart area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(klines.size) {
                    // Handles pinch and drag. A pinch-out (zoom above 1) divides zoomCount and
                    // shows fewer, wider candles; for example, zoomCount 60 with zoom 1.2 becomes
                    // 50. The count stays between 20 and 200.
                    detectTransformGestures { _, pan, zoom, _ ->
                        if (zoom != 1f) {
                            zoomCount = (zoomCount / zoom).coerceIn(20f, 200f)
                            visibleCount = zoomCount.roundToInt()
                        }
                        // Pan is converted from pixels to candles using the current column width.
                        // Example: a 1080px box with 60 candles gives 18px per candle, so dragging
                        // 36px right adds 2 to scrollOffset and reveals older data. Moves of half
                        // a pixel or less are ignored.
                        if (abs(pan.x) > 0.5f) {
                            val chartWidth = size.width.toFloat()
                            val cw = chartWidth / visibleCount
                            val dx = pan.x / cw
                            scrollOffset = (scrollOffset + dx)
                                .coerceIn(0f, (klines.size - visibleCount).coerceAtLeast(0).toFloat())
                        }
                        // Any pan or zoom after a long press hides the crosshair and clears the
                        // selection. This is the only place isLongPressing is reset, so after the
                        // finger lifts the crosshair stays until the next transform gesture.
                        if (isLongPressing) {
                            isLongPressing = false
                            selectedIndex = -1
                        }
                    }
                }
                .pointerInput(klines.size) {
                    // Long press shows the crosshair and tracks the pointer until release
                    awaitEachGesture {
                        // requireUnconsumed = false lets long-press detection start even when
                        // another handler has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // If the pointer lifts or the gesture is cancelled before the long-press
                        // timeout, this yields null and the gesture ends without a crosshair.
                        val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                        // Column width here leaves out the price axis, matching the price canvas,
                        // which is padded by yAxisWidth.
                        val chartWidth = size.width - with(density) { yAxisWidth.toPx() }
                        isLongPressing = true
                        var change = longPress
                        // Tracks the same pointer until it lifts. Example: with 16px columns, x =
                        // 100 selects column 6. The index is clamped to the visible columns, and
                        // to the candle count when there are fewer candles than visibleCount.
                        while (change.pressed) {
                            val cw = chartWidth / visibleCount
                            selectedIndex = (change.position.x / cw).toInt()
                                .coerceIn(0, min(visibleCount, klines.size) - 1)
                            crosshairY = change.position.y
                            // Consuming each change marks the movement as handled. Detectors that
                            // stop on consumed changes, as detectTransformGestures does, then do
                            // not also treat it as a pan or zoom.
                            change.consume()
                            // Changes from other pointers are ignored. If this pointer is missing
                            // from an event, the loop stops and the last selection stays shown.
                            change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Pre-compute indicators
            val closes = remember(klines) { klines.map { it.close } }
            // Each series is computed over all closes, so values at the left edge of the window
            // can draw on earlier closes. The series is then cut with the same bounds as the
            // candles, so entry i is drawn in candle column i. The keys include the window bounds,
            // so scrolling or zooming recomputes the slices. When the indicator is inactive, this
            // yields empty lists and does no computation.
            val maValues = remember(closes, currentIndicator, startIdx, endIdx) {
                if (currentIndicator == ChartIndicator.MA) Triple(
                    TechnicalIndicators.sma(closes, 5).subList(startIdx, endIdx),
                    TechnicalIndicators.sma(closes, 10).subList(startIdx, endIdx),
                    TechnicalIndicators.sma(closes, 20).subList(startIdx, endIdx),
                ) else Triple(emptyList(), emptyList(), emptyList())
            }
            val emaValues = remember(closes, currentIndicator, startIdx, endIdx) {
                if (currentIndicator == ChartIndicator.EMA) Triple(
                    TechnicalIndicators.ema(closes, 5).subList(startIdx, endIdx),
                    TechnicalIndicators.ema(closes, 10).subList(startIdx, endIdx),
                    TechnicalIndicators.ema(closes, 20).subList(startIdx, endIdx),
                ) else Triple(emptyList(), emptyList(), emptyList())
            }
            // Unlike MA and EMA, the bands are not keyed on the window. The full result is kept
            // and sliced with startIdx and endIdx at draw time.
            val bollValues = remember(closes, currentIndicator) {
                // Period 20 with a 2.0 multiplier over all closes. Drawing uses the visible window.
                if (currentIndicator == ChartIndicator.BOLL) TechnicalIndicators.bollinger(closes, 20, 2.0)
                else null
            }

            // ── Chart Canvas ─────────────────────────────────────────
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = yAxisWidth)
                    .clipToBounds(),
            ) {
                // The bottom 18% of the canvas is the volume band and the rest is the price area.
                // Example: a 500px-tall canvas gives a 410px price area and a 90px volume band.
                // The price-axis canvas uses the same 0.82 share so its labels line up.
                val chartHeight = size.height - size.height * 0.18f
                val volumeHeight = size.height * 0.18f
                val totalHeight = size.height
                val totalWidth = size.width
                // Column width comes from visibleCount, not from the number of candles in the
                // window, so a short list leaves empty columns on the right instead of stretching.
                // Each body takes 60% of its column.
                val candleWidth = totalWidth / visibleCount
                val bodyWidth = candleWidth * 0.6f
                val wickWidth = with(density) { 1.5.dp.toPx() }
                val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f)

                // Maps the padded price range onto the price area, with higher prices nearer the
                // top. Using the 94.5 to 105.5 example and a 410px area, 105.5 maps to 0 and 94.5
                // maps to 410.
                fun priceToY(price: Double): Float =
                    (chartHeight * (1 - (price - displayMinPrice) / displayPriceRange)).toFloat()

                // ── Horizontal grid ──
                for (i in 1..4) {
                    // Four dashed lines are drawn at fifths of the price area, and the price axis
                    // prints its labels at the same fractions.
                    val y = chartHeight * i / 5f
                    drawLine(gridColor, Offset(0f, y), Offset(totalWidth, y),
                        strokeWidth = 0.5f, pathEffect = dashEffect)
                }
                // This solid line separates the price area from the volume band.
                drawLine(gridColor.copy(alpha = 0.4f), Offset(0f, chartHeight), Offset(totalWidth, chartHeight), strokeWidth = 0.5f)

                // ── K-line bodies + wicks ──
                displayKlines.forEachIndexed { index, kline ->
                    val isUp = kline.close >= kline.open
                    val color = if (isUp) green else red
                    // Each candle is centred in its column; for example, column 3 with 18px
                    // columns sits at x = 63.
                    val x = index * candleWidth + candleWidth / 2f

                    val highY = priceToY(kline.high)
                    val lowY = priceToY(kline.low)
                    val openY = priceToY(kline.open)
                    val closeY = priceToY(kline.close)

                    drawLine(color, Offset(x, highY), Offset(x, lowY), strokeWidth = wickWidth)

                    val bodyTop = min(openY, closeY)
                    // The body is at least 1px tall, so a candle whose open equals its close still
                    // shows a body.
                    val bodyHeight = max(abs(openY - closeY), 1f)
                    drawRect(color, Offset(x - bodyWidth / 2, bodyTop), Size(bodyWidth, bodyHeight))
                }

                // ── Volume bars ──
                val maxVol = displayKlines.maxOf { it.volume }.coerceAtLeast(0.001)
                // Bars are scaled to the largest volume in the window, with a floor so an all-zero
                // window does not divide by zero. The largest bar fills 90% of the volume band,
                // and each bar grows up from the bottom edge; with a 90px band, the largest bar is
                // 81px tall.
                displayKlines.forEachIndexed { index, kline ->
                    val color = if (kline.close >= kline.open) green.copy(alpha = 0.4f) else red.copy(alpha = 0.4f)
                    val x = index * candleWidth + candleWidth / 2f
                    val h = (0.9f * volumeHeight * kline.volume / maxVol).toFloat()
                    drawRect(color, Offset(x - bodyWidth / 2, totalHeight - h), Size(bodyWidth, h))
                }

                // ── Indicator overlays ──
                when (currentIndicator) {
                    // Moving averages of periods 5, 10 and 20 share the candles' price scale, and
                    // drawValueLine skips any null entries.
                    ChartIndicator.MA -> {
                        drawValueLine(maValues.first, candleWidth, Color(0xFFFFD700), chartHeight, displayMinPrice, displayPriceRange)
                        drawValueLine(maValues.second, candleWidth, Color(0xFF4A90D9), chartHeight, displayMinPrice, displayPriceRange)
                        drawValueLine(maValues.third, candleWidth, Color(0xFFAA55FF), chartHeight, displayMinPrice, displayPriceRange)
                    }
                    // Uses the same three periods and colours as MA, but with exponential
                    // averages.
                    ChartIndicator.EMA -> {
                        drawValueLine(emaValues.first, candleWidth, Color(0xFFFFD700), chartHeight, displayMinPrice, displayPriceRange)
                        drawValueLine(emaValues.second, candleWidth, Color(0xFF4A90D9), chartHeight, displayMinPrice, displayPriceRange)
                        drawValueLine(emaValues.third, candleWidth, Color(0xFFAA55FF), chartHeight, displayMinPrice, displayPriceRange)
                    }
                    // Fills the area between the upper and lower bands first, then draws the three
                    // band lines over it.
                    ChartIndicator.BOLL -> {
                        bollValues?.let { boll ->
                            val bandPath = Path()
                            var started = false
                            val lowerPoints = mutableListOf<Pair<Float, Float>>()
                            // Walks the upper band from left to right, keeping only columns where
                            // both bands have a value, and stores the matching lower points for
                            // the way back.
                            boll.upper.subList(startIdx, endIdx).forEachIndexed { i, upVal ->
                                val lo = boll.lower[startIdx + i]
                                if (upVal != null && lo != null) {
                                    val x = i * candleWidth + candleWidth / 2f
                                    val upY = priceToY(upVal)
                                    val loY = priceToY(lo)
                                    if (!started) { bandPath.moveTo(x, upY); started = true }
                                    else bandPath.lineTo(x, upY)
                                    lowerPoints.add(Pair(x, loY))
                                }
                            }
                            // Going through the lower points in reverse closes the outline into
                            // one polygon. Example: valid columns at x 9, 27 and 45 give the upper
                            // edge 9 → 27 → 45, then the lower edge 45 → 27 → 9.
                            for (i in lowerPoints.indices.reversed()) {
                                val (x, y) = lowerPoints[i]
                                bandPath.lineTo(x, y)
                            }
                            // If no column had both bands, started is false and no fill is drawn.
                            // The band lines below still skip nulls on their own.
                            if (started) {
                                bandPath.close()
                                drawPath(bandPath, Color(0xFF4A90D9).copy(alpha = 0.08f))
                            }
                            drawValueLine(boll.upper.subList(startIdx, endIdx), candleWidth, Color(0xFFFF6B6B), chartHeight, displayMinPrice, displayPriceRange)
                            drawValueLine(boll.middle.subList(startIdx, endIdx), candleWidth, Color(0xFFFFD700), chartHeight, displayMinPrice, displayPriceRange)
                            drawValueLine(boll.lower.subList(startIdx, endIdx), candleWidth, Color(0xFF4A90D9), chartHeight, displayMinPrice, displayPriceRange)
                        }
                    }
                    else -> {}
                }

                // ── Last price dashed line ──
                val lastClose = displayKlines.last().close
                // The dashed line marks the close of the newest candle in the window, not the
                // newest in klines, so after scrolling back it shows the last close on screen.
                val lastY = priceToY(lastClose)
                val lastColor = if (displayKlines.last().close >= displayKlines.last().open) green else red
                drawLine(
                    color = lastColor.copy(alpha = 0.7f),
                    start = Offset(0f, lastY),
                    end = Offset(totalWidth, lastY),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f),
                )

                // ── Time axis labels ──
                val labelStep = when {
                    // Fewer candles on screen means wider columns, so labels can sit fewer candles
                    // apart.
                    visibleCount <= 30 -> 5
                    visibleCount <= 80 -> 8
                    visibleCount <= 120 -> 12
                    else -> 20
                }
                // Labels are drawn with a platform Paint on the native canvas. textSize converts
                // 9sp to pixels, so the labels follow the user's font scale.
                val labelPaint = android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#888888")
                    textSize = with(density) { 9.sp.toPx() }
                    isAntiAlias = true
                    typeface = android.graphics.Typeface.MONOSPACE
                }
                // Labels every labelStep-th candle but skips the last two columns, keeping labels
                // away from the right edge. Example: 60 candles with step 8 label columns 0, 8 …
                // 56, since 56 is below 58. The text sits just above the volume band.
                displayKlines.forEachIndexed { i, kline ->
                    if (i % labelStep == 0 && i < displayKlines.size - 2) {
                        val x = i * candleWidth + candleWidth / 2f
                        val label = timeFmt.format(Date(kline.time))
                        val textWidth = labelPaint.measureText(label)
                        drawContext.canvas.nativeCanvas.drawText(label, x - textWidth / 2f, chartHeight - 4f, labelPaint)
                    }
                }

                // ── Crosshair ──
                if (isLongPressing && selectedIndex in displayKlines.indices) {
                    val cx = selectedIndex * candleWidth + candleWidth / 2f
                    val inactiveColor = textSecondary.copy(alpha = 0.6f)
                    val dashEffect2 = PathEffect.dashPathEffect(floatArrayOf(4f, 3f), 0f)
                    drawLine(inactiveColor, Offset(cx, 0f), Offset(cx, totalHeight),
                        strokeWidth = 0.8f, pathEffect = dashEffect2)
                    val cly = crosshairY.coerceIn(0f, chartHeight)
                    drawLine(inactiveColor, Offset(0f, cly), Offset(totalWidth, cly),
                        strokeWidth = 0.8f, pathEffect = dashEffect2)
                    // Subtle column highlight
                    drawRect(
                        Color.White.copy(alpha = 0.1f),
                        Offset(selectedIndex * candleWidth, 0f),
                        Size(candleWidth, chartHeight),
                    )
                }
            }

            // ── Y-axis Canvas ────────────────────────────────────────
            Canvas(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .width(yAxisWidth)
                    .fillMaxHeight(),
            ) {
                // Uses the same 82% split as the price canvas. Both canvases fill the box height,
                // so these labels land on the grid lines there.
                val chartHeight = size.height * 0.82f
                val s = size.width
                val labelPaint = android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#999999")
                    textSize = with(density) { 9.sp.toPx() }
                    isAntiAlias = true
                    typeface = android.graphics.Typeface.MONOSPACE
                }
                val bgPaint = android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#1A1A1A")
                    alpha = 180
                }

                // Draw grid labels
                for (i in 1..4) {
                    // This is the inverse of priceToY at each grid fraction; with the 94.5 to
                    // 105.5 example, i = 1 gives 105.5 - 11 × 0.2 = 103.3.
                    val frac = i / 5.0
                    val price = displayMaxPrice - displayPriceRange * frac
                    val y = (chartHeight * frac).toFloat()
                    val label = fmt(price)
                    val textWidth = labelPaint.measureText(label)
                    // The backing rectangle reaches textSize above the baseline and pad below it,
                    // and is textWidth plus twice pad wide. The label is drawn after it, with its
                    // baseline on the grid line.
                    val pad = 4f
                    // Subtle background
                    drawContext.canvas.nativeCanvas.drawRoundRect(
                        2f, y - labelPaint.textSize + pad / 2f,
                        textWidth + pad * 2, y + pad,
                        pad, pad, bgPaint,
                    )
                    drawContext.canvas.nativeCanvas.drawText(label, pad, y, labelPaint)
                }

                // ── Last price tag ──
                val lastY = (chartHeight * (1 - (displayKlines.last().close - displayMinPrice) / displayPriceRange)).toFloat()
                // The tag is centred on the same y as the dashed last-price line, computed with
                // this canvas's chartHeight. It is filled with a fixed up or down colour rather
                // than the theme colours.
                val lastLabel = fmt(displayKlines.last().close)
                val lastTextWidth = labelPaint.measureText(lastLabel)
                val bgPaint2 = android.graphics.Paint().apply {
                    color = if (displayKlines.last().close >= displayKlines.last().open)
                        android.graphics.Color.parseColor("#0ECB81") else android.graphics.Color.parseColor("#E45555")
                }
                val tagPadding = 4f
                // Tag height is the text size plus padding above and below, and the tag spans the
                // full axis width.
                val tagH = labelPaint.textSize + tagPadding * 2
                drawContext.canvas.nativeCanvas.drawRoundRect(
                    0f, lastY - tagH / 2f,
                    s, lastY + tagH / 2f,
                    tagPadding, tagPadding, bgPaint2,
                )
                val tagTextPaint = android.graphics.Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = with(density) { 9.sp.toPx() }
                    isAntiAlias = true
                    typeface = android.graphics.Typeface.MONOSPACE
                    isFakeBoldText = true
                }
                // Shifting the baseline down by a third of the text size roughly centres the
                // digits on lastY.
                drawContext.canvas.nativeCanvas.drawText(lastLabel, tagPadding, lastY + tagTextPaint.textSize / 3f, tagTextPaint)
            }
        }

        // ── Sub-chart for MACD / RSI ────────────────────────────────
        when (currentIndicator) {
            // Sub-charts get the history up to the window end and visibleCount, and draw the last
            // visibleCount values so their x positions line up under the candles.
            ChartIndicator.MACD -> MacdSubChart(klines.subList(0, endIdx), visibleCount, green, red, gridColor)
            ChartIndicator.RSI -> RsiSubChart(klines.subList(0, endIdx), visibleCount, gridColor)
            else -> {}
        }
    }
}

/**
 * A wrapper that keeps every default: 15min tabs, the MA overlay, tabs shown and a no-op interval
 * callback. Tapping a tab therefore changes nothing visible.
 */
@Composable
fun CandlestickChartView(
    klines: List<KlineData>,
    modifier: Modifier = Modifier,
) {
    ComposeCandlestickChart(
        klines = klines,
        modifier = modifier,
    )
}

/**
 * displayKlines here is the history up to the window end, not the visible window, so MACD has
 * earlier closes to start from. The column width comes from displayCount, matching the candle
 * columns above.
 */
@Composable
private fun MacdSubChart(
    displayKlines: List<KlineData>,
    displayCount: Int,
    green: Color,
    red: Color,
    gridColor: Color,
) {
    val closes = remember(displayKlines) { displayKlines.map { it.close } }
    val macdResult = remember(closes) { TechnicalIndicators.macd(closes) }

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(end = 56.dp),
    ) {
        val height = size.height
        val width = size.width
        val cw = width / displayCount

        // takeLast keeps the newest displayCount values, so the right end of each series sits
        // under the right end of the candle window.
        val macd = macdResult.macd.takeLast(displayCount)
        val signal = macdResult.signal.takeLast(displayCount)
        val histogram = macdResult.histogram.takeLast(displayCount)
        // The vertical scale covers the MACD, signal and histogram values together, ignoring
        // nulls. When there are no values at all, nothing is drawn, not even the zero line.
        val values = macd.filterNotNull() + signal.filterNotNull() + histogram.filterNotNull()
        if (values.isEmpty()) return@Canvas
        val maxVal = values.max()
        val minVal = values.min()
        val range = (maxVal - minVal).coerceAtLeast(0.0001)

        fun valToY(v: Double): Float = (height * (1 - (v - minVal) / range)).toFloat()

        // Clamped so the zero line stays on the canvas when all values share a sign. Example:
        // values from -2 to 3 on a 60px canvas give a range of 5 and zeroY 36.
        val zeroY = valToY(0.0).coerceIn(0f, height)
        drawLine(gridColor, Offset(0f, zeroY), Offset(width, zeroY), strokeWidth = 0.5f)

        histogram.forEachIndexed { i, v ->
            if (v != null) {
                val x = i * cw + cw / 2f
                val barW = cw * 0.5f
                val color = if (v >= 0) green.copy(alpha = 0.6f) else red.copy(alpha = 0.6f)
                // Bars grow from the zero line, positive ones upward to their value and negative
                // ones downward. Each bar is at least 1px tall and half a column wide.
                val y = if (v >= 0) valToY(v) else zeroY
                val h = if (v >= 0) zeroY - valToY(v) else valToY(v) - zeroY
                drawRect(color, Offset(x - barW / 2, y), Size(barW, max(h, 1f)))
            }
        }

        drawValueLineAbsolute(macd, cw, Color(0xFF4A90D9), height, minVal, range)
        drawValueLineAbsolute(signal, cw, Color(0xFFFF6B6B), height, minVal, range)
    }
}

/**
 * Uses period 14 on a fixed 0 to 100 scale, so unlike MACD it needs no range computed from the
 * data.
 */
@Composable
private fun RsiSubChart(
    displayKlines: List<KlineData>,
    displayCount: Int,
    gridColor: Color,
) {
    val closes = remember(displayKlines) { displayKlines.map { it.close } }
    val rsiValues = remember(closes) { TechnicalIndicators.rsi(closes, 14) }
    val red = CallaViaTheme.ex.red
    val green = CallaViaTheme.ex.green

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(end = 56.dp),
    ) {
        val height = size.height
        val width = size.width
        val cw = width / displayCount

        // Guide lines sit at 70, 50 and 30; on a 60px canvas they fall at y 18, 30 and 42.
        val y70 = (height * (1 - 70.0 / 100.0)).toFloat()
        val y30 = (height * (1 - 30.0 / 100.0)).toFloat()
        val y50 = (height * (1 - 50.0 / 100.0)).toFloat()
        drawLine(red.copy(alpha = 0.3f), Offset(0f, y70), Offset(width, y70), strokeWidth = 0.5f)
        drawLine(gridColor, Offset(0f, y50), Offset(width, y50), strokeWidth = 0.5f)
        drawLine(green.copy(alpha = 0.3f), Offset(0f, y30), Offset(width, y30), strokeWidth = 0.5f)

        // Faint shading marks the bands above 70 and below 30.
        drawRect(red.copy(alpha = 0.04f), Offset(0f, 0f), Size(width, y70))
        drawRect(green.copy(alpha = 0.04f), Offset(0f, y30), Size(width, height - y30))

        drawValueLineAbsolute(rsiValues.takeLast(displayCount), cw, Color(0xFFAA55FF), height, 0.0, 100.0)
    }
}

/**
 * Plots a series against the main chart's price scale, one point per column in order. Null entries
 * are skipped and the path joins the points on either side. A list that is empty or all null draws
 * nothing.
 */
private fun DrawScope.drawValueLine(
    data: List<Double?>,
    cw: Float,
    color: Color,
    chartH: Float,
    minPrice: Double,
    priceRange: Double,
) {
    val path = Path()
    var started = false
    data.forEachIndexed { i, v ->
        if (v != null) {
            val x = i * cw + cw / 2f
            val y = (chartH * (1 - (v - minPrice) / priceRange)).toFloat()
            if (!started) { path.moveTo(x, y); started = true }
            else path.lineTo(x, y)
        }
    }
    if (started) drawPath(path, color, style = Stroke(width = 1.2f))
}

/**
 * Plots the same way as drawValueLine, but the scale comes from the caller. The sub-charts pass
 * either their own data range or the fixed 0 to 100 RSI scale.
 */
private fun DrawScope.drawValueLineAbsolute(
    data: List<Double?>,
    cw: Float,
    color: Color,
    height: Float,
    minVal: Double,
    range: Double,
) {
    val path = Path()
    var started = false
    fun valToY(v: Double): Float = (height * (1 - (v - minVal) / range)).toFloat()
    data.forEachIndexed { i, v ->
        if (v != null) {
            val x = i * cw + cw / 2f
            val y = valToY(v)
            if (!started) { path.moveTo(x, y); started = true }
            else path.lineTo(x, y)
        }
    }
    if (started) drawPath(path, color, style = Stroke(width = 1.2f))
}

/**
 * Picks the number of decimals by magnitude, so large prices stay short and small ones keep
 * precision: 12345.678 gives 12345.7, 2.5 gives 2.5000 and 0.005 gives 0.005000. Negative values
 * fall to the last branch. String.format uses the default locale, so the decimal separator can be
 * a comma.
 */
private fun fmt(v: Double): String {
    return when {
        v >= 10000 -> "%.1f".format(v)
        v >= 100 -> "%.2f".format(v)
        v >= 1 -> "%.4f".format(v)
        v >= 0.01 -> "%.5f".format(v)
        else -> "%.6f".format(v)
    }
}

/**
 * Scales volume to millions or thousands with one decimal: 2,500,000 gives 2.5M, 1,234 gives 1.2K
 * and 999 gives 999.0.
 */
private fun fmtVol(v: Double): String {
    return when {
        v >= 1_000_000 -> "%.1fM".format(v / 1_000_000)
        v >= 1_000 -> "%.1fK".format(v / 1_000)
        else -> "%.1f".format(v)
    }
}
