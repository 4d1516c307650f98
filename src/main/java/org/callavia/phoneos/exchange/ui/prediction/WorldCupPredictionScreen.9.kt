/*
 * Draws one World Cup 1x2 betting position as a bordered card row. The left column names the side
 * held, tags it with a coloured outcome badge and shows the fixture beneath. On the right come
 * shares times average price, then the PnL. The caller's settled flag picks realized or unrealized
 * PnL, which also sets the PnL's colour and sign prefix.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
private fun Position1x2Row(p: WorldCup1x2Position, settled: Boolean) {
    // Settled positions show realized PnL, open ones the unrealized value
    val pnlVal = if (settled) (p.pnl ?: 0.0) else p.unrealizedPnl
    // Zero counts as a gain. A settled position with a null pnl becomes 0.0 here, so it shows in
    // green as "+" followed by formatUsd(0.0).
    val pnlColor = if (pnlVal >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) column takes all leftover width. That pushes the size text and the
            // fixed-width PnL to the right edge of the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A "DRAW" outcome gets its own name, label and neutral colouring; any other
                    // outcome than "HOME" is shown as the away side, with the away team's name,
                    // label and blue colouring.
                    Text(
                        when (p.outcome) { "HOME" -> p.homeTeam; "DRAW" -> "Draw"; else -> p.awayTeam },
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(4.dp))
                    // The badge text, text colour and tinted background each run their own when
                    // over the same outcome string. Keep the three in step when adding or renaming
                    // an outcome.
                    Text(
                        when (p.outcome) { "HOME" -> "HOME WIN"; "DRAW" -> "DRAW"; else -> "AWAY WIN" },
                        color = when (p.outcome) { "HOME" -> CallaViaTheme.ex.green; "DRAW" -> CallaViaTheme.ex.textSecondary; else -> CallaViaTheme.ex.blue },
                        fontSize = 7.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(1.dp))
                            .background(when (p.outcome) { "HOME" -> CallaViaTheme.ex.green.copy(alpha = 0.1f); "DRAW" -> CallaViaTheme.ex.textSecondary.copy(alpha = 0.1f); else -> CallaViaTheme.ex.blue.copy(alpha = 0.1f) })
                            .padding(horizontal = 2.dp, vertical = 0.dp)
                    )
                }
                // This line always lists home before away, whichever side the position holds.
                Text("${p.homeTeam} v ${p.awayTeam}", color = CallaViaTheme.ex.textTertiary, fontSize = 8.sp)
            }
            // Shares go through formatPrice and the average price through formatProb, so the two
            // numbers are formatted differently.
            Text("${formatPrice(p.shares)} x ${formatProb(p.avgPrice)}", color = CallaViaTheme.ex.textSecondary, fontSize = 9.sp, textAlign = TextAlign.End)
            Spacer(Modifier.width(8.dp))
            // Only values of zero or more get an explicit "+" prefix. The fixed 65dp width keeps
            // PnL figures lined up across stacked rows.
            Text("${if (pnlVal >= 0) "+" else ""}${formatUsd(pnlVal)}", color = pnlColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.width(65.dp))
        }
    }
}
