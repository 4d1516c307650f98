package org.callavia.phoneos.exchange.ui.account

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 导入钱包的独立底部弹窗，2 个 tab：助记词 / 私钥。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportWalletBottomSheet(
    isImporting: Boolean,
    errorMessage: String?,
    onImportMnemonic: (mnemonic: String) -> Unit,
    onImportPrivateKey: (hex: String) -> Unit,
    onImportSolanaKey: (base58: String) -> Unit = {},
    privateKeyTabEnabled: Boolean = true,
    onClearError: () -> Unit,
    onDismiss: () -> Unit
) {
    val selectedTabState = rememberSaveable { mutableStateOf(0) }
    val mnemonicTextState = rememberSaveable { mutableStateOf("") }
    val pkTextState = rememberSaveable { mutableStateOf("") }
    val pkRiskAckState = rememberSaveable { mutableStateOf(false) }
    val mnemonicText by mnemonicTextState
    val pkText by pkTextState

    val mnemonicWordCount = remember(mnemonicText) {
        // Blank input counts as 0 words because the empty split piece is filtered out.
        mnemonicText.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.size
    }
    // Only the BIP-39 phrase lengths are accepted.
    val mnemonicValid = mnemonicWordCount in setOf(12, 15, 18, 21, 24)

    // One leading "0x" or "0X" is stripped, so a 66-character "0x"-prefixed key leaves the 64 hex
    // digits.
    val pkClean = pkText.trim().removePrefix("0x").removePrefix("0X")
    val pkIsHex64 = pkClean.length == 64 && pkClean.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
    // Also accept a base58 Solana secret key
    val pkTrimmedRaw = pkText.trim()
    // Checked only when the hex test fails, so one input never counts as both kinds; a trimmed
    // input of 40 to 90 letters or digits without a lowercase "0x" prefix passes.
    val pkIsSolana64 = !pkIsHex64 && !pkTrimmedRaw.startsWith("0x") &&
        pkTrimmedRaw.length in 40..90 &&
        pkTrimmedRaw.all { it.isLetterOrDigit() }   // base58/base64 字符集（宽松校验）
    val pkValid = pkIsHex64 || pkIsSolana64

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val ex = CallaViaTheme.ex

    ModalBottomSheet(
        onDismissRequest = { if (!isImporting) onDismiss() },
        sheetState = sheetState,
        containerColor = ex.card,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // Sheet content: tabs, input fields and import actions
        ImportWalletSheetContent(isImporting, mnemonicTextState, onClearError, mnemonicWordCount, mnemonicValid, pkTextState, pkIsSolana64, pkIsHex64, pkRiskAckState, errorMessage, pkValid, selectedTabState, onImportMnemonic, onImportSolanaKey, pkTrimmedRaw, onImportPrivateKey, pkClean, privateKeyTabEnabled, this)
    }
}
