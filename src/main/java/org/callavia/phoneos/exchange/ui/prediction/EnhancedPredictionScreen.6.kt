/*
 * Renders the bet-placing panel of a prediction round as a stateless composable: the caller owns
 * the chosen direction and the typed amount, and every change comes back through
 * onSelectedUpChange and onBetAmountChange. The UP/DOWN toggle writes the direction, while the
 * quick-amount chips and the text field write the amount. The amount string is parsed on each
 * recomposition and drives both the payout estimate and whether the bet button is enabled.
 * Pressing the button hands direction and amount to onPlaceBet, then clears both values through
 * the same callbacks.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.text.toDoubleOrNull
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * selectedUp has three states: null means no direction is chosen yet, true means up and false
 * means down. isExpired disables the direction toggle and the bet button, and isBetting only
 * disables the button. quickAmounts become equal-width chips in a single row.
 */
@Composable
private fun bettingPanelCard(round: PredictionRoundData,
                                  isBetting: Boolean,
                                  isExpired: Boolean,
                                  onPlaceBet: (isUp: Boolean, amount: Double) -> Unit,
                                  selectedUp: Boolean?,
                                  onSelectedUpChange: (Boolean?) -> Unit,
                                  betAmount: String,
                                  onBetAmountChange: (String) -> Unit,
                                  quickAmounts: List<Int>
) {
    // The 10.dp spacing separates the title, the toggle, the chips, the amount field, the optional
    // estimate and the button.
    Column(
        modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Title
        Text(
            text = stringResource(R.string.pred_place_bet),
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
            color = CallaViaTheme.ex.textPrimary
        )

        // UP / DOWN toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // UP button
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (selectedUp == true) CallaViaTheme.ex.green
                        else CallaViaTheme.ex.green.copy(alpha = 0.1f)
                    )
                    .clickable(enabled = !isExpired) { onSelectedUpChange(true) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // Icon and label colours invert with selection: they are white on the solid green
                // fill when UP is chosen and green on the faint fill otherwise.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // No content description is given because the label text next to the icon
                    // already names the direction.
                    Icon(
                        Icons.Filled.TrendingUp, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (selectedUp == true) Color.White else CallaViaTheme.ex.green
                    )
                    Text(
                        text = stringResource(R.string.pred_up),
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Bold,
                        color = if (selectedUp == true) Color.White else CallaViaTheme.ex.green
                    )
                }
            }

            // DOWN button
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (selectedUp == false) CallaViaTheme.ex.red
                        else CallaViaTheme.ex.red.copy(alpha = 0.1f)
                    )
                    .clickable(enabled = !isExpired) { onSelectedUpChange(false) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // Mirrors the UP button in red. Testing selectedUp == false rather than negating
                // it keeps null from highlighting either button.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Same tint inversion as the UP icon, keyed on the DOWN selection.
                    Icon(
                        Icons.Filled.TrendingDown, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (selectedUp == false) Color.White else CallaViaTheme.ex.red
                    )
                    Text(
                        text = stringResource(R.string.pred_down),
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Bold,
                        color = if (selectedUp == false) Color.White else CallaViaTheme.ex.red
                    )
                }
            }
        }

        // Quick-bet amount buttons
        val amount = betAmount.toDoubleOrNull() ?: 0.0
        // amount above falls back to 0.0 when the string is empty or unparsable. The text field
        // strips everything except digits and dots but still allows input like "1.2.3", and that
        // input also parses to 0.0, which hides the estimate and disables the button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A chip is highlighted only when betAmount equals q.toString() exactly, so typing
            // "10" lights chip 10 but "10.0" or "010" does not. Clicking a chip replaces the whole
            // amount rather than adding to it.
            quickAmounts.forEach { q ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            if (betAmount == q.toString()) CallaViaTheme.ex.orange.copy(alpha = 0.15f)
                            else CallaViaTheme.ex.card
                        )
                        .clickable { onBetAmountChange(q.toString()) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Bold weight follows the same exact-match test as the chip background, so the
                    // highlight and the bold label always agree.
                    Text(
                        text = q.toString(),
                        fontSize = ExchangeStyle.Type.bodySmall,
                        fontWeight = if (betAmount == q.toString()) FontWeight.Bold else FontWeight.Normal,
                        color = CallaViaTheme.ex.textPrimary
                    )
                }
            }
        }

        // Custom amount input
        OutlinedTextField(
            value = betAmount,
            onValueChange = { newValue ->
                onBetAmountChange(newValue.filter { it.isDigit() || it == '.' })
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    stringResource(R.string.pred_amount_label, round.unit),
                    color = CallaViaTheme.ex.textSecondary
                )
            },
            singleLine = true
        )

        // Payout estimate
        if (amount > 0 && selectedUp != null) {
            // Uses the odds for the chosen side. Inside this branch selectedUp is smart-cast to
            // non-null.
            val odds = if (selectedUp) round.upOdds else round.downOdds
            // Odds below 1 are treated as 1, so the division never uses zero. For example, an
            // amount of 50 at odds 40 gives 50 * 100 / 40 = 125.0, and at odds 0 it gives 5000.0.
            val payout = amount * 100.0 / odds.coerceAtLeast(1)
            // "%.1f" rounds to one decimal using the default locale, so 125.0 shows as "125.0" or,
            // in some locales, "125,0".
            Text(
                text = stringResource(R.string.pred_est_payout, "%.1f".format(payout), round.unit),
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.SemiBold,
                color = if (selectedUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red
            )
        }

        // Bet button
        Button(
            onClick = {
                if (selectedUp != null && amount > 0) {
                    // The click handler repeats the enable test, so nothing is sent without a
                    // direction and a positive amount. selectedUp == true turns the nullable flag
                    // into a plain Boolean.
                    onPlaceBet(selectedUp == true, amount)
                    // Clearing the amount happens after onPlaceBet has already received the parsed
                    // value. The reset removes the chip highlight and the estimate on the next
                    // recomposition.
                    onBetAmountChange("")
                    // Resetting the direction returns the button to its neutral colour and its
                    // "select direction" label.
                    onSelectedUpChange(null)
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !isBetting && !isExpired && selectedUp != null && amount > 0,
            shape = RoundedCornerShape(10.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = when {
                    // The button colour follows the chosen direction, and orange is used when
                    // nothing is chosen.
                    selectedUp == true -> CallaViaTheme.ex.green
                    selectedUp == false -> CallaViaTheme.ex.red
                    else -> CallaViaTheme.ex.orange
                }
            )
        ) {
            // Branch order sets priority: the spinner while a bet is in flight wins over the ended
            // label, and both win over the direction labels.
            when {
                isBetting -> CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                isExpired -> Text(stringResource(R.string.pred_ended), color = CallaViaTheme.ex.textTertiary, fontWeight = FontWeight.Bold)
                // Button content is laid out in a row, so the icon, spacer and text sit side by
                // side.
                selectedUp == true -> {
                    Icon(Icons.Filled.TrendingUp, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(stringResource(R.string.pred_bet_up), fontWeight = FontWeight.Bold)
                }
                // Same layout as the up label, using the falling icon and the bet-down text.
                selectedUp == false -> {
                    Icon(Icons.Filled.TrendingDown, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(stringResource(R.string.pred_bet_down), fontWeight = FontWeight.Bold)
                }
                else -> Text(stringResource(R.string.pred_select_direction), fontWeight = FontWeight.Bold)
            }
        }
    }
}
