package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
private fun FloatChip(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(CallaViaTheme.ex.card)
            .border(0.5.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.SemiBold, color = CallaViaTheme.ex.textPrimary)
    }
}

/** 波形 → 憑證蠟燭: waveform bars, a dashed connector and candlesticks, scaled from a 290-wide design. */
private fun DrawScope.drawWaveToCandles(color: Color, upColor: Color, downColor: Color) {
    // One design unit maps to size.width / 290 pixels, so a 580 px wide canvas gives s = 2 and
    // every design coordinate doubles.
    val s = size.width / 290f
    val top = 18f * s
    // waveform bars
    val bars = floatArrayOf(10f, 22f, 34f, 46f, 30f, 52f, 40f, 58f, 44f, 30f, 20f)
    bars.forEachIndexed { i, h ->
        val x = 12f + i * 10f
        // Each bar is centred on design y = 100: the 58-tall bar spans 71 to 129. Width is 4 * s,
        // and the last bar (i = 10, x = 112) ends at 116, before the connector starts at 122.
        drawRoundRectBar(drawWaveToCandlesPx(s, x), drawWaveToCandlesPy(s, top, 100f - h / 2f), drawWaveToCandlesPx(s, 4f) - drawWaveToCandlesPx(s, 0f), h * s, color)
    }
    // dashed transformation arrow
    val arrowPath = Path().apply {
        moveTo(drawWaveToCandlesPx(s, 122f), drawWaveToCandlesPy(s, top, 100f))
        // The curve runs from the waveform midline (122, 100) to (150, 70), where the first candle
        // sits.
        cubicTo(drawWaveToCandlesPx(s, 134f), drawWaveToCandlesPy(s, top, 100f), drawWaveToCandlesPx(s, 138f), drawWaveToCandlesPy(s, top, 70f), drawWaveToCandlesPx(s, 150f), drawWaveToCandlesPy(s, top, 70f))
    }
    // Dash and gap lengths are multiplied by s so the pattern keeps its look at any width.
    drawPath(arrowPath, color.copy(alpha = 0.6f), style = Stroke(width = 2f * s, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * s, 3f * s))))
    // candlesticks — [x, top, height, up]
    val cs = listOf(floatArrayOf(150f, 72f, 30f, 1f), floatArrayOf(166f, 60f, 40f, 1f), floatArrayOf(182f, 78f, 26f, 0f), floatArrayOf(198f, 50f, 46f, 1f), floatArrayOf(214f, 64f, 34f, 0f), floatArrayOf(230f, 40f, 52f, 1f), floatArrayOf(246f, 52f, 40f, 1f), floatArrayOf(262f, 34f, 30f, 1f))
    cs.forEach { cColumn ->
        val x = cColumn[0]; val ct = cColumn[1]; val ch = cColumn[2]; val isUp = cColumn[3] == 1f
        val c = if (isUp) upColor else downColor
        // The wick runs through the centre of the 10-unit body and reaches 10 units past it at
        // both ends.
        drawLine(color = c, start = Offset(drawWaveToCandlesPx(s, x + 5f), drawWaveToCandlesPy(s, top, ct - 10f)), end = Offset(drawWaveToCandlesPx(s, x + 5f), drawWaveToCandlesPy(s, top, ct + ch + 10f)), strokeWidth = s * 1.5f)
        drawRoundRectBar(drawWaveToCandlesPx(s, x), drawWaveToCandlesPy(s, top, ct), drawWaveToCandlesPx(s, 10f) - drawWaveToCandlesPx(s, 0f), ch * s, c)
    }
}

private fun drawWaveToCandlesPx(s: Float, x: Float): Float = x * s
private fun drawWaveToCandlesPy(s: Float, top: Float, y: Float): Float = top + y * s

private fun DrawScope.drawRoundRectBar(left: Float, top: Float, width: Float, height: Float, color: Color) {
    // The corner radius is 2 dp and does not scale with s, so narrow bars keep the same rounding
    // in pixels.
    drawRoundRect(color, topLeft = Offset(left, top), size = Size(width, height), cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()))
}
