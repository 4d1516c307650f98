/*
 * Renders a group-stage 1X2 prediction UI in Compose. A match card's three outcome chips report a
 * tapped outcome to the caller, and a bottom sheet lets the user pick a stake and confirm a bid on
 * one outcome. Further sheets list the user's 1X2 positions and champion positions. The caller
 * owns nearly all state and passes in the balance, the busy flag and the position lists, then gets
 * choices back through the onTapOutcome, onConfirm and onDismiss callbacks. The bet sheet's chosen
 * stake is the only local state.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.RoundingMode
import kotlin.math.floor
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.SpacingTokens
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** One group match with its 1X2 outcome chips. */
@Composable
internal fun MatchCard(
    match: WorldCupMatch,
    onTapOutcome: (WorldCupOutcome) -> Unit,
    emptyHint: String = "",
) {
    // Reads the theme's exchange palette once, so every colour below comes from the current theme.
    val e = CallaViaTheme.ex
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(SpacingTokens.CardCornerRadius))
            .background(e.card)
            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md + 2.dp),
        verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
    ) {
        Text(
            text = match.date,
            color = e.textTertiary,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = FontWeight.SemiBold,
        )
        // Home and away team names fill the placeholders of one shared match string, which
        // Bet1x2Sheet also uses, so the card and the sheet show the match the same way.
        Text(
            text = stringResource(R.string.wc_bet_2way_match, match.home, match.away),
            color = e.textPrimary,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = FontWeight.Bold,
        )
        // With the default empty emptyHint the hint row is left out entirely, so it never takes up
        // spacing in the column.
        if (emptyHint.isNotEmpty()) {
            Text(
                text = emptyHint,
                color = e.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
            )
        }
        // Each chip gets weight(1f), so the three chips split the row into equal thirds whatever
        // their labels are.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.xs + 2.dp),
        ) {
            // Each chip's lambda passes its own fixed outcome to onTapOutcome. The caller finds
            // out which outcome was tapped only from that argument, not from the chip.
            OutcomeChip(
                outcome = WorldCupOutcome.HOME,
                onClick = { onTapOutcome(WorldCupOutcome.HOME) },
                modifier = Modifier.weight(1f),
            )
            OutcomeChip(
                outcome = WorldCupOutcome.DRAW,
                onClick = { onTapOutcome(WorldCupOutcome.DRAW) },
                modifier = Modifier.weight(1f),
            )
            OutcomeChip(
                outcome = WorldCupOutcome.AWAY,
                onClick = { onTapOutcome(WorldCupOutcome.AWAY) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws one compact, clickable 1X2 chip. Its label is the conventional short symbol, not a team
 * name.
 */
@Composable
private fun OutcomeChip(
    outcome: WorldCupOutcome,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val e = CallaViaTheme.ex
    // The when has no else branch, so adding a new WorldCupOutcome value will not compile until it
    // gets a label here.
    val label = when (outcome) {
        WorldCupOutcome.HOME -> "1"
        WorldCupOutcome.DRAW -> "X"
        WorldCupOutcome.AWAY -> "2"
    }
    // clickable comes before padding, so the padded area counts as part of the tap target. clip
    // comes before background and clickable, so both the fill and the touch ripple keep the
    // rounded shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .background(e.heroCard)
            .clickable(onClick = onClick)
            .padding(horizontal = ExchangeStyle.Spacing.sm, vertical = ExchangeStyle.Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = e.textPrimary,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Lets the user pick a stake for one match outcome and confirm it. onConfirm receives the chosen
 * stake. isBetting locks the sheet while a submission is running.
 */
@Composable
private fun Bet1x2Sheet(
    match: WorldCupMatch,
    outcome: WorldCupOutcome,
    isBetting: Boolean,
    available: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    val stakeOptions = WorldCupViewModel.STAKE_OPTIONS
    // The stake is local to this sheet and starts at 0.0, so the confirm button stays disabled
    // until the user picks an amount. Because of remember, it lasts only while the sheet stays in
    // composition.
    var stake by remember { mutableStateOf(0.0) }
    // For HOME and AWAY the label is the team name itself. Only DRAW uses a localized string.
    val outcomeLabel = when (outcome) {
        WorldCupOutcome.HOME -> match.home
        WorldCupOutcome.AWAY -> match.away
        WorldCupOutcome.DRAW -> stringResource(R.string.wc_outcome_draw)
    }
    // Dismissing by swipe or outside tap is ignored while isBetting is true, so the sheet cannot
    // close in the middle of a submission.
    ModalBottomSheet(
        onDismissRequest = { if (!isBetting) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ExchangeStyle.Spacing.xl)
                .padding(bottom = ExchangeStyle.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
        ) {
            Text(
                stringResource(R.string.wc_bet_detail),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.wc_bet_2way_match, match.home, match.away),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
            )
            Text(
                stringResource(R.string.wc_bet_outcome, outcomeLabel),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.bodySmall,
            )
            // Tapping the balance card fills in about half the balance, rounded down to a whole
            // multiple of MIN_BET_AB.
            Card(
                modifier = Modifier.fillMaxWidth().clickable {
                    // Example: if available / MIN_BET_AB is 9, halving gives 4.5, floor makes it
                    // 4, and the stake becomes 4 × MIN_BET_AB. A value that lands between the
                    // fixed options highlights no chip.
                    val half = floor((available / WorldCupViewModel.MIN_BET_AB) / 2.0) *
                        WorldCupViewModel.MIN_BET_AB
                    // When the balance is below two minimum units, half floors to 0. The stake is
                    // then left unchanged instead of being reset.
                    if (half > 0) stake = half
                },
                colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.chipBg)
            ) {
                Text(
                    text = stringResource(R.string.wc_balance_ab) + fmt3dp(available) +
                            stringResource(R.string.global_domain_half),
                    modifier = Modifier.padding(ExchangeStyle.Spacing.md),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    fontWeight = FontWeight.SemiBold
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // A chip counts as selected when the stake is within 1e-9 of its value. This
                // tolerance avoids exact floating-point equality between the stored stake and the
                // option.
                stakeOptions.forEach { sel ->
                    val selected = kotlin.math.abs(stake - sel) < 1e-9
                    Card(
                        modifier = Modifier.clickable { stake = sel },
                        colors = CardDefaults.cardColors(
                            containerColor = if (selected) CallaViaTheme.ex.orange
                                             else CallaViaTheme.ex.chipBg,
                        ),
                    ) {
                        Text(
                            text = fmt(sel),
                            color = if (selected) Color.White else CallaViaTheme.ex.textPrimary,
                            fontSize = ExchangeStyle.Type.caption,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                    }
                }
            }
            // Three conditions enable the button: no submission is running, a positive stake is
            // chosen, and the balance covers that stake. The tap sends only the stake, and the
            // match and outcome stay in the caller's hands.
            Button(
                onClick = { onConfirm(stake) },
                enabled = !isBetting && stake > 0.0 && available >= stake,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange)
            ) {
                // While submitting, a small spinner and a busy label replace the amount text, so
                // the button shows progress in place.
                if (isBetting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    Text(stringResource(R.string.wc_submitting))
                } else {
                    Text(stringResource(R.string.wc_confirm_bid, fmt(stake)))
                }
            }
        }
    }
}

/**
 * Lists the user's 1X2 positions in a bottom sheet, or an empty-state message when the list is
 * empty.
 */
@Composable
private fun Positions1x2Sheet(
    positions: List<WorldCup1x2Position>,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ExchangeStyle.Spacing.xl)
                .padding(bottom = ExchangeStyle.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
        ) {
            Text(
                stringResource(R.string.wc_match_positions_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            if (positions.isEmpty()) {
                Text(
                    stringResource(R.string.wc_match_positions_empty),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                )
            } else {
                // The list is capped at 360dp tall, so a long history scrolls inside the sheet
                // instead of stretching it.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by position id, so ids must be unique. Compose's lazy list
                    // rejects duplicate keys. Any status other than "PENDING" counts as settled.
                    items(positions, key = { it.id }) { p -> Position1x2Row(p, settled = p.status != "PENDING") }
                }
            }
        }
    }
}

/**
 * Builds one 1X2 position row. The title names both teams, the subtitle holds the stake and picked
 * odds, and a payout is appended when present.
 */
@Composable
private fun Position1x2Row(p: WorldCup1x2Position, settled: Boolean) {
    // Odds are rounded half-up to two decimals, so 2.345 shows as "2.35". toPlainString keeps them
    // out of exponent notation.
    val odds = p.pickedOdds.setScale(2, RoundingMode.HALF_UP).toPlainString()
    val sub = buildString {
        append(stringResource(R.string.wc_my_positions_subtitle, fmt(p.stakeAb.toDouble()), odds))
        // payoutAb may be null, for example before settlement. In that case the subtitle stops
        // after the odds, with no separator.
        val payout = p.payoutAb?.setScale(2, RoundingMode.HALF_UP)
        if (payout != null) append("  ·  " + stringResource(R.string.wc_payout_value, payout.toPlainString()))
    }
    // Status colouring: "WIN" is orange, "REFUND" uses the divider colour, and every other status,
    // including "PENDING", uses secondary text.
    PositionRow(
        title = stringResource(R.string.wc_2way_positions_title, p.homeTeam, p.awayTeam),
        status = p.status,
        statusColor = when (p.status) {
            "WIN" -> CallaViaTheme.ex.orange
            "REFUND" -> CallaViaTheme.ex.divider
            else -> CallaViaTheme.ex.textSecondary
        },
        sub = sub,
    )
}

/** Shared loading text / empty hint shown when a market list is not yet rendered. */
@Composable
private fun WorldCupLoadingOrEmpty(loading: Boolean) {
    // The spinner and text are emitted without a wrapping container, so the caller's layout
    // decides how they stack.
    if (loading) {
        CircularProgressIndicator(color = CallaViaTheme.ex.orange, modifier = Modifier.size(28.dp))
        Text(
            stringResource(R.string.wc_context_loading),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.caption,
            modifier = Modifier.padding(top = ExchangeStyle.Spacing.xs),
        )
    } else {
        // When not loading, only the tertiary-coloured empty-match text is shown.
        Text(
            stringResource(R.string.wc_empty_match),
            color = CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.caption,
        )
    }
}

/** The user's champion forecasts, or an empty hint when there are none. */
@Composable
private fun ChampionPositionsSheet(
    positions: List<ChampionPosition>,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        // This column has no spacedBy arrangement. Explicit Spacers set the gaps around the title
        // and at the bottom instead.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ExchangeStyle.Spacing.xl),
        ) {
            Text(
                stringResource(R.string.wc_champion_positions_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            if (positions.isEmpty()) {
                Text(
                    stringResource(R.string.wc_champion_positions_empty),
                    modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.xl),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.body,
                )
            } else {
                // Capped at 420dp tall and keyed by position id like the 1X2 list, so ids must be
                // unique here too.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Uses the same status-to-colour mapping as Position1x2Row. The subtitle here
                    // is only the formatted stake, with no odds or payout.
                    items(positions, key = { it.id }) { p ->
                        PositionRow(
                            title = p.teamName,
                            status = p.status,
                            statusColor = when (p.status) {
                                "WIN" -> CallaViaTheme.ex.orange
                                "REFUND" -> CallaViaTheme.ex.divider
                                else -> CallaViaTheme.ex.textSecondary
                            },
                            sub = fmt(p.stakeAb.toDouble()),
                        )
                    }
                }
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
        }
    }
}
