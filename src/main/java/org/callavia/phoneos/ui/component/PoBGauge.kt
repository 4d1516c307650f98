/*
 * Draws two animated Compose score gauges: a large 270-degree arc with glow, ticks, an end dot and
 * centred text, and a small full-circle ring. Both divide score by maxScore, clamp the fraction to
 * 0..1 and animate toward it, while the colour band is picked from the raw score, so with maxScore
 * 200 a score of 90 still gets primary although the arc is under half full. Inside each Canvas,
 * later draws paint over earlier ones: track first, then the progress layers.
 */
package org.callavia.phoneos.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.gaugeTrack
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.secondary
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.warning
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun PoBGauge(
    score: Double,
    maxScore: Double = 100.0,
    size: Dp = 180.dp,
    strokeWidth: Dp = 12.dp,
    label: String = "PoB Score",
    tier: String = "",
    modifier: Modifier = Modifier
) {
    // Scores outside 0..maxScore are clamped; for example, 150 of 100 gives 1.0 and -5 gives 0.0.
    val normalizedScore = (score / maxScore).toFloat().coerceIn(0f, 1f)
    // When the target changes, the tween runs for 1200 ms from the current value, and the Canvas
    // redraws with each new fraction.
    val animatedProgress by animateFloatAsState(
        targetValue = normalizedScore,
        animationSpec = tween(durationMillis = 1200),
        label = "gauge_progress"
    )
    // The first matching branch wins, so 80 gives secondary, 25 gives the fixed orange and 24.9
    // gives error.
    val gaugeColor = when {
        score >= 90 -> primary
        score >= 75 -> secondary
        score >= 50 -> warning
        score >= 25 -> Color(0xFFFF8800)
        else -> error
    }
    // This faint copy of the band colour is only used by the wider glow arc underneath the
    // progress arc.
    val glowColor = gaugeColor.copy(alpha = 0.3f)

    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Only the smaller side is used, so the arcs stay circular in a non-square box.
            val canvasSize = this.size.minDimension
            val strokePx = strokeWidth.toPx()
            // A stroke is centred on its path, so insetting by half the stroke keeps it inside the
            // canvas; 180 dp with a 12 dp stroke gives an 84 dp radius and a 168 dp arc box.
            val radius = (canvasSize - strokePx) / 2f
            // Centres the square arc box in the canvas; for a square canvas this is just half the
            // stroke on each side.
            val arcOffset = Offset(
                (this.size.width - canvasSize + strokePx) / 2f,
                (this.size.height - canvasSize + strokePx) / 2f
            )
            val arcSize = Size(canvasSize - strokePx, canvasSize - strokePx)
            // Compose measures angles clockwise from 3 o'clock, so the sweep runs from bottom-left
            // over the top to bottom-right, leaving the gap at the bottom.
            val startAngle = 135f
            val sweepTotal = 270f

            // Background track
            drawArc(
                color = gaugeTrack,
                startAngle = startAngle,
                sweepAngle = sweepTotal,
                useCenter = false,
                topLeft = arcOffset,
                size = arcSize,
                style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round)
            )

            // Progress glow
            if (animatedProgress > 0f) {
                // This is drawn before the progress arc so the solid arc sits over its 2.5x-wide
                // halo.
                drawArc(
                    color = glowColor,
                    startAngle = startAngle,
                    sweepAngle = sweepTotal * animatedProgress,
                    useCenter = false,
                    topLeft = arcOffset,
                    size = arcSize,
                    style = Stroke(width = strokeWidth.toPx() * 2.5f, cap = StrokeCap.Round)
                )
            }

            // Progress arc
            if (animatedProgress > 0f) {
                // The sweep gradient is centred on the canvas and runs around the full circle from
                // 3 o'clock, not from startAngle.
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(
                            gaugeColor.copy(alpha = 0.6f),
                            gaugeColor,
                            gaugeColor
                        )
                    ),
                    startAngle = startAngle,
                    sweepAngle = sweepTotal * animatedProgress,
                    useCenter = false,
                    topLeft = arcOffset,
                    size = arcSize,
                    style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round)
                )
            }

            // Tick marks
            val tickCount = 20
            // The range is inclusive, so there are 21 ticks 13.5 degrees apart, with major ticks
            // at 0, 25, 50, 75 and 100 percent.
            for (i in 0..tickCount) {
                val angle = startAngle + (sweepTotal / tickCount) * i
                val isMajor = i % 5 == 0
                val tickLen = if (isMajor) 8.dp.toPx() else 4.dp.toPx()
                val tickWidth = if (isMajor) 2f else 1f
                // A tick is lit once its fraction is at or below progress; at 0.5, ticks 0 through
                // 10 are lit.
                val tickColor = if (i.toFloat() / tickCount <= animatedProgress) gaugeColor.copy(alpha = 0.5f) else textMuted.copy(alpha = 0.3f)

                // Each tick is built at top centre (-90 degrees), so rotating it by angle + 90
                // about the centre lands it at angle.
                withTransform({
                    rotate(angle + 90f, pivot = Offset(this.size.width / 2f, this.size.height / 2f))
                }) {
                    // The tick starts 4 dp outside the arc's centre line, so an 8 dp major tick
                    // crosses the line and a 4 dp minor tick ends on it.
                    val start = Offset(this.size.width / 2f, arcOffset.y - 4.dp.toPx())
                    val end = Offset(this.size.width / 2f, arcOffset.y - 4.dp.toPx() + tickLen)
                    drawLine(tickColor, start, end, strokeWidth = tickWidth)
                }
            }

            // Glow dot at end
            if (animatedProgress > 0.01f) {
                val endAngle = startAngle + sweepTotal * animatedProgress
                // This uses the same clockwise, y-down angle convention as drawArc, so the dot
                // follows the end of the arc.
                val rad = Math.toRadians(endAngle.toDouble())
                val cx = this.size.width / 2f
                val cy = this.size.height / 2f
                // The radius equals half of arcSize, so the dot sits on the stroke's centre line.
                val dotX = cx + radius * cos(rad).toFloat()
                val dotY = cy + radius * sin(rad).toFloat()
                // This is the halo, 1.2x the stroke width in radius, drawn before the solid core
                // at 0.5x.
                drawCircle(
                    color = gaugeColor.copy(alpha = 0.4f),
                    radius = strokeWidth.toPx() * 1.2f,
                    center = Offset(dotX, dotY)
                )
                drawCircle(
                    color = gaugeColor,
                    radius = strokeWidth.toPx() * 0.5f,
                    center = Offset(dotX, dotY)
                )
            }
        }

        // Center text
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // This uses the default locale, so the decimal separator may differ; 87.46 shows as
            // 87.5.
            Text(
                text = "%.1f".format(score),
                style = MaterialTheme.typography.displayMedium,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 32.sp
            )
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = textSecondary,
                fontSize = ExchangeStyle.Type.caption
            )
            // With an empty tier, neither the spacer nor the tier text is laid out.
            if (tier.isNotEmpty()) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                Text(
                    text = tier,
                    style = MaterialTheme.typography.labelSmall,
                    color = gaugeColor,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
fun MiniPoBGauge(
    score: Double,
    maxScore: Double = 100.0,
    size: Dp = 48.dp,
    strokeWidth: Dp = 4.dp,
    modifier: Modifier = Modifier
) {
    // This is the same clamped fraction as the large gauge, animated over 800 ms.
    val normalizedScore = (score / maxScore).toFloat().coerceIn(0f, 1f)
    val animatedProgress by animateFloatAsState(
        targetValue = normalizedScore,
        animationSpec = tween(durationMillis = 800),
        label = "mini_gauge"
    )
    // There are only three bands here, so 75 gives primary and anything under 50 gives error.
    val gaugeColor = when {
        score >= 75 -> primary
        score >= 50 -> warning
        else -> error
    }

    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val sw = strokeWidth.toPx()
            // For 48 dp with a 4 dp stroke, the ring box is 44 dp at a 2 dp offset, which keeps
            // the stroke inside.
            val arcSize = Size(this.size.width - sw, this.size.height - sw)
            val offset = Offset(sw / 2f, sw / 2f)
            // The track starts at 12 o'clock (-90 degrees) and spans the full circle.
            drawArc(gaugeTrack, -90f, 360f, false, offset, arcSize, style = Stroke(sw, cap = StrokeCap.Round))
            if (animatedProgress > 0f) {
                drawArc(gaugeColor, -90f, 360f * animatedProgress, false, offset, arcSize, style = Stroke(sw, cap = StrokeCap.Round))
            }
        }
        // toInt truncates, so 87.9 shows as 87.
        Text(
            text = "${score.toInt()}",
            style = MaterialTheme.typography.labelSmall,
            color = textPrimary,
            fontSize = ExchangeStyle.Type.micro,
            fontWeight = FontWeight.Bold
        )
    }
}
