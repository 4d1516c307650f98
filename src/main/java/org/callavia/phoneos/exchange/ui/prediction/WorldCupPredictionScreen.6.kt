package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// 1x2 outcome chip: clickable, label on a single line, odds below it.
@Composable
private fun OutcomeChip(outcome: WorldCupOutcome, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(6.dp),
        color = CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                outcome.label,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.micro,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            // "—" when there are no odds; else N.NNx decimal.
            Text(
                if (outcome.odds > 0.0) String.format("%.2f", outcome.odds) + "x" else "\u2014",
                color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// 1x2 bet confirm sheet. The net payout keeps the stake plus 95% of the
// gross profit at the shown odds.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Bet1x2Sheet(
    match: WorldCupMatch,
    outcome: WorldCupOutcome,
    isBetting: Boolean,
    available: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var amount by remember { mutableStateOf("10") }
    // Empty or unparsable text counts as a stake of 0, which gives a payout of 0 and never flags
    // insufficient funds.
    val stake = amount.toDoubleOrNull() ?: 0.0
    // The check is strict, so a stake equal to the available balance is allowed.
    val insufficient = stake > available
    // Worked example: odds 2.50 with stake 10 gives gross profit 15 and payout 10 + 0.95 × 15 =
    // 24.25. When odds are 0 or below, profit is 0, so the payout equals the stake.
    val grossProfit = if (outcome.odds > 0.0) outcome.odds * stake - stake else 0.0
    val sheetPayout = stake + 0.95 * grossProfit
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        // Arguments are positional, so their order must match the content's parameter list. Two
        // Doubles and two lambdas sit side by side, and swapping them still compiles.
        Bet1x2SheetContent(
            match,
            outcome,
            insufficient,
            amount,
            { amount = it },
            available,
            sheetPayout,
            stake,
            onDismiss,
            isBetting,
            onConfirm,
        )
    }
}
