package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Content of a single match card: the stage badge, kickoff time, score or status,
// the two teams, and the outcome chips.
@Composable
private fun MatchCardContent(
    match: WorldCupMatch,
    emptyHint: String?,
    onTapOutcome: (WorldCupOutcome) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏: 阶段 pill + 开球时间 + 比分/结算/直播
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = CallaViaTheme.ex.orange.copy(alpha = 0.12f),
            ) {
                Text(
                    "${stageLabel(match.stage)}",
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                text = formatKickoff(match.kickoffAt),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.micro,
            )
            // Takes up the leftover width so the live or final text sits at the right edge.
            Spacer(Modifier.weight(1f))
            // Any other status shows nothing here, and only the badge and kickoff time remain.
            when (match.status) {
                "live" -> Text(
                    "LIVE ${match.scoreA}-${match.scoreB}",
                    color = CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.Bold,
                )
                "final" -> Text(
                    stringResource(R.string.wc_match_final_format, match.scoreA, match.scoreB),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.micro,
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // 对阵行: [flag A] [name A]  VS  [name B] [flag B] (两边等宽, VS 居中)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both team halves take weight 1f, so VS stays centred whatever the name lengths; long
            // names are held to one line.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = match.teamA.flag, fontSize = 16.sp)
                Spacer(Modifier.width(5.dp))
                Text(
                    match.teamA.name,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            Text(
                "VS",
                modifier = Modifier.padding(horizontal = 8.dp),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
                fontWeight = FontWeight.Bold,
            )
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                Text(
                    match.teamB.name,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Spacer(Modifier.width(5.dp))
                Text(text = match.teamB.flag, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(8.dp))

        // 结果按钮行 — outcomes 为空 + 允许占位时显示占位文案卡片, 否则显示结果按钮
        val hasAdvance = match.outcomes.any { it.outcomeCode == "ADV_A" || it.outcomeCode == "ADV_B" }
        // When any advance outcome is present, only ADV_A and ADV_B are shown, and A_WIN, DRAW and
        // B_WIN are dropped even if the match also has them.
        val requestedCodes = if (hasAdvance) listOf("ADV_A", "ADV_B") else listOf("A_WIN", "DRAW", "B_WIN")
        // Chip order follows requestedCodes, not match.outcomes. For example, outcomes [B_WIN,
        // DRAW, A_WIN] render as A_WIN, DRAW, B_WIN. Only the first outcome per code is kept,
        // codes outside the list never appear, and a missing code just leaves fewer chips.
        val shownOutcomes = requestedCodes.mapNotNull { code -> match.outcomes.firstOrNull { it.outcomeCode == code } }

        // With no chips and a null emptyHint, this falls through to an empty chip row, so the card
        // ends after the spacer above.
        if (shownOutcomes.isEmpty() && emptyHint != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(6.dp),
                color = CallaViaTheme.ex.chipBg,
            ) {
                Text(
                    text = emptyHint,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    textAlign = TextAlign.Center,
                )
            }
            // Leaves the Column early so the chip row is not laid out under the hint.
            return@Column
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            shownOutcomes.forEach { outcome ->
                OutcomeChip(
                    outcome = outcome,
                    onClick = { onTapOutcome(outcome) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
