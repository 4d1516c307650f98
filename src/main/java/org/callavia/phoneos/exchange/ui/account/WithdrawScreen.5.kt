/*
 * Builds Compose pieces of the withdraw flow: a horizontal chip row for choosing a coin, the
 * submit and cancel buttons of the withdraw confirmation, a bottom sheet listing coins and a
 * bottom sheet around the address book. Each piece reads WithdrawUiState or its own parameters and
 * sends user actions back through WithdrawViewModel methods or the passed callbacks, so selection
 * and submission state are kept in the view model, not here. Both sheets forward dismiss requests
 * to onDismiss, and the caller decides whether the sheet leaves composition.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.CoinAddressBean
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.SpacingTokens
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Shows a placeholder line while assets preload or coins are not loaded, and otherwise one chip
 * per coin. All chips are enabled or disabled together through coinSelectable.
 */
@Composable
private fun WithdrawCoinScroll(
    state: WithdrawUiState,
    viewModel: WithdrawViewModel,
    coinsLoaded: Boolean,
    coinSelectable: Boolean,
) {
    // Either flag alone keeps the placeholder, so chips appear only once preloading is over and
    // coinsLoaded is true.
    if (state.isPreloading || !coinsLoaded) {
        Box(Modifier.height(SpacingTokens.TouchTargetMin), contentAlignment = Alignment.Center) {
            Text(
                stringResource(R.string.withdraw_preloading_assets),
                color = CallaViaTheme.ex.textTertiary,
                fontSize = ExchangeStyle.Type.caption,
            )
        }
    } else {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
        ) {
            // state.coins is deduplicated by coinName here, since LazyRow rejects a repeated key.
            items(state.coins.distinctBy { it.coinName }, key = { it.coinName }) { coin ->
                val selected = state.selectedCoin == coin.coinName
                // Tapping the selected chip passes null to selectCoin, which clears the choice,
                // while tapping another chip passes its coinName. Selection is compared by
                // coinName, so entries dropped by distinctBy never get a chip of their own.
                ElevatedFilterChip(
                    selected = selected,
                    enabled = coinSelectable,
                    onClick = { viewModel.selectCoin(if (selected) null else coin.coinName) },
                    label = { Text(UiText.coinWithdrawLabel(coin), fontSize = ExchangeStyle.Type.body) },
                    colors = FilterChipDefaults.elevatedFilterChipColors(
                        selectedContainerColor = CallaViaTheme.ex.orange,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }
    }
}

/**
 * The submit button is enabled only when matched is true and state.isSubmitting is false. While a
 * submission runs it is passed loading = true and enabled = false, so confirmAndSubmit is not
 * offered a second time from this button.
 */
@Composable
private fun ColumnScope.WithdrawConfirmDialogContent(
    viewModel: WithdrawViewModel,
    matched: Boolean,
    state: WithdrawUiState,
) {
    PillCtaButton(
        text = "确认提币",
        onClick = { viewModel.confirmAndSubmit() },
        enabled = matched && !state.isSubmitting,
        loading = state.isSubmitting,
    )
    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
    TextButton(
        onClick = { viewModel.dismissConfirm() },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.action_cancel))
    }
}

@Composable
private fun WithdrawCoinSheet(
    coins: List<org.callavia.phoneos.exchange.model.CoinConfig>,
    selected: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet at full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        Text(
            text = stringResource(R.string.withdraw_select_coin),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = ExchangeStyle.Spacing.md),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp),
        ) {
            // Coins are deduplicated ignoring case, using Locale.ROOT so the comparison does not
            // depend on the device language. For example, of "usdt" followed by "USDT" only "usdt"
            // is kept. Kept names differ once uppercased, so they also differ as written, which
            // makes the raw coinName a unique key.
            items(coins.distinctBy { it.coinName.uppercase(Locale.ROOT) }, key = { it.coinName }) { coin ->
                WithdrawCoinItem(coin, onPick, selected)
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}

@Composable
private fun WithdrawAddressBookSheet(
    coin: String?,
    loading: Boolean,
    addresses: List<CoinAddressBean>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        // The content gets onPick but not onDismiss, so closing the sheet after a pick is left to
        // the caller's onPick handler.
        WithdrawAddressBookSheetContent(
            coin = coin,
            loading = loading,
            addresses = addresses,
            onPick = onPick,
        )
    }
}
