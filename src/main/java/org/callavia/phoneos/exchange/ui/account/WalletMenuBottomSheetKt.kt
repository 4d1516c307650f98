/*
 * Renders the body of the wallet-import sheet as one scrollable column with a mnemonic tab and an
 * optional private-key tab. The caller owns all state: it passes the text, tab and acknowledgement
 * as MutableState values that this code writes to, and passes already-computed results (word
 * count, validity, key-type flags, raw and cleaned key) that this code only reads. Every edit and
 * every tab switch calls onClearError, so a stale error message disappears as soon as the user
 * changes input. The import button is enabled only when the current tab's inputs pass. On tap it
 * hands the text to exactly one of three import callbacks.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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

import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Content of the import-wallet bottom sheet: the mnemonic and private-key tabs, their fields and
// warnings, the risk checkbox and the import button.
@Composable
fun ColumnScope.ImportWalletSheetContent(
    mnemonicText: MutableState<String>,
    selectedTab: MutableState<Int>,
    isImporting: Boolean,
    errorMessage: String?,
    onClearError: () -> Unit,
    onImportMnemonic: (String) -> Unit,
    privateKeyTabEnabled: Boolean,
    onImportPrivateKey: (String) -> Unit,
    onImportSolanaKey: (String) -> Unit,
    pkText: MutableState<String>,
    pkRiskAck: MutableState<Boolean>,
    mnemonicWords: Int,
    mnemonicValid: Boolean,
    pkIsSol: Boolean,
    pkIsHex64: Boolean,
    pkValid: Boolean,
    pkRaw: String,
    pkClean: String,
) {
    // The column scrolls vertically because the multi-line field, the warnings and the error text
    // together can be taller than the sheet. The scroll position is remembered across
    // recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ExchangeStyle.Spacing.pageHorizontal)
            .padding(bottom = ExchangeStyle.Spacing.xxl),
    ) {
        Text(
            text = stringResource(R.string.account_import_title),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.md),
        )
        // Tab index 0 is the mnemonic and index 1 is the private key. selectedTab.value drives
        // both the highlighted tab and which input branch renders below.
        TabRow(
            selectedTabIndex = selectedTab.value,
            containerColor = CallaViaTheme.ex.card,
            contentColor = CallaViaTheme.ex.orange,
        ) {
            Tab(
                selected = selectedTab.value == 0,
                onClick = { selectedTab.value = 0; onClearError() },
                text = { Text(stringResource(R.string.account_import_tab_mnemonic), fontSize = ExchangeStyle.Type.body, color = if (selectedTab.value == 0) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary) },
                selectedContentColor = CallaViaTheme.ex.orange,
                unselectedContentColor = CallaViaTheme.ex.textSecondary,
            )
            // The private-key tab is added only when the caller enables it. Otherwise the row
            // holds just the mnemonic tab.
            if (privateKeyTabEnabled) {
                Tab(
                    selected = selectedTab.value == 1,
                    onClick = { selectedTab.value = 1; onClearError() },
                    text = { Text(stringResource(R.string.account_import_tab_private_key), fontSize = ExchangeStyle.Type.body, color = if (selectedTab.value == 1) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary) },
                    selectedContentColor = CallaViaTheme.ex.orange,
                    unselectedContentColor = CallaViaTheme.ex.textSecondary,
                )
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        // The test is against 0 only, so any other tab value renders the private-key inputs.
        if (selectedTab.value == 0) {
            // The mnemonic field grows from three to five lines with a 100dp minimum height. It is
            // disabled while an import runs, so the text cannot change mid-import. The Password
            // keyboard type asks the IME for password-style input. No visual transformation is
            // set, so the words stay readable on screen.
            OutlinedTextField(
                value = mnemonicText.value,
                onValueChange = { mnemonicText.value = it; onClearError() },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp),
                enabled = !isImporting,
                label = { Text(stringResource(R.string.account_import_tab_mnemonic)) },
                singleLine = false,
                maxLines = 5,
                minLines = 3,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CallaViaTheme.ex.orange,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                ),
            )
            // Word count indicator
            if (mnemonicText.value.isNotBlank()) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                // The count shown is the caller's mnemonicWords, not a count taken here. The text
                // turns green only when the caller reports mnemonicValid. For example, with 11
                // words and mnemonicValid false it stays in the secondary colour.
                Text(
                    text = stringResource(R.string.account_import_word_count_format, mnemonicWords),
                    color = if (mnemonicValid) CallaViaTheme.ex.green else CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
        } else {
            // Private Key tab
            OutlinedTextField(
                value = pkText.value,
                onValueChange = { pkText.value = it; onClearError() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isImporting,
                label = { Text(stringResource(R.string.account_import_tab_private_key)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CallaViaTheme.ex.orange,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                ),
            )
            // The detection pill appears only for non-blank input that the caller recognised as
            // one of the two key formats. If both flags were true, the Solana label wins because
            // pkIsSol is checked first.
            if (pkText.value.isNotBlank() && (pkIsSol || pkIsHex64)) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                val pillText = stringResource(
                    if (pkIsSol) R.string.account_import_pk_detected_sol
                    else R.string.account_import_pk_detected_evm
                )
                Text(pillText, color = CallaViaTheme.ex.green, fontSize = ExchangeStyle.Type.captionSmall)
            }
            // The leak warning is always shown on this tab, whether or not the key is valid.
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // Warning
            Text(
                text = stringResource(R.string.account_import_pk_leak_warning),
                color = CallaViaTheme.ex.red,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
            // Risk acknowledgement checkbox
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isImporting) { pkRiskAck.value = !pkRiskAck.value }
                    .padding(vertical = ExchangeStyle.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the checkbox or anywhere on the enclosing row writes the same pkRiskAck
                // state. The row toggles the current value, while the checkbox sets the value it
                // reports. Both are disabled during an import.
                Checkbox(
                    checked = pkRiskAck.value,
                    onCheckedChange = { pkRiskAck.value = it },
                    enabled = !isImporting,
                    colors = CheckboxDefaults.colors(checkedColor = CallaViaTheme.ex.orange),
                )
                Text(
                    stringResource(R.string.account_import_pk_risk_ack),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
        }
        // Error display
        if (!errorMessage.isNullOrBlank()) {
            // The message is shown only when it is neither null nor blank. An empty string
            // therefore hides it, just as null does.
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            Text(errorMessage, color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.captionSmall)
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.ctaTopGap))
        // Compute gate for import button
        val canImport = !isImporting && if (selectedTab.value == 0) mnemonicValid else pkValid && pkRiskAck.value
        // canImport requires that no import is running. On the mnemonic tab it then needs only
        // mnemonicValid. Because the else branch of the if expression is pkValid &&
        // pkRiskAck.value, the private-key tab needs both a valid key and a ticked checkbox. For
        // example, if pkValid is true but the checkbox is unticked, the button stays disabled.
        Button(
            onClick = {
                if (selectedTab.value == 0) onImportMnemonic(mnemonicText.value)
                else {
                    // Solana keys are passed as the raw input, while every other key goes to
                    // onImportPrivateKey in its cleaned form. The choice depends only on pkIsSol,
                    // so a key with neither flag set would still go to onImportPrivateKey,
                    // although canImport normally keeps the button disabled then.
                    if (pkIsSol) onImportSolanaKey(pkRaw) else onImportPrivateKey(pkClean)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(ExchangeStyle.pillHeight),
            enabled = canImport,
            shape = RoundedCornerShape(ExchangeStyle.pillRadius),
            colors = ButtonDefaults.buttonColors(
                containerColor = CallaViaTheme.ex.orange,
                disabledContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.4f),
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            // While importing, a small white spinner replaces the label, and the button is
            // disabled by canImport. Together these prevent a second tap from starting another
            // import.
            if (isImporting) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.account_import_action), color = Color.White, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
