/*
 * Shows a withdrawal confirmation dialog built from a WithdrawUiState. It lists the asset and
 * network, the amount, the fee, the amount received and the address tail, then asks the user to
 * retype the last six characters of the address. Typed text goes to
 * viewModel.setConfirmAddressTail and comes back as state.confirmAddressTail. The confirm button
 * calls submitWithdraw only after that text matches and while nothing is submitting. Cancel and
 * dismissal call dismissConfirm.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.ExchangeSecondaryButton
import org.callavia.phoneos.ui.screen.components.ExchangeTextField
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Places the label at the left and the value at the right. The value uses a monospace font so
 * addresses and amounts line up from row to row.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        Text(value, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
    }
}

private fun formatAssetAmt(amount: Double): String {
    // An exact zero returns "0" at once and skips the formatting below.
    if (amount == 0.0) return "0"
    return if (amount < 0.01) {
        "".format(amount).trimEnd('0').trimEnd(*charArrayOf())
    } else {
        "".format(amount).trimEnd('0').trimEnd(*charArrayOf())
    }
}

/**
 * The error flag on the input needs a non-empty entry, so a blank field is not marked red before
 * the user types.
 */
@Composable
private fun WithdrawConfirmDialog(state: WithdrawUiState, viewModel: WithdrawViewModel) {
    // The user must retype the last six characters of the address (case-insensitive)
    val tail6 = state.address.takeLast(6).uppercase()
    // Both sides are uppercased, so "ab12cd" matches a tail of "AB12CD". If the address is shorter
    // than six characters, takeLast returns the whole address, and that is what the user must
    // type.
    val addressMatched = state.confirmAddressTail.uppercase() == tail6
    // Keyed on viewModel, so the same lambda is passed as onDismiss on every recomposition until
    // the view model changes.
    val dismiss = remember(viewModel) { { viewModel.dismissConfirm() } }
    // The content slot holds the summary rows and the confirmation input, and the trailing lambda
    // holds the button row.
    ExchangeCustomDialog(
        onDismiss = dismiss,
        title = "",
        content = {
            // Withdraw details
            SummaryRow(label = "币种", value = state.asset + if (state.network.isNotEmpty()) " (${state.network})" else "")
            SummaryRow(label = "数量", value = "${formatAssetAmt(state.amountDecimal)} ${state.asset}")
            SummaryRow(label = "手续费", value = "${formatAssetAmt(state.feeDecimal)} ${state.asset}")
            SummaryRow(label = "实际到账", value = "${formatAssetAmt(state.receivedDecimal)} ${state.asset}")
            SummaryRow(label = "地址后六位", value = tail6)

            Spacer(modifier = Modifier.height(16.dp))

            // Confirmation input
            Text(
                text = "输入地址后六位以确认",
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
            )
            Spacer(modifier = Modifier.height(4.dp))
            ExchangeTextField(
                value = state.confirmAddressTail,
                onValueChange = viewModel::setConfirmAddressTail,
                placeholder = "地址后六位",
                isError = state.confirmAddressTail.isNotEmpty() && state.confirmAddressTail.uppercase() != tail6,
                keyboardType = KeyboardType.Ascii,
            )

            // Error from submit
            state.submitError?.let { err ->
                Spacer(modifier = Modifier.height(12.dp))
                // Shown only while state.submitError is non-null.
                Text(
                    text = err,
                    color = CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
        },
    ) {
        // Buttons
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Disabled while state.submitting is true, so this button cannot close the dialog
            // during a submission.
            ExchangeSecondaryButton(
                text = "取消",
                onClick = { viewModel.dismissConfirm() },
                enabled = !state.submitting,
                modifier = Modifier.weight(1f),
            )
            // Requires both the tail match and no submission in progress, which blocks a second
            // tap while one request is pending. The loading flag shows progress during the same
            // period.
            PillCtaButton(
                text = "确认提币",
                onClick = viewModel::submitWithdraw,
                enabled = addressMatched && !state.submitting,
                loading = state.submitting,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
