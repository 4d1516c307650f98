package org.callavia.phoneos.exchange.ui.account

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.orangeCta

/**
 * As a ColumnScope extension this can only be called inside a Column. The inner Column still lays
 * out its own children with lg padding.
 */
@Composable
private fun ColumnScope.WithdrawFormContent(viewModel: WithdrawViewModel, state: State<WithdrawUiState>) {
    // Reading state.value here makes this whole form recompose on any change to WithdrawUiState.
    // Both fields are controlled: they show only what the view model writes back, so input that
    // updateAddress or updateAmount does not store never appears.
    val ws = state.value

    Column(
        modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Section header: accent dot + title ──────────────────────────────
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A Surface with no content, RoundedCornerShape(50) (50 percent of each side) and
            // equal width and height draws a solid 24 dp circle as the accent dot.
            Surface(
                modifier = Modifier.size(24.dp),
                shape = RoundedCornerShape(50),
                color = orangeCta,
            ) {}
            Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
            Text(
                text = stringResource(R.string.withdraw_section_details),
                color = CallaViaTheme.ex.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // ── Address field ───────────────────────────────────────────────────
        OutlinedTextField(
            value = ws.address,
            onValueChange = viewModel::updateAddress,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.withdraw_address_label)) },
            trailingIcon = {
                TextButton(onClick = viewModel::openAddressBook) {
                    // Tapping the trailing button leaves the text untouched. Any address chosen in
                    // the address book shows up only once the view model updates ws.address.
                    Text(
                        text = stringResource(R.string.withdraw_address_book),
                        color = orangeCta,
                        fontSize = ExchangeStyle.Type.caption,
                    )
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = CallaViaTheme.ex.textPrimary,
                unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                cursorColor = orangeCta,
                focusedBorderColor = orangeCta,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // ── Amount field ────────────────────────────────────────────────────
        OutlinedTextField(
            value = ws.amount,
            onValueChange = viewModel::updateAmount,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.withdraw_amount_label)) },
            trailingIcon = {
                TextButton(onClick = viewModel::setMax) {
                    // The value that setMax picks reaches the field only through ws.amount on the
                    // next state update. The button never writes the text directly.
                    Text(
                        text = stringResource(R.string.withdraw_max),
                        color = orangeCta,
                        fontSize = ExchangeStyle.Type.captionSmall,
                    )
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = CallaViaTheme.ex.textPrimary,
                unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                cursorColor = orangeCta,
                focusedBorderColor = orangeCta,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )

        // Available balance of the selected coin.
        Text(
            text = stringResource(
                R.string.withdraw_available_format,
                formatAssetAmt(ws.availableBalance),
                ws.selectedCoin,
            ),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.captionSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
