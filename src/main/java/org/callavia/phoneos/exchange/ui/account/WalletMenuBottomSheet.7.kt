package org.callavia.phoneos.exchange.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import org.callavia.phoneos.ui.screen.components.copySensitive

// Click and input handlers used by ImportWalletBottomSheet.
private fun selectMnemonicTab(onClearError: () -> Unit, selectedTab: MutableState<Int>) {
    // Switching tabs clears any error left by the other tab's input.
    selectedTab.value = 0
    onClearError()
}

private fun selectPrivateKeyTab(onClearError: () -> Unit, selectedTab: MutableState<Int>) {
    selectedTab.value = 1
    onClearError()
}

private fun onMnemonicTextChange(onClearError: () -> Unit, mnemonicText: MutableState<String>, it: String) {
    mnemonicText.value = it
    onClearError()
}

private fun onPkTextChange(onClearError: () -> Unit, pkText: MutableState<String>, it: String) {
    // The key is trimmed on every keystroke, while the mnemonic keeps its spaces until submit.
    pkText.value = it.trim()
    onClearError()
}

// Tab 0 imports the mnemonic; otherwise the key goes to the Solana or the regular private key import.
private fun submitImport(
    onImportMnemonic: (String) -> Unit,
    pkIsSol: Boolean,
    onImportSolanaKey: (String) -> Unit,
    pkRaw: String,
    onImportPrivateKey: (String) -> Unit,
    pkClean: String,
    selectedTab: MutableState<Int>,
    mnemonicText: MutableState<String>
) {
    if (selectedTab.value == 0) {
        onImportMnemonic(mnemonicText.value.trim())
    } else if (pkIsSol) {
        // A Solana key goes through as pkRaw, not the cleaned form used for other keys.
        onImportSolanaKey(pkRaw)
    } else {
        onImportPrivateKey(pkClean)
    }
}

// Copies the wallet address through the secure clipboard helper.
fun copyToClipboard(context: Context, text: String) {
    context.copySensitive("wallet_address", text, 0L)
}
