package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ui.binding.WalletImportEntry
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * Route `exchange_account`: the active wallet of the exchange account and its menu, which switches,
 * creates, imports or deletes wallets (each change signs in again for the new active wallet) and
 * leads to binding or unbinding the old account. Receiving and exporting are the host's routes.
 */
@Composable
fun ExchangeAccountScreen(
    onBack: () -> Unit,
    onNavigateReceive: () -> Unit,
    onExportPrivateKey: () -> Unit,
    onExportMnemonic: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: ExchangeAccountViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    var showMenu by remember { mutableStateOf(false) }
    var showSwitcher by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var advancedOpen by remember { mutableStateOf(false) }
    val importRequested by WalletImportEntry.requested.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadAccountList(); viewModel.loadData() }
    LaunchedEffect(importRequested) { if (importRequested) { showImport = true; WalletImportEntry.consume() } }

    val active = state.accountList.firstOrNull { it.index == state.activeAccountIndex }
    Column(Modifier.fillMaxSize().background(CallaViaTheme.ex.card).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CallaViaTheme.ex.textPrimary) }
        }
        Column(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.lg)) {
            Text(active?.label.orEmpty(), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
            Text(state.walletAddress ?: stringResource(R.string.account_pid_unknown), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            state.userInfo?.let { Text("PID ${it.userId}", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption) }
            OutlinedButton(onClick = { showMenu = true }, Modifier.padding(top = ExchangeStyle.Spacing.md)) {
                Text(stringResource(R.string.account_menu_title))
            }
        }
        SectionTitle(R.string.account_section_advanced) {
            IconButton(onClick = { advancedOpen = !advancedOpen }) {
                Icon(
                    if (advancedOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    stringResource(R.string.account_advanced_expand_cd),
                    tint = CallaViaTheme.ex.textSecondary,
                )
            }
        }
        if (advancedOpen) {
            Text(
                stringResource(R.string.account_advanced_warning),
                Modifier.padding(horizontal = ExchangeStyle.Spacing.lg),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
            )
            AccountRow(stringResource(R.string.account_advanced_open_dev)) { onNavigate("settings") }
        }
    }

    if (showMenu) {
        WalletMenuBottomSheet(
            activeAddress = state.walletAddress,
            walletCount = state.accountList.size,
            onNavigateReceive = { showMenu = false; onNavigateReceive() },
            onSwitchWallet = { showMenu = false; showSwitcher = true },
            onBindProGold = { showMenu = false; scope.launch(block = emitNavigateToBinding()) },
            onUnbindProGold = { showMenu = false; scope.launch(block = emitNavigateToUnbind()) },
            onNewWallet = { showMenu = false; viewModel.createWallet() },
            onImportWallet = { showMenu = false; showImport = true },
            onExportPrivateKey = { showMenu = false; onExportPrivateKey() },
            onExportMnemonic = { showMenu = false; onExportMnemonic() },
            onDeleteWallet = { showMenu = false; showDelete = true },
            onDismiss = { showMenu = false },
        )
    }
    if (showSwitcher) {
        WalletSwitcherBottomSheet(
            items = state.accountList.map {
                WalletSwitcherItem(it.index, it.label, it.address, it.index == state.activeAccountIndex, it.isAsset, it.isSol, it.isImported)
            },
            isSwitching = state.isSwitching,
            canAddMore = state.accountList.size < 10,
            onPick = { viewModel.switchAccount(it) },
            onNew = { showSwitcher = false; viewModel.createWallet() },
            onImport = { showSwitcher = false; showImport = true },
            onDismiss = { showSwitcher = false },
        )
    }
    if (showImport) {
        val limit = stringResource(R.string.account_wallet_limit_reached_format, 10)
        ImportWalletBottomSheet(
            isImporting = state.isImporting,
            errorMessage = state.error?.let { if (it == "wallet_limit_reached") limit else it },
            onImportMnemonic = { viewModel.importMnemonicAndSwitch(it) { showImport = false } },
            onImportPrivateKey = { hex -> scope.launch { viewModel.importPrivateKeyAndSwitch("ExchangeAccount", hex) { showImport = false } } },
            onClearError = { viewModel.clearError() },
            onDismiss = { showImport = false },
        )
    }
    if (showDelete && active != null) {
        DeleteWalletConfirmDialog(
            expectedLabel = active.label,
            onConfirm = { showDelete = false; viewModel.deleteWallet(active.index) },
            onDismiss = { showDelete = false },
        )
    }
}

/** A section's title, with [trailing] at its end. */
@Composable
private fun SectionTitle(title: Int, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = ExchangeStyle.Spacing.lg, top = ExchangeStyle.Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(title), Modifier.weight(1f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
        trailing()
    }
}

/** One row of a section: [title], [value] at its end, and [onClick] when the row is tapped. */
@Composable
private fun AccountRow(title: String, value: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
        Text(value, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
    }
}
