/*
 * Shows a modal where the user types invitee IDs as free text, then parses them into a list and
 * hands it to onInvite. The caller owns the loading and error state. While isLoading is true, the
 * text field, both buttons and outside-tap dismissal are all disabled. A non-null errorMessage
 * appears in red under the field. The typed text is the only local state, and nothing here clears
 * it after a submit.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.cardBorder
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary

/**
 * Invite member dialog for group chat.
 * Collects one or more invitee userIds, separated by commas, semicolons or
 * new lines. If an entry is a bare number, it is prefixed with "pgold_".
 * Hex addresses (0x...), the canonical "pgold_xxx" form and any other
 * entry are passed on as-is.
 */
@Composable
fun InviteMemberDialog(
    onDismiss: () -> Unit,
    onInvite: (List<String>) -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null
) {
    // Keeps the raw text across recompositions. The field, the confirm button's enabled check and
    // the click-time parser all read it. For example, "12, pgold_a;0xAb\n" splits into "12", "
    // pgold_a", "0xAb" and an empty piece. Trimming and dropping the empty piece then yields
    // pgold_12, pgold_a and 0xAb.
    var addressInput by remember { mutableStateOf("") }

    // A back press or outside tap is ignored while isLoading is true, so the dialog stays open
    // until the caller clears the loading state.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        containerColor = cardBackground,
        title = {
            Text(text = stringResource(R.string.group_invite_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                // The caption above the field comes from a string resource, so its wording depends
                // on locale.
                Text(
                    text = stringResource(R.string.group_invite_hint),
                    color = textSecondary,
                    fontSize = ExchangeStyle.Type.caption
                )

                // Uses the medium spacing token to separate the hint from the input.
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

                // The field is disabled during loading, so the text cannot change between submit
                // and result. Because a newline is a separator, multi-line input is expected, and
                // maxLines caps the visible height at four lines.
                OutlinedTextField(
                    value = addressInput,
                    onValueChange = { addressInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    label = { Text(text = stringResource(R.string.group_invite_label)) },
                    placeholder = { Text(text = stringResource(R.string.group_invite_placeholder)) },
                    maxLines = 4,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = primary,
                        focusedBorderColor = primary,
                        unfocusedBorderColor = cardBorder,
                        focusedLabelColor = primary,
                        unfocusedLabelColor = textSecondary
                    )
                )

                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                // This second hint sits under the field and uses a smaller, muted caption.
                Text(
                    text = stringResource(R.string.group_invite_multiple_hint),
                    color = textMuted,
                    fontSize = ExchangeStyle.Type.captionSmall
                )

                // The error block appears only for a non-null message. An empty string still adds
                // the spacer and an empty Text.
                if (errorMessage != null) {
                    Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.sm))
                    Text(
                        text = errorMessage,
                        color = error,
                        fontSize = ExchangeStyle.Type.caption
                    )
                }

                // When an error and loading are both present, the spinner appears below the error.
                // Its height comes from the extra-large spacing token.
                if (isLoading) {
                    Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.sm))
                    CircularProgressIndicator(
                        modifier = Modifier.height(ExchangeStyle.Spacing.xl),
                        color = primary,
                        strokeWidth = 2.dp
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val userIds = addressInput
                        .split(",", "\n", ";")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .map { v ->
                            when {
                                // Already canonical
                                v.startsWith("pgold_") -> v
                                // Bare number -> pgold_ prefix
                                v.all { it.isDigit() } -> "pgold_$v"
                                // Hex address (0x...) — pass through
                                v.startsWith("0x") || v.startsWith("0X") -> v
                                else -> v
                            }
                        }
                    if (userIds.isNotEmpty()) onInvite(userIds)
                },
                enabled = !isLoading && addressInput.isNotBlank()
            ) {
                // The label colour repeats the button's enabled condition. Input made only of
                // separators, such as ", ;", is not blank, so the button is enabled. Parsing then
                // yields an empty list, and the click does nothing.
                Text(
                    text = stringResource(R.string.group_invite_button),
                    color = if (!isLoading && addressInput.isNotBlank()) primary else textMuted
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading) {
                // Cancel calls onDismiss directly and, like outside dismissal, is blocked while
                // loading.
                Text(text = stringResource(R.string.cancel))
            }
        }
    )
}
