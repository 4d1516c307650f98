/*
 * Shows a Compose dialog for adding a friend by a numeric userId or an 0x wallet address, with an
 * optional message. Four pieces of remembered state drive the UI: the address and message text,
 * the current validation error, and a preview label. `validateAddress` both checks the trimmed
 * address and writes `addressError`, so every caller of it also updates the error text under the
 * field. Search builds a local preview label, and Send checks the address again before passing the
 * trimmed values to `onSendRequest`. Editing the address clears both the error and the preview.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.cardBorder
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary

/**
 * The dialog never hides itself. Cancel and outside taps call `onDismiss`, and a valid Send calls
 * only `onSendRequest`, so the caller decides when to remove it from composition.
 */
@Composable
fun AddFriendDialog(
    onDismiss: () -> Unit,
    onSendRequest: (address: String, message: String) -> Unit,
    prefilledAddress: String = "",
    onScanQrCode: (() -> Unit)? = null
) {
    // `remember` has no key, so `prefilledAddress` only seeds the first composition. A later
    // change to that argument does not reach the field while the dialog stays composed.
    var address by remember { mutableStateOf(prefilledAddress) }
    var message by remember { mutableStateOf("") }
    // Null means no error. Any non-null text is shown under the address field and turns on its
    // error styling.
    var addressError by remember { mutableStateOf<String?>(null) }
    // A non-null value makes the preview card appear below the address field.
    var searchedUser by remember { mutableStateOf<String?>(null) }

    // Returns whether the trimmed address is accepted, and sets `addressError` as a side effect.
    // The branches are tried in order. "12345" passes as digits. "0x" followed by 40 letters or
    // digits passes as a wallet. "0x123" fails with the length message. "abc" falls through to the
    // generic message.
    fun validateAddress(): Boolean {
        val trimmed = address.trim()
        return when {
            // This must come before the digits branch, because `all` on an empty string returns
            // true and would accept empty input.
            trimmed.isBlank() -> {
                addressError = "Input is required"
                false
            }
            // "userId" (numeric only)
            trimmed.all { it.isDigit() } -> {
                addressError = null
                true
            }
            // "wallet address" (0x + 40 letters or digits)
            trimmed.startsWith("0x") && trimmed.length == 42 && trimmed.removePrefix("0x").all { it.isLetterOrDigit() } -> {
                addressError = null
                true
            }
            // Catches every 0x-prefixed input that failed the branch above, whether by length or
            // by a character after the prefix.
            trimmed.startsWith("0x") -> {
                addressError = "Invalid wallet address (expected 42 characters)"
                false
            }
            else -> {
                addressError = "Enter ProGold userId (digits) or 0x wallet address"
                false
            }
        }
    }

    // Performs no lookup. The label is built only from the validated input. For example, "12345"
    // gives "pgold_12345", and a 42-character address gives "pgold_" plus its last 8 characters.
    // If validation fails, the previous label is left as it is.
    fun searchUser() {
        if (validateAddress()) {
            val trimmed = address.trim()
            // The digit test repeats the branch choice in `validateAddress`, so numeric ids keep
            // their full text and wallet addresses are shortened.
            searchedUser = "pgold_${if (trimmed.all { c -> c.isDigit() }) trimmed else trimmed.takeLast(8)}"
        }
    }

    // `onDismissRequest` fires on back press or an outside tap, and goes to the same callback as
    // Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cardBackground,
        title = {
            Text(
                "Add Friend",
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Each edit clears the error and the preview, so a message or card never refers to
                // text that has since changed.
                OutlinedTextField(
                    value = address,
                    onValueChange = {
                        address = it
                        addressError = null
                        searchedUser = null
                    },
                    placeholder = {
                        Text(
                            "Enter userId or wallet address",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    },
                    isError = addressError != null,
                    supportingText = addressError?.let {
                        {
                            // This lambda exists only while `addressError` is non-null, so the
                            // field reserves no supporting-text space when the input is valid.
                            Text(
                                text = it,
                                color = error,
                                fontSize = ExchangeStyle.Type.captionSmall
                            )
                        }
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        Row {
                            // Runs the same validation as Send. A valid address shows the preview
                            // card, and an invalid one shows the error.
                            IconButton(
                                onClick = { searchUser() },
                                modifier = Modifier.size(36.dp)
                            ) {
                                Icon(
                                    Icons.Default.Search,
                                    contentDescription = "Search",
                                    tint = primary,
                                    modifier = Modifier.size(ExchangeStyle.Spacing.md)
                                )
                            }
                            // The QR button is left out entirely when no scan callback is
                            // supplied.
                            if (onScanQrCode != null) {
                                IconButton(
                                    onClick = { onScanQrCode() },
                                    modifier = Modifier.size(36.dp)
                                ) {
                                    Icon(
                                        Icons.Default.QrCode,
                                        contentDescription = "Scan QR Code",
                                        tint = textSecondary,
                                        modifier = Modifier.size(ExchangeStyle.Spacing.md)
                                    )
                                }
                            }
                        }
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = primary,
                        focusedBorderColor = primary,
                        unfocusedBorderColor = cardBorder,
                        errorBorderColor = error
                    ),
                    textStyle = MaterialTheme.typography.bodySmall.copy(color = textPrimary)
                )

                // Only set by `searchUser` after a successful validation, and cleared again on the
                // next edit.
                if (searchedUser != null) {
                    Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = primary.copy(alpha = 0.05f)
                    ) {
                        Row(
                            modifier = Modifier.padding(ExchangeStyle.Spacing.md),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(
                                modifier = Modifier.size(40.dp),
                                shape = CircleShape,
                                color = primary.copy(alpha = 0.15f)
                            ) {
                                Icon(
                                    Icons.Default.Person,
                                    contentDescription = null,
                                    tint = primary,
                                    modifier = Modifier.padding(ExchangeStyle.Spacing.sm)
                                )
                            }
                            Spacer(modifier = Modifier.width(10.dp))
                            Column {
                                // `searchedUser` is a delegated property, so Kotlin cannot
                                // smart-cast it inside this block. The elvis fallback is needed
                                // for the non-null `text` parameter.
                                Text(
                                    text = searchedUser ?: "",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    color = textPrimary
                                )
                                // Uses the untrimmed `address`, so surrounding spaces count toward
                                // the length. Above 12 characters it shows the first 6 and last 4,
                                // for example "0x1234567890abcdef1234567890abcdef12345678" becomes
                                // "0x1234...5678". Shorter values, such as most userIds, are shown
                                // whole.
                                Text(
                                    text = if (address.length > 12) "${address.take(6)}...${address.takeLast(4)}" else address,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = textMuted,
                                    fontSize = ExchangeStyle.Type.captionSmall
                                )
                            }
                        }
                    }
                }

                // Keeps the same gap above the message field whether or not the preview card is
                // shown.
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

                // The message is never validated, so an empty message is sent as an empty string
                // after trimming.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    placeholder = {
                        Text(
                            "Say something (optional)",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = primary,
                        focusedBorderColor = primary,
                        unfocusedBorderColor = cardBorder
                    ),
                    textStyle = MaterialTheme.typography.bodySmall.copy(color = textPrimary)
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (validateAddress()) {
                        // Validation runs again here because the user can press Send without
                        // pressing Search. A failure only shows the error, and `onSendRequest` is
                        // not called.
                        onSendRequest(address.trim(), message.trim())
                    }
                }
            ) {
                Text(
                    "Send Request",
                    color = primary,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls `onDismiss` directly and discards the typed address and message.
                Text(
                    "Cancel",
                    color = textSecondary
                )
            }
        }
    )
}
