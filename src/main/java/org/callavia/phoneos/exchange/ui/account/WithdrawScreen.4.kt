package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.RedSell
import org.callavia.phoneos.ui.theme.orangeCta

/**
 * Body of the withdraw confirmation dialog: a network warning banner,
 * the recipient address with its last 6 characters highlighted, the
 * amount, and the field where the address tail is re-typed to confirm.
 */
@Composable
fun ColumnScope.WithdrawConfirmDialogContent(
    state: WithdrawUiState,
    viewModel: WithdrawViewModel,
    tail6: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Large chain banner
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = RedSell.copy(alpha = 0.10f)),
        ) {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
                Text("⚠️ 网络", color = RedSell, fontSize = ExchangeStyle.Type.caption)
                Spacer(modifier = Modifier.height(4.dp))
                // The network name is the largest text in the dialog because the warning below
                // says assets sent on a network the recipient does not support are lost for good.
                Text(
                    text = state.selectedChain,
                    color = RedSell,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "请确认接收方支持此网络, 否则资产将永久丢失",
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("接收地址", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            Spacer(modifier = Modifier.height(4.dp))
            // Monospace keeps look-alike characters apart when the full address is checked by eye.
            Text(
                text = state.address,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
            // tail6 comes from the caller and is not cut from state.address here, so the highlight
            // shows exactly the string the caller passes.
            Spacer(modifier = Modifier.height(6.dp))
            // Highlight the last 6 characters
            Text(
                text = "末 6 位: $tail6",
                color = orangeCta,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("金额", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            // Amount and coin are shown as stored in state, with no formatting or rounding here.
            Text(
                text = "${state.amount} ${state.selectedCoin}",
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }

        // Typed text goes straight to the view model on each change. The error state and red
        // helper text show only while confirmError is non-null; with no error the helper slot is
        // null, so no empty line is reserved. Monospace matches the tail shown above.
        OutlinedTextField(
            value = state.confirmAddressTail,
            onValueChange = viewModel::onConfirmAddressTailChanged,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontFamily = FontFamily.Monospace),
            label = { Text("再输入接收地址末 6 位") },
            isError = state.confirmError != null,
            supportingText = state.confirmError?.let { { Text(it, color = RedSell) } },
            singleLine = true,
        )
    }
}
