package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Asks the user to type the wallet's label back (surrounding whitespace is
 * ignored) before the delete action is enabled.
 */
@Composable
fun DeleteWalletConfirmDialog(
    expectedLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the typed text across configuration changes. The field starts empty,
    // so the action starts disabled unless expectedLabel is blank.
    var input by rememberSaveable { mutableStateOf("") }
    // This is recomputed on every recomposition. Both sides are trimmed but case still matters: "
    // Main " matches "Main", while "main" does not.
    val matches = input.trim() == expectedLabel.trim()
    // Dismissing the dialog and tapping Cancel both call onDismiss. Only the enabled action calls
    // onConfirm.
    ExchangeCustomDialog(
        onDismiss = onDismiss,
        title = stringResource(org.callavia.phoneos.R.string.account_delete_confirm_title),
        content = {
            Text(
                text = stringResource(org.callavia.phoneos.R.string.account_delete_confirm_hint, expectedLabel),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.caption,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            OutlinedTextField(
                value = input,
                // Input is capped at 16 characters.
                onValueChange = { input = it.take(16) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Label") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CallaViaTheme.ex.orange,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                ),
            )
        },
        buttons = {
            PillCtaButton(
                text = stringResource(org.callavia.phoneos.R.string.account_delete_confirm_action),
                onClick = onConfirm,
                enabled = matches,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                // The platform's cancel string already comes in the device language, so no app
                // string is needed.
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}
