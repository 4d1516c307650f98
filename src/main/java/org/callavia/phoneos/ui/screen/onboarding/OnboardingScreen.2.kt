package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
private fun PulseEmblem(modifier: Modifier = Modifier, size: Dp) {
    val transition = rememberInfiniteTransition(label = "pulse")
    // The delays start the three rings at different times, so up to three are on screen at once.
    val p0 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(3000, 0, LinearEasing),    RepeatMode.Restart), label = "p0")
    val p1 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(3000, 1000, LinearEasing), RepeatMode.Restart), label = "p1")
    val p2 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(3000, 2000, LinearEasing), RepeatMode.Restart), label = "p2")
    val orange = CallaViaTheme.ex.orange
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            listOf(p0, p1, p2).forEach { p ->
                drawRipple(p, orange)
            }
        }
        // Declared after the Canvas, so the emblem is drawn over the rings; 50 percent corners
        // make it a circle.
        Box(modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .background(Brush.radialGradient(listOf(Color(0xFFFFC79C), CallaViaTheme.ex.orange, OnbPalette.orangeDeep))))
    }
}

// Draws one expanding ring for animation progress p; it grows and fades out as p goes to 1.
private fun DrawScope.drawRipple(p: Float, color: Color) {
    val base = size.minDimension * 0.20f
    // Radius grows from 0.7 to 4.6 times base; on a 100px canvas, base is 20px and radius goes
    // from 14px to 92px.
    val scale = 3.9f * p + 0.7f
    val radius = base * scale
    // Opacity falls linearly from 0.5 at p = 0 to 0 at p = 1.
    val alpha = (1f - p) * 0.50f
    // At p = 1 the ring is fully transparent, so drawing is skipped.
    if (alpha <= 0f) return
    drawCircleStroke(radius, alpha, color)
}

private fun DrawScope.drawCircleStroke(radius: Float, alpha: Float, color: Color) {
    drawCircle(color = color.copy(alpha = alpha), radius = radius, center = center, style = Stroke(width = 2.dp.toPx()))
}
