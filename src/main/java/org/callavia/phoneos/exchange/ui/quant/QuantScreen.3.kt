package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Background gradient of the overview hero card.
private val HERO_GRADIENT = listOf(
    Color(0xFF2B2F5C),
    Color(0xFF1E2142),
    Color(0xFF15172B),
)

// Overview card: position value, today's PnL, total value, total PnL and the PnL curve.
@Composable
private fun HeroCard(state: QuantViewModel.QuantUiState) {
    // The overview can be null, so every field below falls back to 0.0 and the card shows zeros
    // rather than staying empty.
    val ov = state.overview
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(HERO_GRADIENT)),
    ) {
        Column(modifier = Modifier.padding(ExchangeStyle.Spacing.xl)) {
            // SpaceBetween keeps the label at the left edge and today's PnL at the right edge,
            // with both aligned to the top.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.quant_v2_position_value),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = ExchangeStyle.Type.caption,
                )
                // A zero PnL counts as a gain and is drawn green, because the color test uses >=
                // 0.0.
                Text(
                    "${stringResource(R.string.quant_v2_today_pnl)} ${fmtSigned(ov?.todayPnl ?: 0.0)}",
                    color = if ((ov?.todayPnl ?: 0.0) >= 0.0) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            // The sHKD unit is a fixed literal appended to the formatted amount and does not come
            // from string resources.
            Text(
                "${fmtMoney(ov?.totalValue ?: 0.0)} sHKD",
                color = Color.White,
                fontSize = ExchangeStyle.Type.displayLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            // The total PnL and its rate share one line, with the rate in parentheses.
            Text(
                "${stringResource(R.string.quant_v2_total_pnl)} ${fmtSigned(ov?.totalPnl ?: 0.0)} (${fmtSignedPct(ov?.totalPnlRate ?: 0.0)})",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = ExchangeStyle.Type.bodySmall,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            // A curve needs at least two points; otherwise show a placeholder.
            if (state.curve.size >= 2) {
                // The curve is 96dp tall while the placeholder is 72dp, so the card grows once a
                // second point arrives.
                PnlSparkline(state.curve, Modifier.fillMaxWidth().height(96.dp))
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth().height(72.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.quant_v2_curve_placeholder),
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = ExchangeStyle.Type.caption,
                    )
                }
            }
        }
    }
}
