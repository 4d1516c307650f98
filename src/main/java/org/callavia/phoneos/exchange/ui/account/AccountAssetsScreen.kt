/*
 * Lists the exchange account's coin balances from AccountDetailViewModel state and routes per-coin
 * actions to navigation callbacks. Mode, search text and the single expanded coin live in
 * remember. Balances, totals, login and paging flags come from the view model's state flow. Assets
 * load once on entry, more spot pages load from a button at the list's end, and an expanded row
 * shows six buttons that each pass the coin name on.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * The exchange account's assets: totals in OZ and CNY, spot or fiat balances with a search, and
 * per coin the deposit, withdraw, transfer, fiat transfer, C2C and history actions.
 */
@Composable
fun AccountAssetsScreen(
    onBack: () -> Unit,
    onNavigateDeposit: (String) -> Unit,
    onNavigateWithdraw: (String) -> Unit,
    onNavigateInternalTransfer: (String) -> Unit,
    onNavigateFiatTransfer: (String) -> Unit,
    onNavigateC2CTransfer: (String) -> Unit,
    onNavigateTxHistory: (String) -> Unit,
    showBackButton: Boolean = true,
    viewModel: AccountDetailViewModel = hiltViewModel(),
) {
    // Every emitted state recomposes the screen, and all balances and flags below read this
    // snapshot.
    val state by viewModel.state.collectAsState()
    // Remembered values survive recomposition but not a configuration change.
    var fiatMode by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Coin name of the one expanded row, or null when all rows are collapsed. Opening a row closes
    // any other.
    var openCoin by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so loadAssets runs once when the screen enters composition. It runs again
    // only if the screen leaves and re-enters.
    LaunchedEffect(Unit) { viewModel.loadAssets() }

    val assets = if (fiatMode) state.fiatAssets else state.assets
    // Case-insensitive substring match on the trimmed query, so " bt" matches "BTC", and a blank
    // query keeps everything. Only loaded assets are searched.
    val shown = assets.filter { query.isBlank() || it.coinName.contains(query.trim(), ignoreCase = true) }

    Column(Modifier.fillMaxSize().background(CallaViaTheme.ex.card)) {
        if (showBackButton) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CallaViaTheme.ex.textPrimary) }
        }
        Column(Modifier.padding(ExchangeStyle.Spacing.lg)) {
            val total = if (fiatMode) state.fiatTotalOz else state.assetTotalOz
            val cny = if (fiatMode) state.fiatCnyTotal else state.assetCnyTotal
            Text(stringResource(R.string.account_assets_total_label_format, "OZ"), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            // formatAmount prints eight decimals, then trims zeros and a bare separator. For
            // example, 1000.0 becomes "1000." then "1000", and 0.123456789 rounds to "0.12345679".
            Text(formatAmount(total), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.displayLarge, fontWeight = FontWeight.Bold)
            // Two decimals in the default locale, e.g. 1234.567 shows 1234.57.
            Text(stringResource(R.string.account_assets_approx_format, "%.2f".format(cny)), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            Row(horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) {
                // Switching mode also clears openCoin, so no row starts expanded in the other
                // list.
                FilterChip(selected = !fiatMode, onClick = { fiatMode = false; openCoin = null }, label = { Text(stringResource(R.string.account_assets_mode_spot)) })
                FilterChip(selected = fiatMode, onClick = { fiatMode = true; openCoin = null }, label = { Text(stringResource(R.string.account_assets_mode_fiat)) })
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text(stringResource(R.string.account_assets_search_hint)) },
            )
        }
        when {
            // Shown only when logged out, with nothing loaded and no load running. Logged out with
            // assets still in state falls through to the list.
            !state.isLoggedIn && assets.isEmpty() && !state.isLoading -> Text(
                stringResource(R.string.account_assets_login_cta),
                Modifier.padding(ExchangeStyle.Spacing.lg),
                color = CallaViaTheme.ex.orange,
            )
            // Reached only by a non-blank query with no match. An empty list with a blank query
            // goes to the else branch and renders an empty LazyColumn.
            shown.isEmpty() && query.isNotBlank() -> Text(
                stringResource(R.string.account_assets_search_not_found_format, query.trim()),
                Modifier.padding(ExchangeStyle.Spacing.lg),
                color = CallaViaTheme.ex.textSecondary,
            )
            else -> LazyColumn(Modifier.fillMaxWidth()) {
                // Coin names are item keys, so they must be unique within the list, because
                // LazyColumn throws on duplicate keys.
                items(shown, key = { it.coinName }) { asset ->
                    AssetRow(asset, open = openCoin == asset.coinName, onToggle = {
                        openCoin = if (openCoin == asset.coinName) null else asset.coinName
                    }) {
                        // Captured per row, so each button passes this row's coin rather than
                        // whatever openCoin later holds.
                        val coin = asset.coinName
                        AssetAction(R.string.account_assets_action_deposit) { onNavigateDeposit(coin) }
                        AssetAction(R.string.account_assets_action_withdraw) { onNavigateWithdraw(coin) }
                        AssetAction(R.string.account_assets_action_transfer) { onNavigateInternalTransfer(coin) }
                        AssetAction(R.string.account_assets_action_fiat_transfer) { onNavigateFiatTransfer(coin) }
                        AssetAction(R.string.account_assets_action_c2c) { onNavigateC2CTransfer(coin) }
                        AssetAction(R.string.account_assets_action_history) { onNavigateTxHistory(coin) }
                    }
                }
                // Offered only for spot assets with more pages and no search active.
                if (!fiatMode && state.assetsHasMore && query.isBlank()) {
                    item {
                        // Disabled while a page loads, so taps during the load are ignored.
                        TextButton(onClick = { viewModel.loadMoreAssets() }, Modifier.fillMaxWidth(), enabled = !state.assetsLoadingMore) {
                            Text(stringResource(R.string.account_assets_load_more), color = CallaViaTheme.ex.orange)
                        }
                    }
                }
            }
        }
    }
}

/** One coin: name and total, available and frozen; tapping it opens its actions. */
@Composable
private fun AssetRow(asset: UserAsset, open: Boolean, onToggle: () -> Unit, actions: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onToggle)
            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(asset.coinName, Modifier.weight(1f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.SemiBold)
            // The row total is available plus frozen, e.g. 1.5 and 0.25 show "1.75".
            Text(formatAmount(asset.available + asset.frozen), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
        }
        Row {
            Text("${stringResource(R.string.account_assets_row_available)} ${formatAmount(asset.available)}", Modifier.weight(1f), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            Text("${stringResource(R.string.account_assets_row_frozen)} ${formatAmount(asset.frozen)}", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        }
        if (open) {
            // FlowRow wraps the buttons onto further lines when they exceed the width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) { actions() }
        }
    }
}

@Composable
private fun AssetAction(label: Int, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.padding(top = 4.dp)) {
        Text(stringResource(label), fontSize = ExchangeStyle.Type.caption, color = CallaViaTheme.ex.textPrimary)
    }
}

/** Up to 8 decimals without trailing zeros; 0 shows as "0". */
private fun formatAmount(v: Double): String = "%.8f".format(v).trimEnd('0').trimEnd('.', ',')
