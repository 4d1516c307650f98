/*
 * Renders the exchange wallet from one WalletUiState flow collected from the view model: a header
 * with the total value, a three-tab row whose index picks spot assets, futures balances or the
 * merged history, and two bottom sheets for deposit and withdraw. Each user action goes back to
 * the view model as a call (setTab, setSearch, toggleHideSmall, showDeposit, showWithdraw,
 * dismissSheet, withdraw), and the screen redraws from the state that comes back. Each sheet is
 * composed only while its selected coin in state is non-null. Error and success texts are shown
 * once in a snackbar and then cleared on the view model.
 */
package org.callavia.phoneos.exchange.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.FuturesBalance
import org.callavia.phoneos.exchange.model.TransactionRecord
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * Exchange wallet: total assets, then spot assets (search, hide small), futures balances or the
 * deposit/withdraw history; a deposit sheet shows the coin's address and a withdraw sheet sends.
 */
@Composable
fun ExchangeWalletScreen(viewModel: ExchangeWalletViewModel = hiltViewModel()) {
    // collectAsState recomposes on each new state, so every read below comes from the same
    // snapshot.
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The effect is keyed on the error text, so it restarts only when that text changes.
    // showSnackbar suspends until the snackbar goes away, so clearError runs after it hides.
    // Clearing resets the key to null, which lets the same message show again if it comes back
    // later.
    LaunchedEffect(state.error) { state.error?.let { snackbar.showSnackbar(it); viewModel.clearError() } }
    // Success messages follow the same show-then-clear order as errors.
    LaunchedEffect(state.success) { state.success?.let { snackbar.showSnackbar(it); viewModel.clearSuccess() } }

    // The host renders the remembered SnackbarHostState, so the two effects above can post into
    // it.
    Scaffold(snackbarHost = { ExchangeSnackbarHost(snackbar) }, containerColor = CallaViaTheme.ex.card) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.lg)) {
                Text(stringResource(R.string.exchange_wallet_screen_total_assets), color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption)
                // Two decimals in the default locale, e.g. 1234.5 becomes "1234.50", which the
                // resource then formats into the total line.
                Text(stringResource(R.string.exchange_wallet_screen_total, "%.2f".format(state.totalUsdtValue)),
                    color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.displayLarge, fontWeight = FontWeight.Bold)
            }
            // The order of this list fixes the tab indexes 0, 1 and 2 that the when below relies
            // on, so adding or moving a tab means changing both.
            val tabs = listOf(R.string.exchange_wallet_screen_spot, R.string.exchange_wallet_screen_futures, R.string.exchange_wallet_screen_history)
            TabRow(selectedTabIndex = state.selectedTab, containerColor = CallaViaTheme.ex.card, contentColor = CallaViaTheme.ex.orange) {
                tabs.forEachIndexed { i, res ->
                    Tab(selected = state.selectedTab == i, onClick = { viewModel.setTab(i) },
                        text = { Text(stringResource(res), fontSize = ExchangeStyle.Type.bodySmall) })
                }
            }
            // Any index other than 0 or 1 falls to history, so an out-of-range selectedTab shows
            // history rather than an empty area.
            when (state.selectedTab) {
                0 -> SpotAssets(state, viewModel)
                1 -> FuturesAssets(state.futuresBalances)
                else -> History(state.depositHistory, state.withdrawHistory)
            }
        }
    }

    // The sheets sit outside the Scaffold and depend only on state. dismissSheet is their dismiss
    // handler, so closing goes through the view model.
    state.selectedDepositCoin?.let { coin ->
        WalletSheet(stringResource(R.string.exchange_wallet_screen_deposit) + " " + coin, viewModel::dismissSheet) {
            // The coin match ignores case, so an address listed as "usdt" fits a selected "USDT".
            // If several entries share the coin, the first one wins. With no match, the no-records
            // text stands in for the address.
            val address = state.depositAddresses.firstOrNull { it.coinName.equals(coin, ignoreCase = true) }
            Text(address?.address ?: stringResource(R.string.exchange_wallet_screen_no_records),
                color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
            // The memo line appears only when an address was found and it carries a memo.
            address?.memo?.let { Text(it, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption) }
        }
    }
    state.selectedWithdrawCoin?.let { coin ->
        WalletSheet(stringResource(R.string.exchange_wallet_screen_withdraw) + " " + coin, viewModel::dismissSheet) {
            // These fields are remembered inside the sheet's content, so they last only while the
            // sheet is in composition. Reopening after a dismissal starts them empty.
            var amount by remember { mutableStateOf("") }
            var address by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            // Unlike the deposit lookup, this compares coin names exactly. If no asset matches,
            // the shown balance is 0.
            val available = state.assets.firstOrNull { it.coinName == coin }?.available ?: 0.0
            Text(stringResource(R.string.exchange_wallet_avail_format, "%.6f".format(available)),
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.withdraw_amount_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.withdraw_address_label)) })
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.biz_fund_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            val value = amount.toDoubleOrNull() ?: 0.0
            // The button stays enabled only for a positive amount, a non-blank address, a
            // non-empty password and no request in flight. The address is trimmed before sending,
            // but the password goes exactly as typed.
            PillCtaButton(
                text = stringResource(R.string.exchange_wallet_screen_withdraw),
                onClick = { viewModel.withdraw(coin, value, address.trim(), password) },
                enabled = value > 0 && address.isNotBlank() && password.isNotEmpty() && !state.isLoading,
                loading = state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Search text and the hide-small flag round-trip through the view model. The filtering itself runs
 * here on every composition.
 */
@Composable
private fun SpotAssets(state: WalletUiState, viewModel: ExchangeWalletViewModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = ExchangeStyle.Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = state.searchQuery, onValueChange = viewModel::setSearch, singleLine = true,
            placeholder = { Text(stringResource(R.string.exchange_wallet_screen_search)) },
            modifier = Modifier.weight(1f),
        )
        Checkbox(checked = state.hideSmallBalances, onCheckedChange = { viewModel.toggleHideSmall() })
        Text(stringResource(R.string.exchange_wallet_hide_small), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
    }
    // "Small" is a balance worth under one USDT.
    val shown = state.assets.filter {
        // The trimmed query is matched as a case-insensitive substring of the coin name, so an
        // empty query keeps every coin and " eth" keeps "ETH". With hiding on, a coin worth 0.99
        // drops out and one worth exactly 1.0 stays.
        it.coinName.contains(state.searchQuery.trim(), ignoreCase = true) && (!state.hideSmallBalances || it.usdtValue >= 1.0)
    }
    LazyColumn(contentPadding = PaddingValues(ExchangeStyle.Spacing.lg), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys are coin names, and LazyColumn needs distinct keys, so coin names must be unique
        // within assets.
        items(shown, key = { it.coinName }) { asset -> AssetRow(asset, viewModel) }
    }
}

@Composable
private fun AssetRow(asset: UserAsset, viewModel: ExchangeWalletViewModel) {
    // Each card shows the total in bold, then available and frozen below it, all with six
    // decimals.
    Column(Modifier.fillMaxWidth().background(CallaViaTheme.ex.bg, RoundedCornerShape(ExchangeStyle.cardRadius)).padding(ExchangeStyle.Spacing.md)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(asset.coinName, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("%.6f".format(asset.totalBalance), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
        }
        Row {
            Text(stringResource(R.string.exchange_wallet_avail_format, "%.6f".format(asset.available)),
                color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.micro)
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.exchange_wallet_frozen_format, "%.6f".format(asset.frozen)),
                color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.micro)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 6.dp)) {
            // The deposit and withdraw links appear only when the asset's flags allow them. Each
            // one passes the coin name to the view model, and the matching sheet shows once state
            // carries that coin.
            if (asset.depositEnable) Text(stringResource(R.string.exchange_wallet_action_deposit_label), color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.caption, modifier = Modifier.clickable { viewModel.showDeposit(asset.coinName) })
            if (asset.withdrawEnable) Text(stringResource(R.string.exchange_wallet_action_withdraw_label), color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.caption, modifier = Modifier.clickable { viewModel.showWithdraw(asset.coinName) })
        }
    }
}

@Composable
private fun FuturesAssets(balances: List<FuturesBalance>) {
    LazyColumn(contentPadding = PaddingValues(ExchangeStyle.Spacing.lg), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are addressed by index into balances, so key and contentType are computed from the
        // same list.
        items(
            count = balances.size,
            key = FuturesAssetListKey({ (it as FuturesBalance).coinName }, balances),
            contentType = FuturesAssetListContentType(FuturesAssetListNoContentType, balances),
        ) { i ->
            Column(Modifier.fillMaxWidth().background(CallaViaTheme.ex.bg, RoundedCornerShape(ExchangeStyle.cardRadius))) {
                FuturesBalanceCardContent(balances[i])
            }
        }
    }
}

@Composable
private fun History(deposits: List<TransactionRecord>, withdrawals: List<TransactionRecord>) {
    // Each record is paired with true for a deposit and false for a withdrawal, so every row still
    // knows its kind after the two lists are merged and sorted.
    val records = deposits.map { it to true } + withdrawals.map { it to false }
    // With no records at all, one message is shown and the function returns before any list is
    // built.
    if (records.isEmpty()) {
        Text(stringResource(R.string.exchange_wallet_screen_no_records), color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.bodySmall, modifier = Modifier.padding(ExchangeStyle.Spacing.xl))
        return
    }
    LazyColumn(contentPadding = PaddingValues(ExchangeStyle.Spacing.lg), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Records are sorted newest first by createTime across both lists, e.g. a withdrawal at
        // 300 comes before a deposit at 200. sortedByDescending is stable, so on equal times
        // deposits stay ahead of withdrawals. There is no key, so rows are tracked by position.
        items(records.sortedByDescending { it.first.createTime }) { (r, isDeposit) ->
            Row(Modifier.fillMaxWidth().background(CallaViaTheme.ex.bg, RoundedCornerShape(ExchangeStyle.cardRadius)).padding(ExchangeStyle.Spacing.md)) {
                Text(stringResource(if (isDeposit) R.string.exchange_wallet_record_deposit else R.string.exchange_wallet_record_withdraw) + " " + r.coinName,
                    color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.bodySmall)
                Spacer(Modifier.weight(1f))
                // Deposits get "+" and green, withdrawals get "-" and red, e.g. a 0.5 deposit
                // shows "+0.500000".
                Text((if (isDeposit) "+" else "-") + "%.6f".format(r.amount),
                    color = if (isDeposit) CallaViaTheme.ex.green else CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.bodySmall)
            }
        }
    }
}

/**
 * Both wallet sheets use this wrapper. skipPartiallyExpanded opens the sheet fully, and the
 * trailing spacer keeps the content off the bottom edge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WalletSheet(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xl), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
            content()
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
        }
    }
}
