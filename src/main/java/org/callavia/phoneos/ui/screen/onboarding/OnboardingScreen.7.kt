package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** Blockchain token at a given position. */
@Composable
private fun ChainToken(label: String, color: Color, size: Dp, offsetX: Dp, offsetY: Dp) {
    Box(
        modifier = Modifier
            .offset(x = offsetX, y = offsetY)
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .border(2.dp, Color.White, RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(color, color.copy(alpha = 0.8f)))),
        contentAlignment = Alignment.Center,
    ) {
        // Labels longer than two characters drop to 9sp, so "ETH" gets 9sp and "BT" gets 11sp.
        Text(label, color = Color.White, fontSize = if (label.length > 2) 9.sp else 11.sp, fontWeight = FontWeight.ExtraBold)
    }
}

private fun DrawScope.drawDashedOrbit(radius: Float, alpha: Float, color: Color) {
    // The caller's alpha is scaled by 0.34, so alpha = 1 draws at 0.34 opacity. Dash lengths are
    // raw pixels, not dp.
    drawCircle(
        color = color.copy(alpha = alpha * 0.34f), radius = radius, center = center,
        style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))),
    )
}

/** Shield drawn in an 88×100 coordinate space, scaled to the canvas size. */
private fun DrawScope.drawShield() {
    // Width and height scale separately, so the shield stretches when the canvas is not 88:100. A
    // 176×200 canvas gives sx = sy = 2.
    val sx = size.width / 88f
    val sy = size.height / 100f
    fun px(x: Float) = x * sx
    fun py(y: Float) = y * sy
    val body = Path().apply {
        moveTo(px(44f), py(4f)); lineTo(px(80f), py(18f)); lineTo(px(80f), py(50f))
        // The two curves mirror each other about x = 44 and meet at the tip (44, 96). Changing one
        // side without the other makes the shield lopsided.
        cubicTo(px(80f), py(74f), px(62f), py(90f), px(44f), py(96f))
        cubicTo(px(26f), py(90f), px(8f), py(74f), px(8f), py(50f))
        lineTo(px(8f), py(18f)); close()
    }
    // The fill goes down before the outline so the white stroke sits on top of the gradient edge.
    drawPath(body, brush = Brush.verticalGradient(listOf(OnbPalette.orangeLight, Color(0xFFEC7A33))))
    drawPath(body, color = Color.White.copy(alpha = 0.5f), style = Stroke(width = 1.5.dp.toPx()))
    val check = Path().apply {
        moveTo(px(31f), py(50f)); lineTo(px(40f), py(59f)); lineTo(px(57f), py(40f))
    }
    drawPath(check, color = Color.White, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round))
}

// ── Illustrations ────────────────────────────────────────────────────────────

/** Waveform morphing into candlesticks, with floating chips. */
@Composable
private fun TradingIllus() {
    Box(Modifier.size(290.dp, 230.dp), contentAlignment = Alignment.TopStart) {
        val orange = CallaViaTheme.ex.orange
        val green = CallaViaTheme.ex.green
        val red = CallaViaTheme.ex.red
        Canvas(Modifier.fillMaxSize()) {
            drawWaveToCandles(orange, green, red)
        }
        // The chips are declared after the Canvas so they draw above the chart.
        FloatChip("ProAI", Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 6.dp))
        FloatChip(stringResource(R.string.onb_chip_tools), Modifier.align(Alignment.TopEnd).padding(top = 30.dp, end = 6.dp))
        FloatChip(stringResource(R.string.onb_chip_voice), Modifier.align(Alignment.BottomStart).padding(start = 30.dp, bottom = 8.dp))
    }
}
