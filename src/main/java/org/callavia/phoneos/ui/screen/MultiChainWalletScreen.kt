/*
 * Renders the multi-chain wallet screen from a view-model UI state snapshot, choosing one of three
 * branches: create or import when there is no wallet, an empty-imported prompt, or the full
 * portfolio view. Remembered local state decides which overlays are shown: the currency sheet, the
 * creation dialog, the import dialog and the sweep confirmation. View-model calls report back
 * through callbacks that set this state, and a non-null value makes its dialog appear. A sweep
 * always goes buildSweepPlan, then the confirmation dialog, then confirmSweep, so nothing is
 * executed until the user confirms the plan that was built.
 */
package org.callavia.phoneos.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.CurrencyBottomSheet
import org.callavia.phoneos.ui.screen.components.copySensitive
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.wallet.EcoViewMode
import org.callavia.phoneos.wallet.WalletCreationResult
import org.callavia.phoneos.wallet.WalletSweepService

/**
 * Multi-chain wallet home: address, portfolio total (a tap picks its currency), per-chain balances, the identity/imported
 * toggle, create and import, the legacy sweep banner, and the Swap / Bridge / Receive / DApp links.
 */
@Composable
fun MultiChainWalletScreen(
    onNavigateToSwap: () -> Unit,
    onNavigateToBridge: () -> Unit,
    onNavigateToAssetDetail: (String) -> Unit,
    onNavigateToReceive: () -> Unit,
    onNavigateToDApp: () -> Unit,
    viewModel: MultiChainWalletViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and every branch below reads fields
    // from this one snapshot.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val ex = CallaViaTheme.ex
    // These are plain remember values, not rememberSaveable, so they are lost if the composition
    // is recreated, for example on rotation. For created, that also drops the open mnemonic
    // dialog.
    var created by remember { mutableStateOf<WalletCreationResult?>(null) }
    var showImport by remember { mutableStateOf(false) }
    // A non-null plan is what shows the sweep confirmation dialog further down; setting it back to
    // null hides the dialog.
    var sweepPlan by remember { mutableStateOf<WalletSweepService.SweepPlan?>(null) }
    var showCurrency by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(ex.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.mcw_title), color = ex.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Renders one pill per enum entry. IDENTITY gets the identity label and every other
            // entry gets the imported label, so a new entry would reuse the imported text.
            EcoViewMode.entries.forEach { mode ->
                val active = ui.ecoMode == mode
                Text(
                    stringResource(if (mode == EcoViewMode.IDENTITY) R.string.eco_mode_identity else R.string.eco_mode_imported),
                    color = if (active) Color.White else ex.textPrimary, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (active) ex.orange else ex.card)
                        .border(1.dp, ex.cardBorder, RoundedCornerShape(50))
                        .clickable { viewModel.setViewMode(mode) }.padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }

        // hasWallet is checked first, so ecoEmptyImported only matters once a wallet exists.
        if (!ui.hasWallet) {
            Text(stringResource(R.string.wallet_create_desc), color = ex.textSecondary, fontSize = 13.sp)
            Button(
                onClick = { viewModel.createWallet { created = it } },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ex.orange, contentColor = Color.White),
            ) { Text(stringResource(R.string.mcw_create_wallet)) }
            OutlinedButton(onClick = { showImport = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.mcw_import_wallet), color = ex.textPrimary)
            }
        } else if (ui.ecoEmptyImported) {
            Text(stringResource(R.string.eco_imported_empty_title), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.eco_imported_empty_desc), color = ex.textSecondary, fontSize = 13.sp)
            // This sets the same showImport flag as the no-wallet branch, so both open the same
            // import dialog.
            OutlinedButton(onClick = { showImport = true }) { Text(stringResource(R.string.mcw_import_wallet), color = ex.textPrimary) }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(ex.card)
                    .border(1.dp, ex.cardBorder, RoundedCornerShape(18.dp)).padding(16.dp),
            ) {
                Text(stringResource(R.string.wallet_total_assets), color = ex.textSecondary, fontSize = 12.sp)
                // Tapping the total only opens the currency sheet; the value changes after
                // selectCurrency updates the state.
                Text(
                    ui.totalPortfolioDisplay, color = ex.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { showCurrency = true },
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        ui.address, color = ex.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.weight(1f),
                    )
                    // The address is copied first and the toast is shown second, using the label
                    // string as the clip label.
                    TextButton(onClick = {
                        context.copySensitive(context.getString(R.string.mcw_wallet_address), ui.address)
                        Toast.makeText(context, context.getString(R.string.mcw_addr_copied), Toast.LENGTH_SHORT).show()
                    }) { Text(stringResource(R.string.mcw_copy_addr), color = ex.orange) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Pairs each label resource with its navigation callback. Weight 1f gives the four
                // buttons equal widths, and maxLines = 1 keeps long labels from wrapping.
                listOf(
                    R.string.action_swap to onNavigateToSwap,
                    R.string.action_bridge to onNavigateToBridge,
                    R.string.action_receive to onNavigateToReceive,
                    R.string.wallet_tab_discover to onNavigateToDApp,
                ).forEach { (label, onClick) ->
                    OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f)) {
                        Text(stringResource(label), fontSize = 12.sp, color = ex.textPrimary, maxLines = 1)
                    }
                }
            }

            // Only the first legacy balance gets a banner, and an empty list shows none.
            ui.legacyBalances.firstOrNull()?.let { legacy ->
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ex.orangeBg).padding(14.dp),
                ) {
                    Text(stringResource(R.string.sweep_banner_title), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(
                        stringResource(R.string.sweep_banner_body_fmt, legacy.amountDisplay, legacy.symbol),
                        color = ex.textSecondary, fontSize = 12.sp,
                    )
                    // The plan arrives through the callback and is stored in sweepPlan, which
                    // opens the confirmation dialog instead of sweeping directly.
                    TextButton(onClick = { viewModel.buildSweepPlan(legacy) { sweepPlan = it } }) {
                        Text(stringResource(R.string.sweep_banner_cta), color = ex.orange)
                    }
                }
            }

            Text(stringResource(R.string.wallet_tab_assets), color = ex.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Cards follow the iteration order of the chainBalances map's values.
            ui.chainBalances.values.forEach { item ->
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ex.card)
                        .border(1.dp, ex.cardBorder, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text(item.chain.name, color = ex.textSecondary, fontSize = 11.sp)
                    // Only the symbol is passed on, so the same symbol on two chains sends the
                    // same argument to the detail screen.
                    AssetRow(item.nativeSymbol, item.nativeBalance) { onNavigateToAssetDetail(item.nativeSymbol) }
                    item.tokenBalances.forEach { token ->
                        AssetRow(token.symbol, token.balance) { onNavigateToAssetDetail(token.symbol) }
                    }
                    // A per-chain error is shown in red under that chain's balances and does not
                    // hide them.
                    item.error?.let { Text(it, color = ex.red, fontSize = 11.sp) }
                }
            }
        }
    }

    // symbolOf returns an empty string for every currency. onSelect closes the sheet before it
    // calls selectCurrency.
    if (showCurrency) {
        CurrencyBottomSheet(
            items = ui.supportedCurrencies, selected = ui.currency, symbolOf = { "" },
            onSelect = { showCurrency = false; viewModel.selectCurrency(it) }, onDismiss = { showCurrency = false },
        )
    }

    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog open
    // and only Done clears it. SecureOn sets the secure window flag on the dialog, which blocks
    // screenshots and screen capture of the address and mnemonic.
    created?.let { result ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.wallet_created)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(result.address, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    Text(result.mnemonic, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
                }
            },
            // The mnemonic is shown once: the dialog drops it when closed.
            confirmButton = { TextButton(onClick = { created = null }) { Text(stringResource(R.string.wallet_done)) } },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
        )
    }

    if (showImport) {
        // This state is remembered inside the if, so it leaves the composition whenever showImport
        // turns false, and the field starts empty the next time the dialog opens.
        var secret by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showImport = false },
            title = { Text(stringResource(R.string.mcw_import_wallet)) },
            text = { OutlinedTextField(value = secret, onValueChange = { secret = it }, minLines = 2) },
            confirmButton = {
                TextButton(onClick = {
                    // Words mean a mnemonic; a single token is a private key.
                    val isMnemonic = secret.trim().any { it.isWhitespace() }
                    viewModel.importWallet(secret, isMnemonic) { address -> if (address != null) showImport = false }
                }) { Text(stringResource(R.string.wallet_action_import)) }
            },
            dismissButton = { TextButton(onClick = { showImport = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }

    sweepPlan?.let { plan ->
        AlertDialog(
            onDismissRequest = { sweepPlan = null },
            title = { Text(stringResource(R.string.sweep_confirm_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each line below is a label string and a value joined by one space.
                    Text(stringResource(R.string.sweep_confirm_from) + " " + plan.fromAddress, fontSize = 12.sp)
                    Text(stringResource(R.string.sweep_confirm_to) + " " + plan.toAddress, fontSize = 12.sp)
                    Text(stringResource(R.string.sweep_confirm_network_fee) + " " + plan.feeDisplay, fontSize = 12.sp)
                    Text(stringResource(R.string.sweep_confirm_receive) + " " + plan.receiveDisplay, fontSize = 12.sp)
                    // When the plan is not executable, blockReason is shown, falling back to the
                    // generic fee message if it is null; the confirm button is disabled in that
                    // case too.
                    if (!plan.executable) Text(plan.blockReason ?: stringResource(R.string.sweep_blocked_fee), color = ex.red, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(enabled = plan.executable, onClick = {
                    sweepPlan = null
                    viewModel.confirmSweep(plan) { r ->
                        val text = if (r.success) context.getString(R.string.sweep_constructed, r.txId)
                        else context.getString(R.string.sweep_failed, r.message)
                        // The toast shows the transaction id on success and the failure message
                        // otherwise, using LENGTH_LONG so the id stays readable.
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                    }
                }) { Text(stringResource(R.string.sweep_confirm_cta)) }
            },
            dismissButton = { TextButton(onClick = { sweepPlan = null }) { Text(stringResource(R.string.sweep_confirm_cancel)) } },
        )
    }
}

/**
 * Draws a full-width tappable row: the symbol takes the leftover width through weight 1f, which
 * pushes the monospace balance to the end.
 */
@Composable
private fun AssetRow(symbol: String, balance: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(symbol, color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(balance, color = CallaViaTheme.ex.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
    }
}
