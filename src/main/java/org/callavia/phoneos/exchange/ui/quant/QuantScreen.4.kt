package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantEligibilityBean
import org.callavia.phoneos.exchange.quant.model.QuantOverviewBean
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

private val SECTION_GRAY = Color(0xFF888F98)

@Composable
private fun StatRow(state: QuantViewModel.QuantUiState) {
    val ov: QuantOverviewBean? = state.overview
    val elig: QuantEligibilityBean? = state.eligibility
    // Eligibility's active count wins over the overview's; if neither is present the card shows 0
    // active.
    val activeN: Int = elig?.activeStrategies ?: ov?.activeCount ?: 0
    // A non-positive limit from the eligibility data falls back to 3
    val maxN: Int = elig?.maxStrategies?.takeIf { it > 0 } ?: 3

    // Each of the four cards takes weight 1f, so they split the row width equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // A missing annualized yield shows "--", while a missing win rate below is formatted as
        // 0.0, so the two cards treat absent data differently.
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_annualized),
            value = ov?.annualizedYield?.let(::fmtPct) ?: "--"
        )
        // The format gets the active count first and the limit second, e.g. 2 active with no
        // usable limit passes 2 and 3.
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_active_count),
            value = stringResource(R.string.quant_v2_active_max_format, activeN, maxN)
        )
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_win_rate),
            value = fmtPct(ov?.winRate ?: 0.0)
        )
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_trades),
            value = (ov?.totalTrades ?: 0).toString()
        )
    }
}

@Composable
private fun StatMiniCard(modifier: Modifier, label: String, value: String) {
    val shape = RoundedCornerShape(ExchangeStyle.cardRadius)
    // Clipping comes before the background so the fill follows the rounded corners; the border
    // reuses the same shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(CallaViaTheme.ex.card)
            .border(ExchangeStyle.cardBorderWidth, CallaViaTheme.ex.cardBorder, shape)
            .padding(horizontal = ExchangeStyle.Spacing.xs, vertical = ExchangeStyle.Spacing.xs),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A single line keeps long values from growing a narrow quarter-width card.
            Text(
                text = value,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                text = label,
                color = SECTION_GRAY,
                fontSize = ExchangeStyle.Type.micro
            )
        }
    }
}
