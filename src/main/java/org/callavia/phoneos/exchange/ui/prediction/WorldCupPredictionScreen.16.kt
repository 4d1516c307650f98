/*
 * Renders the champion-pick part of a World Cup prediction screen: a tappable card for each
 * candidate and a modal bottom sheet for staking an amount on one. The sheet composable owns the
 * typed amount as text state. It derives the parsed amount, the balance check and the fee-adjusted
 * payout, then hands them to the content composable that lays out header, input, warnings and
 * buttons. Purchase progress comes in as isBuying, which blocks dismissal and confirmation, and
 * the confirmed amount leaves through onConfirm.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.ExchangeSecondaryButton
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** Card for one champion candidate, showing its flag, name and odds or eliminated state. */
@Composable
internal fun ChampionCard(
    candidate: ChampionCandidate,
    boardLocked: Boolean,
    onClick: () -> Unit,
) {
    // A board-wide lock and a per-candidate lock both disable the card, and this one flag drives
    // clickability, background and name colour.
    val disabled = boardLocked || candidate.locked
    // Clicks are turned off through clickable(enabled), so taps on a disabled card do nothing
    // rather than reaching onClick.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !disabled) { onClick() },
        shape = RoundedCornerShape(8.dp),
        color = if (disabled) CallaViaTheme.ex.bg else CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = candidate.flag, fontSize = 16.sp)
            Spacer(Modifier.width(6.dp))
            // The weight(1f) lets the name take the leftover width and keeps the odds or
            // eliminated label pinned to the right edge, while maxLines = 1 keeps the card one
            // line tall.
            Text(
                text = candidate.name,
                color = if (disabled) CallaViaTheme.ex.textTertiary else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(4.dp))
            // An eliminated candidate shows the red label instead of odds, but a candidate greyed
            // out only by the board lock still shows its odds.
            if (candidate.locked) {
                Text(
                    text = stringResource(R.string.wc_champion_eliminated),
                    color = CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                // Odds of zero or below show a dash, while positive odds get two decimals and an
                // x, so 2.5 becomes "2.50x". The decimal separator follows the default locale.
                val odds = if (candidate.odds > 0) "%.2f".format(candidate.odds) + "x" else "—"
                Text(
                    text = odds,
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.body,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ───── Champion bet bottom sheet ────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChampionBetSheet(
    candidate: ChampionCandidate,
    isBuying: Boolean,
    available: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The amount is kept as raw text so partial input such as "1." can be typed. It starts at "10"
    // and is not keyed on the candidate.
    val amount = remember { mutableStateOf("10") }
    // Empty or unparsable text counts as 0, which keeps the confirm button disabled.
    val amountDouble = amount.value.toDoubleOrNull() ?: 0.0
    // Only an amount strictly above the balance is insufficient, so staking the exact balance is
    // allowed.
    val insufficient = amountDouble > available
    val grossPayout = if (candidate.odds > 0) candidate.odds * amountDouble else 0.0
    // Only the profit part of the payout is reduced by the 5% fee.
    val netPayout = if (grossPayout > amountDouble) {
        // With a stake of 10 at 2.50x, gross is 25 and profit is 15, so net is 10 + 15 × 0.95 =
        // 24.25.
        amountDouble + (grossPayout - amountDouble) * 0.95
    } else {
        // When odds are 1 or lower, or missing, gross never exceeds the stake, so no fee is taken.
        // For example, odds of 0 give a payout of 0.
        grossPayout
    }
    ModalBottomSheet(
        onDismissRequest = {
            // The sheet can't be dismissed while a purchase is in progress.
            if (!isBuying) onDismiss()
        },
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        // The derived values are passed down rather than recomputed, so the payout line, error
        // state and button all use the same parsed amount.
        ChampionBetSheetContent(
            isBuying = isBuying,
            insufficient = insufficient,
            candidate = candidate,
            amount = amount,
            available = available,
            netPayout = netPayout,
            amountDouble = amountDouble,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

/**
 * The ColumnScope receiver matches the bottom sheet's content lambda, so these children stack
 * vertically inside the sheet.
 */
@Composable
private fun ColumnScope.ChampionBetSheetContent(
    isBuying: Boolean,
    insufficient: Boolean,
    candidate: ChampionCandidate,
    amount: MutableState<String>,
    available: Double,
    netPayout: Double,
    amountDouble: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    val ex = CallaViaTheme.ex
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "${candidate.flag} ${candidate.name}",
            color = ex.orange,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = FontWeight.Bold,
        )
        // The weighted spacer pushes the odds to the far right of the header row.
        Spacer(Modifier.weight(1f))
        if (candidate.odds > 0) {
            Text(
                text = "%.2fx".format(candidate.odds),
                color = ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // This is labelled as the maximum payout but shows the net figure after the fee on profit.
    Text(
        text = "${stringResource(R.string.wc_max_payout)}: " + formatAmount(netPayout),
        color = ex.textSecondary,
        fontSize = ExchangeStyle.Type.micro,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
    // Each keystroke writes into the state owned by ChampionBetSheet, whose recomposition
    // recomputes the parsed amount, balance check and payout.
    ExTextField(
        value = amount.value,
        onValueChange = { amount.value = it },
        label = stringResource(R.string.wc_bet_amount),
        suffix = "USDT",
        keyboardType = KeyboardType.Decimal,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        isError = insufficient,
    )
    if (insufficient) {
        Text(
            text = stringResource(R.string.wc_bet_no_balance),
            color = ex.red,
            fontSize = ExchangeStyle.Type.micro,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
    Text(
        text = "${stringResource(R.string.wc_balance)}: " + formatAmount(available),
        color = ex.textTertiary,
        fontSize = ExchangeStyle.Type.micro,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Cancel is ignored while buying, matching the guard on swipe or outside-tap dismissal.
        ExchangeSecondaryButton(
            text = stringResource(R.string.ex_cancel),
            onClick = { if (!isBuying) onDismiss() },
            modifier = Modifier.weight(1f),
        )
        // Confirm needs no purchase in progress, an amount within the balance and an amount above
        // zero. It passes the parsed number, not the text.
        PillCtaButton(
            text = stringResource(R.string.ex_confirm),
            onClick = { onConfirm(amountDouble) },
            enabled = !isBuying && !insufficient && amountDouble > 0,
            modifier = Modifier.weight(1f),
        )
    }
}
