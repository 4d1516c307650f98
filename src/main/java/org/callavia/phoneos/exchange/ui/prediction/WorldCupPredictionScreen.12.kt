/*
 * Draws a single result card for a finished match: team A with its flag on the left, the bold
 * score in the middle, and team B with its flag on the right. The winner flags are worked out once
 * at the top and then reused to pick each team name's colour and weight.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Result card for a finished match; the winning side is highlighted.
@Composable
private fun ResultRow(match: WorldCupMatch) {
    // Both flags stay false when isDraw is set, and also when the scores are equal, so neither
    // name is highlighted; for example, scoreA 2 and scoreB 1 gives aWin true and bWin false.
    val aWin = !match.isDraw && match.scoreA > match.scoreB
    val bWin = !match.isDraw && match.scoreB > match.scoreA

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Score row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Team A's block runs flag then name, and team B's block below runs name then
                // flag, so both flags sit at the outer edges of the card.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FlagImage(match.flagA, match.teamA, 18)
                    Spacer(Modifier.width(4.dp))
                    // A winning name is drawn in the theme green at SemiBold weight; a losing or
                    // drawn name stays textPrimary at Normal weight.
                    Text(
                        match.teamA,
                        color = if (aWin) CallaViaTheme.ex.green
                                else CallaViaTheme.ex.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (aWin) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }

                // A draw prints the score without spaces, such as "1-1"; any other result prints
                // it with spaces around the dash, such as "2 - 1".
                Text(
                    text = if (match.isDraw) "${match.scoreA}-${match.scoreB}" else "${match.scoreA} - ${match.scoreB}",
                    style = MaterialTheme.typography.titleSmall,
                    color = CallaViaTheme.ex.textPrimary,
                    fontWeight = FontWeight.Bold,
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        match.teamB,
                        color = if (bWin) CallaViaTheme.ex.green
                                else CallaViaTheme.ex.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (bWin) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Spacer(Modifier.width(4.dp))
                    FlagImage(match.flagB, match.teamB, 18)
                }
            }
        }
    }
}
