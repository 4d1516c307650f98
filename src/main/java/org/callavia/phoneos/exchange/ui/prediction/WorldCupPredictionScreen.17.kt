package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Bet sheet for one champion candidate. The caller parses the amount text, computes net payout and
 * decides whether the balance is short; this only renders those values and writes typed or chip
 * input back into amount.
 */
@Composable
fun ColumnScope.championBetSheetContent(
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
    Column(modifier = Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xl)) {
        // Team row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(candidate.flag, fontSize = 28.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(candidate.name, color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
                // Odds of zero or less show a dash instead of a number.
                val oddsLabel = if (candidate.odds > 0) "%.2f".format(candidate.odds) else "—"
                Text(stringResource(R.string.wc_champion_odds_format, oddsLabel),
                    color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption)
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Amount input
        OutlinedTextField(
            value = amount.value,
            onValueChange = { v -> amount.value = v.filter { it.isDigit() || it == '.' } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBuying,
            label = { Text("Amount (SHKD)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = CallaViaTheme.ex.orange,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Quick amount chips
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A chip shows as selected only when the field text equals its digits exactly, so
            // "100.0" or "0100" highlights nothing. Taps are ignored while buying, since the chips
            // themselves stay enabled.
            listOf(10, 50, 100, 500, 1000).forEach { v ->
                val sel = amount.value == v.toString()
                FilterChip(
                    selected = sel,
                    onClick = { if (!isBuying) amount.value = v.toString() },
                    label = { Text(v.toString(), fontSize = ExchangeStyle.Type.captionSmall) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.15f),
                        selectedLabelColor = CallaViaTheme.ex.orange,
                    ),
                )
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Balance row
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.wc_available_balance),
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
            // Only the colour reacts to a short balance; the figure is always the available
            // amount.
            Text("%.2f SHKD".format(available), color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.Medium)
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Payout preview
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = CallaViaTheme.ex.card) {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
                val oddsDisplay = if (candidate.odds > 0) "%.2f".format(candidate.odds) + "x" else "—"
                DetailRow(stringResource(R.string.wc_detail_odds), oddsDisplay)
                DetailRow(stringResource(R.string.wc_detail_if_win_net), "%.2f SHKD".format(netPayout), bold = true)
                // A loss costs the whole stake, so the parsed amount is shown as a negative.
                DetailRow(stringResource(R.string.wc_detail_if_lose), "-%.2f SHKD".format(amountDouble),
                    color = CallaViaTheme.ex.red)
            }
        }

        Spacer(Modifier.height(6.dp))
        // The short-balance warning takes the place of the rake note, so the two never show
        // together.
        Text(
            text = if (insufficient) stringResource(R.string.wc_insufficient_balance)
                else stringResource(R.string.wc_champion_rake_note),
            color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.micro,
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Buttons
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, splitting the row evenly.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f).height(44.dp),
                enabled = !isBuying,
                border = BorderStroke(1.dp, CallaViaTheme.ex.cardBorder)) {
                Text(stringResource(android.R.string.cancel))
            }
            // Confirm stays disabled while a purchase runs, for a zero or negative amount, and
            // when the caller flags the balance as short; it passes the parsed amount, not the raw
            // text.
            Button(
                onClick = { onConfirm(amountDouble) },
                modifier = Modifier.weight(1f).height(44.dp),
                enabled = !isBuying && amountDouble > 0 && !insufficient,
                colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.green),
            ) {
                // The spinner replaces the label during a purchase, so a second tap cannot be made
                // and the button keeps its size.
                if (isBuying) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    // The label is held to one line so a long amount cannot wrap inside the
                    // half-width button.
                    Text(stringResource(R.string.wc_buy_btn_format, amountDouble),
                        color = Color.White, fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}
