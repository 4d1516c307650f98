/*
 * Draws one match as a card: a row with both teams and the stage label, a line of match figures, a
 * row of outcome pills, and an optional hint. Each pill tap passes a WorldCupOutcome to the
 * caller's onTapOutcome. The card keeps no state and does not mark which outcome was picked.
 * PlainPill draws each pill as a clipped, tinted, bordered clickable box, with fill and border
 * taken from one color at two alphas.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Card showing one match with tappable outcome pills and an optional hint line.
@Composable
internal fun MatchCard(
    match: WorldCupMatch,
    onTapOutcome: (WorldCupOutcome) -> Unit,
    emptyHint: String? = null,
) {
    // Read once, so every color below comes from the same theme object.
    val ex = CallaViaTheme.ex
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = ex.card,
        border = BorderStroke(0.5.dp, ex.cardBorder),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${match.homeFlag} ${match.homeName}", color = ex.textPrimary, fontSize = 13.5f.sp)
                Spacer(modifier = Modifier.width(8.dp))
                Text(match.stageLabel, color = ex.blue, fontSize = 10.sp)
                Spacer(modifier = Modifier.width(8.dp))
                Text("${match.awayFlag} ${match.awayName}", color = ex.textPrimary, fontSize = 13.5f.sp)
                // This weighted spacer takes all the leftover width, which keeps the names and the
                // stage label packed at the start of the row.
                Spacer(modifier = Modifier.weight(1f))
            }
            // The values are printed as they are, with no formatting, and the phase denominator is
            // fixed in the text rather than read from match.
            Text(
                "Phase ${match.matchPhase}/7 · loss ${match.bufferImpermanentLoss} · buffer ${match.bufferTotal}",
                color = ex.textTertiary, fontSize = 10.sp,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Each pill has weight 1, so the pills split the width evenly: three pills take a
            // third each after the 6dp gaps, and two take half each.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PlainPill("Home", Modifier.weight(1f), { onTapOutcome(WorldCupOutcome.HOME) }, color = ex.green)
                // The Draw pill appears only when match.outcomes has at least one entry, so an
                // empty list leaves just Home and Away.
                if (match.outcomes.isNotEmpty()) {
                    PlainPill("Draw", Modifier.weight(1f), { onTapOutcome(WorldCupOutcome.DRAW) }, color = ex.prLavender)
                }
                PlainPill("Away", Modifier.weight(1f), { onTapOutcome(WorldCupOutcome.AWAY) }, color = ex.red)
            }
            // Both null and "" skip the hint and its spacer, so no blank gap is left under the
            // pills.
            if (!emptyHint.isNullOrEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(emptyHint, color = ex.yellow, fontSize = 9.5f.sp)
            }
        }
    }
}

@Composable
private fun PlainPill(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
    color: Color = CallaViaTheme.ex.green,
) {
    val shape = RoundedCornerShape(8.dp)
    // Clipping first makes the fill, and the click ripple, follow the rounded shape. Because
    // clickable comes before padding, the padded area is tappable too.
    Box(
        modifier = modifier
            .clip(shape)
            .background(color.copy(alpha = 0.15f))
            .border(0.5.dp, color.copy(alpha = 0.7f), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text uses the color at full alpha, while the fill uses 0.15 and the border uses 0.7.
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
