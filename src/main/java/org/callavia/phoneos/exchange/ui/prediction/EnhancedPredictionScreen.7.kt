package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme

// ═══════════════════════════════════════════════════════════════
// Places a bet on the currently selected direction, then clears the amount and selection.
private fun onPlaceBetClick(
    selectedUp: MutableState<Boolean?>,
    onPlaceBet: (isUp: Boolean, amount: Double) -> Unit,
    amount: Double,
    betAmount: MutableState<String>
) {
    // With no direction selected, nothing is placed and the amount and selection are kept.
    val isUp = selectedUp.value ?: return
    onPlaceBet(isUp, amount)
    // Reset for next round
    betAmount.value = ""
    selectedUp.value = null
}

/**
 * Content of the bet button: a spinner while a bet is being placed, otherwise a label
 * describing the next step or confirming the bet.
 */
@Composable
private fun RowScope.BettingButtonLabel(
    isBetting: Boolean,
    isExpired: Boolean,
    amount: Double,
    round: PredictionRoundData,
    selectedUp: MutableState<Boolean?>
) {
    // A bet in progress shows the spinner even if the round has expired.
    if (isBetting) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else if (isExpired) {
        Text(
            text = stringResource(R.string.pred_waiting_next),
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    } else {
        // Direction is checked before amount. The confirm label truncates the amount, so 2.9 shows
        // as 2.
        val text = when {
            selectedUp.value == null -> stringResource(R.string.pred_select_direction)
            amount <= 0 -> stringResource(R.string.pred_enter_amount)
            else -> stringResource(R.string.pred_confirm_bet, amount.toInt(), round.unit)
        }
        Text(text = text, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

// ═══════════════════════════════════════════════════════════════
// Bet Card
// ═══════════════════════════════════════════════════════════════

@Composable
private fun BetCard(bet: PredictionBet, tick: Long, isActive: Boolean) {
    // Recomputed only when tick changes, so the countdown advances once per tick. Clamped at zero
    // so an ended bet shows 0:00 instead of negative time.
    val remainingMs = remember(tick) {
        (bet.endTime - System.currentTimeMillis()).coerceAtLeast(0)
    }
    val displayMin = (remainingMs / 60_000).toInt()
    // Example: 125_000 ms gives 2 min and 5 s.
    val displaySec = ((remainingMs % 60_000) / 1000).toInt()
    // Urgent only in the final minute; zero is excluded, so an ended bet is not flagged.
    val isUrgent = remainingMs in 1..59_999

    val rowBg = CallaViaTheme.ex.card

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = rowBg),
        shape = RoundedCornerShape(10.dp)
    ) {
        betCardContent(bet, isActive, remainingMs, displayMin, displaySec, isUrgent)
    }
}
