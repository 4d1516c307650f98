package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantCurvePoint
import org.callavia.phoneos.ui.theme.CallaViaTheme

private val SECTION_GRAY = Color(0xFF888F98)

// Line chart of the curve values, green when the last value is not below the first, red otherwise.
@Composable
private fun PnlSparkline(points: List<QuantCurvePoint>, modifier: Modifier) {
    val first = points.firstOrNull()?.value ?: 0.0
    val last = points.lastOrNull()?.value ?: 0.0
    val lineColor = if (last >= first) CallaViaTheme.ex.green else CallaViaTheme.ex.red
    Canvas(modifier) {
        // With fewer than two points no segment exists, and one point would make the x step divide
        // by zero.
        if (points.size < 2) return@Canvas
        val ys = points.map { it.value }
        val min = ys.minOrNull() ?: 0.0
        val max = ys.maxOrNull() ?: 0.0
        // When every value is equal the span would be zero, so 1.0 is used instead to avoid
        // dividing by zero; a flat series then draws along the bottom edge.
        val range = (max - min).let { if (it > 0) it else 1.0 }
        val stepX = size.width / (points.size - 1)
        var prev: Offset? = null
        for ((i, p) in points.withIndex()) {
            val x = stepX * i
            // Canvas y grows downward, so the minimum lands at the bottom and the maximum at the
            // top; with min 10 and max 20, a value of 15 sits at half height.
            val y = size.height - ((p.value - min) / range).toFloat() * size.height
            val cur = Offset(x, y)
            prev?.let { drawLine(lineColor, it, cur, strokeWidth = 3f) }
            prev = cur
        }
    }
}

/**
 * Unknown levels fall back to gray.
 */
@Composable
private fun riskColor(level: String): Color = when (level) {
    "very_low" -> CallaViaTheme.ex.green
    "low" -> CallaViaTheme.ex.green
    "medium" -> CallaViaTheme.ex.orange
    "medium_high" -> CallaViaTheme.ex.orange
    "high" -> CallaViaTheme.ex.red
    else -> SECTION_GRAY
}

@Composable
private fun riskLabel(level: String): String = when (level) {
    "very_low" -> stringResource(R.string.quant_v2_risk_very_low)
    "low" -> stringResource(R.string.quant_v2_risk_low)
    "medium" -> stringResource(R.string.quant_v2_risk_medium)
    "medium_high" -> stringResource(R.string.quant_v2_risk_medium_high)
    "high" -> stringResource(R.string.quant_v2_risk_high)
    else -> level
}

private fun fmtMoney(v: Double) = "%,.2f".format(v)
/**
 * Only zero and positive values get a "+", because format already prints the minus sign for
 * negatives.
 */
private fun fmtSigned(v: Double) = (if (v >= 0) "+" else "") + "%,.2f".format(v)
private fun fmtPct(v: Double) = "%.2f%%".format(v)
private fun fmtSignedPct(v: Double) = (if (v >= 0) "+" else "") + "%.3f%%".format(v)
@Composable
private fun pnlColor(v: Double): Color =
    if (v >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red
