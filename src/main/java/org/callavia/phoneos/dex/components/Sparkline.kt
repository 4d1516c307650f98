/*
 * Draws a min-max scaled line chart in a Canvas, tinted by direction, with a faint fill beneath.
 * Missing data is replaced by a seeded noisy sine series, remembered per data and seed so it stays
 * stable across recompositions.
 */
package org.callavia.phoneos.dex.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.random.Random
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/** Inline polyline sparkline (60×24dp by default). */
@Composable
fun Sparkline(
    data: List<Float>? = null,
    width: Dp = 60.dp,
    height: Dp = 24.dp,
    up: Boolean = true,
    seed: Int = 0,
    modifier: Modifier = Modifier,
) {
    val pts = remember(data, seed) {
        data ?: run {
            // Seeds below 1 become 1, so seeds 0 and 1 produce identical series.
            val r = Random(seed.coerceAtLeast(1) * 1337L)
            (0 until 24).map { i -> sin(i * 0.5).toFloat() + r.nextFloat() * 0.6f }
        }
    }
    val color = if (up) ProbeDexTokens.profit else ProbeDexTokens.loss
    Canvas(modifier.size(width, height)) {
        val w = size.width; val h = size.height
        // A flat series has zero range, so 1 is used instead and every point lands on the bottom
        // edge.
        val mn = pts.min(); val mx = pts.max(); val rng = (mx - mn).takeIf { it > 0 } ?: 1f
        val path = Path()
        pts.forEachIndexed { i, v ->
            val x = i.toFloat() / (pts.size - 1) * w
            // Canvas y grows downward, so the maximum maps to 0 and the minimum to h.
            val y = (1f - (v - mn) / rng) * h
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color = color, style = Stroke(width = 1.4.dp.toPx()))
        // soft fill under the line (polygon)
        val fill = Path().apply { addPath(path); lineTo(w, h); lineTo(0f, h); close() }
        // The line's path is closed along the bottom edge, so this tint fills the area under the
        // curve.
        drawPath(fill, color.copy(alpha = 0.10f))
    }
}
