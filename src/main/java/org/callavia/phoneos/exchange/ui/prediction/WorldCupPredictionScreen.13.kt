package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Finished match row: stage badge and kickoff time on top, then both teams around the final score,
 * with the winning side highlighted.
 */
@Composable
fun ResultRow(m: WorldCupMatch, aWin: Boolean, bWin: Boolean) {
    Column(modifier = Modifier.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(4.dp), color = CallaViaTheme.ex.bg) {
                Text(
                    stageLabel(m.stage),
                    color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(formatKickoff(m.kickoffAt), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
            // Takes all space left in the row, so the draw label sits at the right edge. With no
            // draw the row simply ends after the kickoff time.
            Spacer(Modifier.weight(1f))
            // Whether the match was a draw comes from the match itself, not from aWin/bWin. When
            // both flags are false, neither name is highlighted.
            if (m.isDraw()) Text(
                stringResource(R.string.wc_result_draw),
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro, fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both team sides take equal weight, so the score stays centred whatever the name
            // lengths.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(m.teamA.flag, fontSize = 16.sp)
                Spacer(Modifier.width(5.dp))
                Text(
                    m.teamA.name, color = if (aWin) CallaViaTheme.ex.orange else CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall, fontWeight = if (aWin) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
            // Rendered as "scoreA : scoreB", for example 2 : 1, always team A first.
            Text(
                "${m.scoreA} : ${m.scoreB}",
                modifier = Modifier.padding(horizontal = 10.dp),
                color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold,
            )
            // Mirrors team A's layout: aligned to the end, with the name before the flag.
            Row(
                Modifier.weight(1f), horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    m.teamB.name, color = if (bWin) CallaViaTheme.ex.orange else CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall, fontWeight = if (bWin) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
                Spacer(Modifier.width(5.dp))
                Text(m.teamB.flag, fontSize = 16.sp)
            }
        }
    }
}
