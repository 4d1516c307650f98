/*
 * Draws a candlestick chart on a Compose Canvas. The price range of the data sets one vertical
 * scale, and each candle gets an equal-width slot whose centre is shared by its EMA point, candle
 * and volume bar. The layers are drawn in this order: grid, EMA line, candles, axis labels,
 * last-price ribbon, then volume bars. An infinite transition fades the final candle's body
 * between half and full alpha. When no data is passed, a seeded series of 80 candles is built once
 * and remembered.
 */
package org.callavia.phoneos.dex.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Canvas K-line: candlesticks + EMA(10) + optional volume subplot +
 * right-edge price axis with a highlighted last-price ribbon. A pulsing
 * alpha is applied to the final candle.
 */
@Composable
fun KLineChart(
    width: Dp,
    height: Dp,
    data: List<Candle> = remember { defaultCandles(80) },
    dark: Boolean = true,
    showVol: Boolean = true,
) {
    // tickA runs linearly from 0.5 to 1 over 500 ms and then reverses. The Canvas reads it, so it
    // redraws on every animation frame.
    val tick = rememberInfiniteTransition(label = "pdTick")
    val tickA by tick.animateFloat(
        initialValue = 0.5f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "tickAlpha",
    )

    val gridC = (if (dark) Color.White else Color.Black).copy(alpha = 0.06f)
    val axisC = if (dark) Color.White.copy(alpha = 0.55f) else Color.Black.copy(alpha = 0.5f)
    val emaC = ProbeDexTokens.orange
    val volUp = ProbeDexTokens.profit.copy(alpha = 0.55f)
    val volDn = ProbeDexTokens.loss.copy(alpha = 0.55f)

    Canvas(modifier = Modifier.size(width, height)) {
        val padL = 4.dp.toPx()
        val padR = 56.dp.toPx()
        val padT = 12.dp.toPx()
        // The extra 50dp of bottom padding makes room for the volume band placed further down.
        val padB = (if (showVol) 50 else 18).dp.toPx()
        val W = size.width - padL - padR
        val H = size.height - padT - padB
        // data must not be empty, because minOf, maxOf, first and last throw
        // NoSuchElementException on an empty list.
        val pmin = data.minOf { it.l }
        val pmax = data.maxOf { it.h }
        // A perfectly flat series would make the range zero. Falling back to 1.0 avoids dividing
        // by zero and puts every price on the bottom gridline.
        val prng = (pmax - pmin).takeIf { it > 0 } ?: 1.0
        val cw = W / data.size
        // Maps a price to y with pmax at padT and pmin at padT + H. For example, with pmin 100 and
        // prng 50, a price of 125 lands at padT + 0.5·H.
        fun py(p: Double) = padT + ((1 - (p - pmin) / prng) * H).toFloat()

        // grid
        for (g in 0 until 5) {
            // Five lines mark quarters of the plot height, from g=0 at the top to g=4 at the
            // bottom edge.
            val y = padT + H / 4 * g
            drawLine(gridC, Offset(padL, y), Offset(padL + W, y), 1f)
        }

        // EMA(10), rendered per candle midpoint
        val k = 2.0 / (10 + 1)
        // The EMA is seeded with the first close and uses k = 2/11 ≈ 0.18. For example, ema 100
        // and close 111 give 102.
        var ema = data.first().c
        val emaPath = Path()
        data.forEachIndexed { i, c ->
            ema = c.c * k + ema * (1 - k)
            val x = padL + cw * i + cw / 2
            val y = py(ema)
            if (i == 0) emaPath.moveTo(x, y) else emaPath.lineTo(x, y)
        }
        drawPath(emaPath, emaC, style = Stroke(width = 1.4.dp.toPx()))

        // candles
        data.forEachIndexed { i, c ->
            val up = c.c >= c.o
            val col = if (up) ProbeDexTokens.profit else ProbeDexTokens.loss
            val x = padL + cw * i + cw / 2
            drawLine(col, Offset(x, py(c.h)), Offset(x, py(c.l)), 1f)
            // The body fills 70% of the slot but is never narrower than 2dp, so dense series stay
            // visible.
            val bw = max(2.dp.toPx(), cw * 0.7f)
            val bt = min(py(c.o), py(c.c))
            // A height of at least 1px keeps candles whose open equals their close visible as a
            // thin bar.
            val bh = max(1f, kotlin.math.abs(py(c.o) - py(c.c)))
            // Only the final candle's body takes the pulsing alpha; its wick stays opaque.
            val a = if (i == data.lastIndex) tickA else 1f
            drawRect(col.copy(alpha = a), Offset(x - bw / 2, bt),
                androidx.compose.ui.geometry.Size(bw, bh))
        }

        // right-edge price axis
        val canvas = drawContext.canvas
        // Text goes through the platform canvas, so an android.graphics.Paint is built on each
        // draw pass.
        val axisPaint = android.graphics.Paint().apply {
            color = axisC.toArgb()
            textSize = 10.sp.toPx()
            typeface = android.graphics.Typeface.MONOSPACE
            isAntiAlias = true
        }
        for (g in 0 until 5) {
            val y = padT + H / 4 * g
            // Labels line up with the gridlines: g=0 shows pmax at the top and g=4 shows pmin at
            // the bottom.
            val pv = pmax - prng / 4 * g
            canvas.nativeCanvas.drawText(
                "%.1f".format(pv), padL + W + 6.dp.toPx(), y + 3.dp.toPx(), axisPaint,
            )
        }
        // last-price highlight ribbon
        val last = data.last()
        // The 14dp ribbon is centred on the last close and coloured by that candle's direction.
        val ly = py(last.c)
        val ribbon = if (last.c >= last.o) ProbeDexTokens.profit else ProbeDexTokens.loss
        drawRect(ribbon, Offset(padL + W + 2.dp.toPx(), ly - 7.dp.toPx()),
            androidx.compose.ui.geometry.Size(50.dp.toPx(), 14.dp.toPx()))
        val ribbonPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.WHITE
            textSize = 10.sp.toPx()
            typeface = android.graphics.Typeface.MONOSPACE
            isFakeBoldText = true
            isAntiAlias = true
        }
        canvas.nativeCanvas.drawText(
            "%.1f".format(last.c), padL + W + 6.dp.toPx(), ly + 3.dp.toPx(), ribbonPaint,
        )

        // volume subplot
        if (showVol) {
            // Bars are scaled so the largest volume fills the full 28dp band.
            val vmax = data.maxOf { it.v }
            val vH = 28.dp.toPx()
            // Bars grow upward from vBase + vH, so vBase is the top of the volume band.
            val vBase = size.height - padB / 2 - 8.dp.toPx()
            data.forEachIndexed { i, c ->
                val up = c.c >= c.o
                val col = if (up) volUp else volDn
                val x = padL + cw * i + cw / 2
                val bw = max(2.dp.toPx(), cw * 0.7f)
                val hh = (c.v / vmax * vH).toFloat()
                drawRect(col, Offset(x - bw / 2, vBase + vH - hh),
                    androidx.compose.ui.geometry.Size(bw, hh))
            }
        }
    }
}

/** Deterministic fallback candle series (seeded RNG). */
private fun defaultCandles(n: Int): List<Candle> {
    // The fixed seed makes the fallback series identical on every call.
    val rnd = Random(3151)
    var base = 65000.0
    return List(n) {
        val o = base
        // This is a random walk: each open is the previous close, and the close adds a sine drift
        // of up to ±80 plus noise of up to ±160. The wicks then extend 20–80 beyond the body.
        val c = o + sin(it * 0.18) * 80 + rnd.nextDouble(-160.0, 160.0)
        val h = max(o, c) + rnd.nextDouble(20.0, 80.0)
        val l = min(o, c) - rnd.nextDouble(20.0, 80.0)
        val v = rnd.nextDouble(0.5, 4.5)
        base = c
        Candle(o, h, l, c, v)
    }
}
