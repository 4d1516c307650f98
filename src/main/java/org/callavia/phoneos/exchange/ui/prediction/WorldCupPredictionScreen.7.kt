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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Content of the 1X2 bet bottom sheet.
@Composable
private fun ColumnScope.Bet1x2SheetContent(
    match: WorldCupMatch,
    outcome: WorldCupOutcome,
    insufficient: Boolean,
    amountState: MutableState<String>,
    available: Double,
    netPayout: Double,
    amountDouble: Double,
    onDismiss: () -> Unit,
    isBetting: Boolean,
    onConfirm: (Double) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(ExchangeStyle.Spacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "${match.teamA.flag} ${match.teamA.name} vs " +
                "${match.teamB.flag} ${match.teamB.name}",
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            outcome.label,
            color = CallaViaTheme.ex.orange,
            fontSize = ExchangeStyle.Type.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Odds and implied price card.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = CallaViaTheme.ex.orange.copy(alpha = 0.1f),
            border = BorderStroke(1.dp, CallaViaTheme.ex.orange),
        ) {
            Row(
                modifier = Modifier.padding(ExchangeStyle.Spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Both halves use weight 1f, so odds and price each take half of the card's width.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.wc_detail_odds),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro,
                    )
                    // Odds of 2.5 show as "2.50x", and zero or negative odds show a dash.
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    Text(
                        if (outcome.odds > 0) "%.2fx".format(outcome.odds) else "—",
                        color = CallaViaTheme.ex.orange,
                        fontSize = ExchangeStyle.Type.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.wc_detail_price),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro,
                    )
                    // Multiplying by 100 and then calling toInt truncates rather than rounds, so
                    // 0.456 shows as "45¢". A zero or negative price shows a dash instead.
                    Text(
                        if (outcome.impliedPrice > 0) {
                            "${(outcome.impliedPrice * 100).toInt()}¢"
                        } else {
                            "—"
                        },
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Amount input.
        OutlinedTextField(
            value = amountState.value,
            onValueChange = { v ->
                amountState.value = v.filter { it.isDigit() || it == '.' }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.wc_bet_amount_label)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = CallaViaTheme.ex.orange,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        // Quick-fill chips — pre-set bet amounts.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The presets are Ints, so each chip writes a whole number with no decimal part, for
            // example "100", into the amount field.
            for (presetDouble in listOf(10, 50, 100, 500, 1000)) {
                // A chip shows as selected only on an exact string match, so a typed "100.0" or
                // "0100" leaves every chip unselected even though the amount is the same.
                val isSelected = amountState.value == presetDouble.toString()
                FilterChip(
                    selected = isSelected,
                    onClick = { amountState.value = presetDouble.toString() },
                    label = {
                        Text(
                            presetDouble.toString(),
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.15f),
                        selectedLabelColor = CallaViaTheme.ex.orange,
                    ),
                )
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Available balance + insufficient warning.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                stringResource(R.string.wc_available_balance),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
            // The balance turns red on the same insufficient flag that disables Confirm and swaps
            // the note below.
            Text(
                "%.2f SHKD".format(available),
                color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.captionSmall,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Win / lose payoff summary.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = CallaViaTheme.ex.card,
            border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
        ) {
            Column(
                modifier = Modifier.padding(ExchangeStyle.Spacing.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // netPayout is shown exactly as the caller passes it in, with no math done here.
                DetailRow(
                    stringResource(R.string.wc_detail_if_win),
                    "%.2f SHKD".format(netPayout),
                    bold = true,
                    color = CallaViaTheme.ex.green,
                )
                // A loss costs the full stake, so an amount of 50 shows as "-50.00 SHKD".
                DetailRow(
                    stringResource(R.string.wc_detail_if_lose),
                    "-%.2f SHKD".format(amountDouble),
                    color = CallaViaTheme.ex.red,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Settlement note, or the insufficient-balance warning.
        Text(
            if (insufficient) {
                // The insufficient-balance warning takes the place of the rake note, so the two
                // messages never show at the same time.
                stringResource(R.string.wc_insufficient_balance)
            } else {
                stringResource(R.string.wc_champion_rake_note)
            },
            color = if (insufficient) {
                CallaViaTheme.ex.red
            } else {
                CallaViaTheme.ex.textTertiary
            },
            fontSize = ExchangeStyle.Type.micro,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Cancel + Confirm row.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel is disabled while isBetting is true, so onDismiss cannot fire from this
            // button while a bet is in flight.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                enabled = !isBetting,
                border = BorderStroke(1.dp, CallaViaTheme.ex.cardBorder),
            ) {
                Text(
                    stringResource(R.string.wc_dialog_cancel),
                    color = CallaViaTheme.ex.textSecondary,
                )
            }
            // Confirm sends amountDouble unchanged and is enabled only when the amount is above
            // zero, no bet is in flight, the outcome status is exactly "open" and the balance
            // covers the stake. A zero or empty amount therefore never reaches onConfirm from this
            // button.
            Button(
                onClick = { onConfirm(amountDouble) },
                modifier = Modifier.weight(1f),
                enabled = amountDouble > 0 &&
                    !isBetting &&
                    outcome.status == "open" &&
                    !insufficient,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CallaViaTheme.ex.orange,
                ),
            ) {
                // While the bet is in flight, the spinner replaces the label, and the button is
                // also disabled by the same flag.
                if (isBetting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = androidx.compose.ui.graphics.Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The format argument is a Double, so wc_confirm_bet_format must use a
                    // floating-point placeholder such as %.2f. An integer placeholder would throw
                    // when the string is formatted.
                    Text(
                        stringResource(R.string.wc_confirm_bet_format, amountDouble),
                        color = androidx.compose.ui.graphics.Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}
