package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Lays out one 1x2 position: its label, stake, average price, result or current price, and profit or loss.

@Composable
private fun Position1x2RowContent(p: WorldCup1x2Position, settled: Boolean, pnlVal: Double, pnlColor: Color) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Surface(shape = RoundedCornerShape(4.dp), color = CallaViaTheme.ex.orange.copy(alpha = 0.15f), modifier = Modifier) { Text(text = p.label, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.micro, fontWeight = FontWeight.Medium) } }
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each of the four columns has weight 1f, so they split the row width equally.
            // String.format uses the default locale, so the decimal separator follows the device's
            // locale.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(R.string.wc_pos_stake), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = String.format("%.2f", p.stake), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium) }
            // The fractional price is shown in cents. toInt() truncates rather than rounds, so
            // 0.456 shows as 45¢.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(R.string.wc_pos_buy_price), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = "${(p.avgImpliedPrice * 100).toInt()}¢", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium) }
            // Once settled, this column shows currentValue as an amount with two decimals instead
            // of a cent price, and the label switches to match.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(if (settled) R.string.wc_pos_result else R.string.wc_pos_current), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = if (settled) String.format("%.2f", p.currentValue) else "${(p.currentPrice * 100).toInt()}¢", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium) }
            // The plus sign is added only when pnlVal is non-negative, so zero shows "+0.00".
            // Negative values get their minus from the format itself, and a tiny loss such as
            // -0.001 shows "-0.00".
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(if (settled) R.string.wc_pos_pnl else R.string.wc_pos_unrealized), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = String.format("${if (pnlVal >= 0.0) "+" else ""}%.2f", pnlVal), color = pnlColor, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Bold) }
        }
    }
}
