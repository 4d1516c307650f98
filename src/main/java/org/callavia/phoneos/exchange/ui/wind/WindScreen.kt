/*
 * Draws the wind screen from one WindUiState flow: an earnings card with a withdraw-to-spot
 * button, a scrolling list of product cards, and two modal sheets, one to buy the selected product
 * and one listing active orders. Taps go to the view model (openOrders, select, withdraw,
 * purchase, closePurchase, closeOrders), and the screen shows or hides each sheet by reading
 * showPurchaseSheet, selected and showOrdersSheet from state. windMessage turns the view model's
 * toast keys into strings and shows any other text as is. Money amounts go through one
 * four-decimal formatter.
 */
package org.callavia.phoneos.exchange.ui.wind

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WindEarnings
import org.callavia.phoneos.exchange.model.WindProduct
import org.callavia.phoneos.ui.screen.components.ExchangeSecondaryButton
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * Wind (copy/earn) tab: realtime earnings with withdraw to spot, the product cards, the purchase
 * sheet and the sheet of active orders.
 */
@Composable
fun WindScreen(viewModel: WindViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The VM stores toast keys; an error holds either a key or the server's own message.
    val message = (state.toast ?: state.error)?.let { windMessage(it) }
    // The effect is keyed on the resolved text, and a toast wins over an error when both are set.
    // Only clearToast is called here, whichever of the two produced the message.
    LaunchedEffect(message) {
        message?.let { snackbar.showSnackbar(it); viewModel.clearToast() }
    }

    // The whole column scrolls as one, and products are laid out with a plain forEach, so every
    // card is composed at once rather than lazily.
    Scaffold(snackbarHost = { ExchangeSnackbarHost(snackbar) }, containerColor = CallaViaTheme.ex.card) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(horizontal = ExchangeStyle.Spacing.lg),
        ) {
            Row(Modifier.fillMaxWidth().padding(vertical = ExchangeStyle.Spacing.md)) {
                Text(stringResource(R.string.wind_title), color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The orders link only calls openOrders. The orders sheet below appears once state
                // sets showOrdersSheet.
                Text(stringResource(R.string.wind_my_orders), color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.caption, modifier = Modifier.clickable { viewModel.openOrders() })
            }
            // Null earnings are replaced by a default WindEarnings, so the card always renders.
            // isWithdrawing both disables and spins the button.
            EarningsCard(state.earnings ?: WindEarnings(), state.isWithdrawing) { viewModel.withdraw() }
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            // The empty message waits for loading to finish, so it does not flash during a load
            // that has not returned yet.
            if (state.products.isEmpty() && !state.loading) {
                Text(stringResource(R.string.wind_no_products), color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall, modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.xl))
            }
            state.products.forEach { product ->
                ProductCard(product) { viewModel.select(product) }
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            }
        }
    }

    // Copying to a local val lets the null check below smart-cast it for use inside the lambda. A
    // property read through the state delegate cannot be smart-cast.
    val selected = state.selected
    if (state.showPurchaseSheet && selected != null) {
        // The purchase sends the product id as text and the level, or an empty string when level
        // is null, together with the password typed in the sheet.
        PurchaseSheet(selected, state, onDismiss = { viewModel.closePurchase() }) { password ->
            viewModel.purchase(selected.id.toString(), selected.level ?: "", password)
        }
    }
    if (state.showOrdersSheet) OrdersSheet(state.activeOrders) { viewModel.closeOrders() }
}

@Composable
private fun windMessage(key: String): String = when (key) {
    WindViewModel.TOAST_PURCHASE_SUCCESS -> stringResource(R.string.wind_toast_purchase_success)
    WindViewModel.TOAST_PURCHASE_FAILED -> stringResource(R.string.wind_toast_purchase_failed)
    WindViewModel.TOAST_WITHDRAW_SUCCESS -> stringResource(R.string.wind_toast_withdraw_success)
    WindViewModel.TOAST_WITHDRAW_QUEUED -> stringResource(R.string.wind_withdraw_queued)
    WindViewModel.TOAST_WITHDRAW_PARTIAL -> stringResource(R.string.wind_withdraw_partial)
    else -> key
}

/**
 * Four decimals in the default locale with half-up rounding, e.g. 1.23456 becomes "1.2346".
 */
private fun amount(v: Double) = "%.4f".format(v)

@Composable
private fun EarningsCard(e: WindEarnings, isWithdrawing: Boolean, onWithdraw: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(CallaViaTheme.ex.bg, RoundedCornerShape(ExchangeStyle.cardRadius))
            .padding(ExchangeStyle.Spacing.lg),
    ) {
        Text(stringResource(R.string.wind_realtime_balance), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        Text(amount(e.realTimeBalance), color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.displayLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        // The per-second rate gets eight decimals because such small values would collapse under
        // amount(), e.g. 0.00000123 shows as "0.00000123" rather than "0.0000".
        StatRow(stringResource(R.string.wind_stat_per_sec), "%.8f".format(e.totalRatePerSecond))
        StatRow(stringResource(R.string.wind_stat_withdrawable), amount(e.withdrawable))
        StatRow(stringResource(R.string.wind_stat_withdrawn), amount(e.totalWithdrawn))
        StatRow(stringResource(R.string.wind_stat_pending), amount(e.pending))
        StatRow(stringResource(R.string.wind_stat_daily_remaining), amount(e.dailyRemaining))
        StatRow(stringResource(R.string.wind_stat_spot_available), amount(e.spotAvailable))
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        // Disabling the button while isWithdrawing blocks a second tap until the current withdraw
        // finishes.
        PillCtaButton(
            text = stringResource(R.string.wind_withdraw_to_spot),
            onClick = onWithdraw,
            enabled = !isWithdrawing,
            loading = isWithdrawing,
            modifier = Modifier.fillMaxWidth(),
        )
        // The queued hint shows only when queued is above zero. The payout policy hint below it
        // always shows.
        if (e.queued > 0) {
            Text(stringResource(R.string.wind_queued_hint), color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.micro)
        }
        Text(stringResource(R.string.wind_payout_policy_hint), color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.micro)
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
        Spacer(Modifier.weight(1f))
        Text(value, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun ProductCard(p: WindProduct, onSubscribe: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(CallaViaTheme.ex.bg, RoundedCornerShape(ExchangeStyle.cardRadius))
            .padding(ExchangeStyle.Spacing.lg),
    ) {
        // The title falls back from displayName to level to an empty string.
        Text(p.displayName ?: p.level ?: "", color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
        StatRow(stringResource(R.string.wind_card_base_earn), amount(p.baseEarnings))
        StatRow(stringResource(R.string.wind_card_boost), "${p.maxBoost}")
        StatRow(stringResource(R.string.wind_card_days), "${p.investDays}")
        StatRow(stringResource(R.string.wind_card_min), "${amount(p.price)} ${p.coinName ?: ""}")
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        // Subscribe only calls select(product). The purchase sheet opens when state has
        // showPurchaseSheet set and a selected product.
        PillCtaButton(text = stringResource(R.string.wind_subscribe), onClick = onSubscribe, modifier = Modifier.fillMaxWidth())
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PurchaseSheet(p: WindProduct, state: WindUiState, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The password is remembered inside the sheet, so it lasts while the sheet is composed and
    // starts empty on each reopening.
    var password by remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xl)) {
            Text(stringResource(R.string.wind_subscribe_title_fmt, p.displayName ?: p.level ?: ""),
                color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            StatRow(stringResource(R.string.wind_label_level), p.level ?: "")
            StatRow(stringResource(R.string.wind_label_price), "${amount(p.price)} ${p.coinName ?: ""}")
            StatRow(stringResource(R.string.wind_label_available), p.available ?: "")
            StatRow(stringResource(R.string.wind_label_base_earn), amount(p.baseEarnings))
            StatRow(stringResource(R.string.wind_label_each_boost), amount(p.boostEach))
            StatRow(stringResource(R.string.wind_label_max_boost), "${p.maxBoost}")
            // Paid in another coin: the price converts at that coin's 24 h price in the product coin.
            val payCoin = state.payCoin
            // The conversion lines appear only with a pay coin and a positive rate, which also
            // keeps the division below from dividing by zero. For example, price 100 at payRate 2
            // shows 50.0000 of the pay coin needed.
            if (payCoin != null && state.payRate > 0) {
                Text(stringResource(R.string.wind_pay_need_format, amount(p.price / state.payRate), payCoin),
                    color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption)
                Text(stringResource(R.string.wind_pay_rate_format, payCoin, amount(state.payRate), p.coinName ?: ""),
                    color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
                Text(stringResource(R.string.wind_pay_balance_format, amount(state.payBalance), payCoin),
                    color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.wind_label_fund_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel uses the same onDismiss as swiping the sheet away, so both paths close it
                // through the view model.
                ExchangeSecondaryButton(text = stringResource(R.string.wind_btn_cancel), onClick = onDismiss, modifier = Modifier.weight(1f))
                // Confirm needs a non-empty password and no load in progress. state.loading also
                // drives the spinner, so a purchase that is already running cannot be sent twice.
                PillCtaButton(
                    text = stringResource(R.string.wind_btn_confirm),
                    onClick = { onConfirm(password) },
                    enabled = password.isNotEmpty() && !state.loading,
                    loading = state.loading,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrdersSheet(orders: List<WindProduct>, onDismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xl)) {
            Text(stringResource(R.string.wind_my_orders_title), color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            // For an empty list, the message is shown and the forEach below draws nothing.
            if (orders.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xl)) {
                    Text(stringResource(R.string.wind_no_orders), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
                }
            }
            orders.forEach { o ->
                Column(Modifier.fillMaxWidth().padding(vertical = ExchangeStyle.Spacing.sm)) {
                    // The order title falls back from displayName to level to orderNo, then to an
                    // empty string.
                    Text(o.displayName ?: o.level ?: o.orderNo ?: "", color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
                    Text(stringResource(R.string.wind_order_earnings_format, amount(o.currentEarnings)),
                        color = CallaViaTheme.ex.green, fontSize = ExchangeStyle.Type.caption)
                    // boostCount and maxBoost are passed as the resource's two format arguments,
                    // in that order.
                    Text(stringResource(R.string.wind_order_boost_format, o.boostCount, o.maxBoost),
                        color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
                }
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
        }
    }
}
