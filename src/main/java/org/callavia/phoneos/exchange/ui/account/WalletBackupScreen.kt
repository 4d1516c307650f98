/*
 * Renders the wallet backup page, which switches between creating a backup from a PIN and
 * restoring a wallet from pasted backup data plus that PIN. Field text, PIN visibility and the
 * chosen mode live in local Compose state. Progress, outcome and errors come from the view model's
 * uiState flow. The buttons pass the entered values to createBackup or restoreBackup, and the page
 * then redraws from whatever result or error the view model publishes. The PIN text is shared by
 * both modes, so what is typed in one carries over when the user switches chips.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.ui.screen.components.SecureFlagEffect
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * onBack is called only by the toolbar arrow. By default the view model comes from Hilt, scoped to
 * the nearest ViewModelStoreOwner, so the screen keeps the same instance across recompositions.
 */
@Composable
fun WalletBackupScreen(
    onBack: () -> Unit,
    viewModel: WalletBackupViewModel = hiltViewModel(),
) {
    // Block screenshots while the PIN and backup data are on screen.
    SecureFlagEffect()

    // Each new emission recomposes the screen. isLoading, result and error are all read from this
    // one snapshot, so the buttons, spinner and result card stay consistent with each other.
    val uiState by viewModel.uiState.collectAsState()
    // One pin variable backs both the create and the restore PIN fields. These values use remember
    // rather than rememberSaveable, so they reset if the composition is recreated, for example
    // after the activity is rebuilt.
    var pin by remember { mutableStateOf("") }
    // confirmPin only gates the create button; it is never passed to the view model.
    var confirmPin by remember { mutableStateOf("") }
    // showPin only unmasks the first create-mode field; the confirm and restore PIN fields are
    // always masked.
    var showPin by remember { mutableStateOf(false) }
    // Every new composition starts in CREATE mode.
    var mode by remember { mutableStateOf(BackupMode.CREATE) }

    // The page scrolls: on a short screen the filled-in backup data pushes the restore button and the result below
    // the fold, where they would be squeezed to nothing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
            .verticalScroll(rememberScrollState())
            .padding(ExchangeStyle.Spacing.lg),
    ) {
        // Header row: the back arrow sits beside the title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Wallet Backup", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Mode selector
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The two chips act as a toggle over mode; tapping the chip already selected assigns
            // the same value and changes nothing. Each label Text sets its own colour, which takes
            // precedence over the selectedLabelColor and labelColor given in colors.
            FilterChip(
                selected = mode == BackupMode.CREATE,
                onClick = { mode = BackupMode.CREATE },
                label = {
                    Text(
                        "Create Backup",
                        color = if (mode == BackupMode.CREATE) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.18f),
                    selectedLabelColor = CallaViaTheme.ex.orange,
                    containerColor = CallaViaTheme.ex.chipBg,
                    labelColor = CallaViaTheme.ex.textSecondary,
                ),
            )
            FilterChip(
                selected = mode == BackupMode.RESTORE,
                onClick = { mode = BackupMode.RESTORE },
                label = {
                    Text(
                        "Restore",
                        color = if (mode == BackupMode.RESTORE) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.18f),
                    selectedLabelColor = CallaViaTheme.ex.orange,
                    containerColor = CallaViaTheme.ex.chipBg,
                    labelColor = CallaViaTheme.ex.textSecondary,
                ),
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Info card
        Card(
            colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
            shape = RoundedCornerShape(12.dp),
        ) {
            Row(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
                Icon(
                    Icons.Filled.Security,
                    contentDescription = null,
                    tint = CallaViaTheme.ex.orange,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                // Only the wording changes with mode. The statements about encryption are display
                // text and are not enforced by anything on this screen.
                Text(
                    text = if (mode == BackupMode.CREATE) {
                        "Your mnemonic will be encrypted with AES-256-GCM using your PIN. The server never sees your plaintext mnemonic or PIN."
                    } else {
                        "Enter your backup data and the PIN you used during backup to restore your wallet."
                    },
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Each PIN field rejects any edit that would make the text longer than 20 characters
        // rather than truncating it. Pasting 25 characters into an empty field leaves it empty,
        // while typing a 21st character simply has no effect.
        if (mode == BackupMode.CREATE) {
            // PIN input
            OutlinedTextField(
                value = pin,
                onValueChange = { if (it.length <= 20) pin = it },
                label = { Text("Backup PIN (6+ characters)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = if (showPin) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { showPin = !showPin }) {
                        // The icon shows the action a tap will take: VisibilityOff while the PIN
                        // is visible, Visibility while it is masked.
                        Icon(
                            if (showPin) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = "Toggle PIN visibility",
                        )
                    }
                },
            )

            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // This field is always masked, even when showPin is true, so confirmation must be
            // typed without seeing it.
            OutlinedTextField(
                value = confirmPin,
                onValueChange = { if (it.length <= 20) confirmPin = it },
                label = { Text("Confirm PIN") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

            // The button is enabled only when the PIN has at least 6 characters, matches the
            // confirmation exactly, and no request is running. With "123456" in both fields it is
            // enabled. With "12345" in both, or "123456" against "123457", it stays disabled.
            Button(
                onClick = { viewModel.createBackup(pin) },
                modifier = Modifier.fillMaxWidth(),
                enabled = pin.length >= 6 && pin == confirmPin && !uiState.isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CallaViaTheme.ex.orange,
                ),
            ) {
                // While loading, a spinner replaces the label. Because the button is also disabled
                // during loading, a second tap cannot start another request.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = CallaViaTheme.ex.textPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Create Encrypted Backup")
                }
            }
        } else {
            // Restore mode
            var backupData by remember { mutableStateOf("") }

            // backupData is remembered inside the restore branch, so switching to CREATE removes
            // it from composition. Pasted data is discarded and the field is empty again on
            // return. The field wraps between 3 and 5 lines, and its length is not capped.
            OutlinedTextField(
                value = backupData,
                onValueChange = { backupData = it },
                label = { Text("Backup Data") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 5,
                minLines = 3,
            )

            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // This field writes to the same pin as create mode, so a PIN typed there appears here
            // already filled in.
            OutlinedTextField(
                value = pin,
                onValueChange = { if (it.length <= 20) pin = it },
                label = { Text("Backup PIN") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

            // Restore needs non-empty backup data and a PIN of at least 6 characters; no
            // confirmation is asked for. The backup text is sent exactly as entered, including any
            // surrounding whitespace.
            Button(
                onClick = { viewModel.restoreBackup(backupData, pin) },
                modifier = Modifier.fillMaxWidth(),
                enabled = backupData.isNotEmpty() && pin.length >= 6 && !uiState.isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CallaViaTheme.ex.orange,
                ),
            ) {
                // Same loading swap as the create button; both read the single shared isLoading
                // flag.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = CallaViaTheme.ex.textPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Restore Wallet")
                }
            }
        }

        // Result
        uiState.result?.let { result ->
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            // The result card does not depend on mode, so a result from creating a backup stays
            // visible after switching to restore until the view model replaces or clears it. The
            // tint and heading follow result.success: green for success, red for failure.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = if (result.success)
                        CallaViaTheme.ex.green.copy(alpha = 0.1f)
                    else
                        CallaViaTheme.ex.red.copy(alpha = 0.1f),
                ),
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
                    Text(
                        text = if (result.success) "Success" else "Failed",
                        color = if (result.success) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(result.message, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)

                    // The payload block appears only when the view model supplies backup text. Any
                    // non-null value, even an empty one, shows the heading.
                    if (result.backupPayload != null) {
                        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                        Text(
                            "Backup data (save securely):",
                            color = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                        // SelectionContainer lets the user select and copy the payload text, which
                        // is otherwise plain, non-editable Text.
                        SelectionContainer {
                            Text(
                                result.backupPayload,
                                color = CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.micro,
                            )
                        }
                    }
                }
            }
        }

        // Error
        uiState.error?.let { error ->
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            // The error is rendered independently of the result card, so when the view model sets
            // both, both appear one after the other.
            Text(error, color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption)
        }
    }
}
