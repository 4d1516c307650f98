package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// ══════════════════════════════════════════════════════
//  持仓卡：bet text | countdown | result
// ══════════════════════════════════════════════════════

@Composable
private fun ColumnScope.BetCardContent(
    bet: PredictionBet,
    isActive: Boolean,
    remainingMs: Long,
    displayMin: Int,
    displaySec: Int,
    isUrgent: Boolean
) {
    Row(
        Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (bet.isUp()) CallaViaTheme.ex.green.copy(alpha = 0.15f) else CallaViaTheme.ex.red.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description because the text beside it gives the
                // direction.
                Icon(if (bet.isUp()) Icons.Filled.TrendingUp else Icons.Filled.TrendingDown, null, Modifier.size(20.dp), tint = if (bet.isUp()) CallaViaTheme.ex.green else CallaViaTheme.ex.red)
            }
            Column {
                Text(
                    "${if (bet.isUp()) stringResource(R.string.pred_up) else stringResource(R.string.pred_down)} \u00b7 ${bet.symbol}",
                    color = if (bet.isUp()) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    stringResource(R.string.pred_bet_amount, "%.0f".format(bet.amount)),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Three states: countdown while active with time left, a settling label once active
            // time reaches exactly zero, otherwise the final status. An active bet with negative
            // remainingMs falls through to the status branch.
            if (isActive && remainingMs > 0) {
                // Zero-padded, so 5 min 7 s shows "05:07". Minutes above 99 widen the text.
                Text(
                    "%02d:%02d".format(displayMin, displaySec),
                    color = if (isUrgent) CallaViaTheme.ex.red else CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(stringResource(R.string.pred_countdown), color = CallaViaTheme.ex.textSecondary, fontSize = 9.sp)
            } else if (isActive && remainingMs == 0L) {
                Text(stringResource(R.string.pred_settling_short), color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.SemiBold)
            } else {
                // Unrecognised statuses are shown as the raw status string, in the secondary
                // colour.
                val statusText = when (bet.status) {
                    "won" -> stringResource(R.string.pred_won); "lost" -> stringResource(R.string.pred_lost); "refunded" -> stringResource(R.string.pred_refunded); else -> bet.status
                }
                val statusColor = when (bet.status) {
                    "won" -> CallaViaTheme.ex.green; "lost" -> CallaViaTheme.ex.red; "refunded" -> CallaViaTheme.ex.textSecondary; else -> CallaViaTheme.ex.textSecondary
                }
                Text(statusText, color = statusColor, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.Bold)
                // Only shown when a settle price exists. fmtPrice shows "---" for zero or negative
                // prices.
                bet.settlePrice?.let { Text(stringResource(R.string.pred_settle_price_label, fmtPrice(it.toDouble())), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro) }
                // Payout is hidden when zero or negative, so lost bets show no amount. It is
                // rounded to whole units, e.g. 1234.6 shows "+1235 SHKD".
                if (bet.payout > 0) Text("+${"%.0f".format(bet.payout)} SHKD", color = CallaViaTheme.ex.green, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// More decimals for smaller prices; non-positive prices show a placeholder
private fun fmtPrice(v: Double): String = when {
    // 123.456 gives "123.46", 1.5 gives "1.5000", 0.00012 gives "0.000120". NaN fails every
    // comparison and shows "---". String.format uses the default locale, so the decimal separator
    // may be a comma.
    v >= 100.0 -> "%.2f".format(v)
    v >= 1.0 -> "%.4f".format(v)
    v > 0.0 -> "%.6f".format(v)
    else -> "---"
}
