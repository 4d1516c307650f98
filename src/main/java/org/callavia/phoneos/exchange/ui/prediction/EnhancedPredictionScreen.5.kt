/*
 * Renders a card where the user picks a direction, UP or DOWN, and an amount for the current
 * prediction round, then passes both to onPlaceBet. The countdown compares round.endTime with the
 * wall clock. It is refreshed only when the caller passes a new tick, and when it reaches zero
 * every input is disabled and an expiry notice appears. The direction and the amount text are
 * local remembered state and are cleared right after a bet is handed off. The caller's isBetting
 * flag also disables the inputs and swaps the submit label for a spinner.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Betting panel with UP/DOWN buttons, bet amount input and quick amounts.
 */
@Composable
private fun BettingPanel(
    round: PredictionRoundData,
    tick: Long,
    isBetting: Boolean = false,
    onPlaceBet: (isUp: Boolean, amount: Double) -> Unit = { _, _ -> }
) {
    // Recomputed whenever tick changes so the countdown and expiry stay current
    val remainingMs = remember(tick) { (round.endTime - System.currentTimeMillis()).coerceAtLeast(0L) }
    // remainingMs is clamped at 0, so equality with 0 means the round is over. For example, an
    // endTime 2000 ms in the past gives -2000, which is clamped to 0, so the round counts as
    // expired.
    val isExpired = remainingMs == 0L

    // The amount is kept as raw text so partial input such as "12." can be shown; it is parsed
    // only when deciding whether a bet can be placed. This remember has no key, so the text
    // survives recompositions even if a different round is passed in.
    var betAmount by remember { mutableStateOf("") }
    // Three states: null means no direction is chosen yet, true is UP and false is DOWN. Placing a
    // bet needs a non-null value.
    var selectedUp by remember { mutableStateOf<Boolean?>(null) }
    // Each value is both the button label and the exact text written into betAmount when its
    // button is tapped.
    val quickAmounts = listOf(5, 10, 50, 100, 500)

    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Place Your Bet", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = CallaViaTheme.ex.textPrimary, modifier = Modifier.weight(1f))
                val timeColor = if (isExpired) CallaViaTheme.ex.red else CallaViaTheme.ex.yellow
                // Integer division truncates, so 4999 ms shows "4s", and anything under 1000 ms
                // shows "0s" until the value reaches exactly 0.
                Text(if (isExpired) "Expired" else "${remainingMs / 1000}s", style = MaterialTheme.typography.bodySmall, color = timeColor, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))

            // UP / DOWN buttons
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping only records the choice and sends nothing. The chosen side is drawn in
                // full colour with white text, and the other side stays at 20% alpha.
                Button(onClick = { selectedUp = true }, modifier = Modifier.weight(1f),
                    enabled = !isExpired && !isBetting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selectedUp == true) CallaViaTheme.ex.green else CallaViaTheme.ex.green.copy(alpha = 0.2f),
                        contentColor = if (selectedUp == true) androidx.compose.ui.graphics.Color.White else CallaViaTheme.ex.green),
                    shape = RoundedCornerShape(8.dp)) {
                    Text("\u2191 UP", fontWeight = FontWeight.Bold)
                }
                Button(onClick = { selectedUp = false }, modifier = Modifier.weight(1f),
                    enabled = !isExpired && !isBetting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selectedUp == false) CallaViaTheme.ex.red else CallaViaTheme.ex.red.copy(alpha = 0.2f),
                        contentColor = if (selectedUp == false) androidx.compose.ui.graphics.Color.White else CallaViaTheme.ex.red),
                    shape = RoundedCornerShape(8.dp)) {
                    Text("\u2193 DOWN", fontWeight = FontWeight.Bold)
                }
            }

            // The field below accepts an edit only when every character is a digit or a dot;
            // otherwise the old text stays. An empty string passes, so the field can be cleared.
            // Text with several dots also passes, but it parses to 0.0 further down and leaves
            // Place Bet disabled.
            Spacer(Modifier.height(8.dp))

            // Bet amount input
            OutlinedTextField(value = betAmount, onValueChange = { v ->
                if (v.all { it.isDigit() || it == '.' }) betAmount = v
            }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                enabled = !isExpired && !isBetting,
                label = { Text("Bet Amount", style = MaterialTheme.typography.bodySmall) },
                placeholder = { Text("Enter amount", style = MaterialTheme.typography.bodySmall, color = CallaViaTheme.ex.textTertiary) },
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CallaViaTheme.ex.orange,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                    focusedTextColor = CallaViaTheme.ex.textPrimary,
                    unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                    cursorColor = CallaViaTheme.ex.orange, focusedLabelColor = CallaViaTheme.ex.orange,
                    unfocusedLabelColor = CallaViaTheme.ex.textTertiary))

            Spacer(Modifier.height(6.dp))

            // Quick amount buttons
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (amt in quickAmounts) {
                    // The match is exact text, so "10" highlights the 10 button, but "10.0" or
                    // "010" highlights none.
                    val isActive = betAmount == amt.toString()
                    // Tapping replaces whatever was typed, rather than adding to it.
                    OutlinedButton(onClick = { betAmount = amt.toString() },
                        enabled = !isExpired && !isBetting,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (isActive) CallaViaTheme.ex.orange.copy(alpha = 0.15f) else androidx.compose.ui.graphics.Color.Transparent,
                            contentColor = if (isActive) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary),
                        border = BorderStroke(if (isActive) 1.5.dp else 1.dp, if (isActive) CallaViaTheme.ex.orange else CallaViaTheme.ex.cardBorder),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)) {
                        Text("$amt", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Place bet button
            val parsedAmt = betAmount.toDoubleOrNull() ?: 0.0
            // Empty or unparseable text becomes 0.0 through the fallback above, so it fails the >
            // 0 test. For example, "0.5" gives 0.5 and can be bet, while "." gives 0.0 and cannot.
            val canBet = selectedUp != null && parsedAmt > 0 && !isExpired && !isBetting
            // The button is disabled through canBet, and onClick checks canBet again before
            // acting.
            Button(
                onClick = {
                    if (canBet && selectedUp != null) {
                        // selectedUp is a delegated property, so Kotlin cannot smart-cast it; the
                        // null check in the condition is what lets !! succeed here.
                        onPlaceBet(selectedUp!!, parsedAmt)
                        // The amount and direction are reset as soon as the callback returns. The
                        // reset does not wait for any work the callback starts, so a rejected bet
                        // still clears the form.
                        betAmount = ""
                        selectedUp = null
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canBet,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CallaViaTheme.ex.yellow,
                    contentColor = CallaViaTheme.ex.bg,
                    disabledContainerColor = CallaViaTheme.ex.cardBorder,
                    disabledContentColor = CallaViaTheme.ex.textTertiary
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                // When isBetting is true, canBet is false, so the spinner always sits on the
                // disabled button colours.
                if (isBetting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = CallaViaTheme.ex.bg,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        "Place Bet",
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The same isExpired value that disables the controls also decides whether this notice
            // appears, so the two change together on the tick that reaches zero.
            if (isExpired) {
                Spacer(Modifier.height(4.dp))
                Text("Round has expired. Wait for next round.", style = MaterialTheme.typography.labelSmall, color = CallaViaTheme.ex.textTertiary, modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}
