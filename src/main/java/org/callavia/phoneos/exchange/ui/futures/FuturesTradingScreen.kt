/*
 * Renders a perpetual-futures trading form driven by FuturesTradingViewModel: the collected state
 * supplies pairs, ticker, funding rate, balance, positions and open orders, and every user action
 * (pick a pair, flip long and short, set leverage, place, cancel, set take-profit and stop-loss)
 * is a call back into the view model. The price and quantity text, the limit-or-market choice, the
 * positions-or-orders tab and the position picked for take-profit and stop-loss are kept as local
 * remembered state, not in the view model. Until a pair is selected, only a loading or error line
 * is drawn.
 */
package org.callavia.phoneos.exchange.ui.futures

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.FuturesOpenOrder
import org.callavia.phoneos.exchange.model.FuturesPosition
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * Perpetual futures: pair and funding rate, long or short, limit or market, leverage, the order
 * form, and the open positions (with take-profit / stop-loss) and open orders (with cancel).
 */
@Composable
fun FuturesTradingScreen(viewModel: FuturesTradingViewModel = hiltViewModel()) {
    // Each new state emitted by the view model recomposes the screen; the rest of the function
    // reads only this snapshot.
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current
    var price by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("") }
    var isMarket by remember { mutableStateOf(false) }
    var showOrders by remember { mutableStateOf(false) }
    var tpSlFor by remember { mutableStateOf<FuturesPosition?>(null) }

    // Keyed on the success message, so it fires once per new message. Clearing it in the view
    // model sets the key back to null, so a later message with the same text still triggers the
    // toast. Only the quantity is reset, so the price stays for the next order.
    LaunchedEffect(state.orderSuccess) {
        state.orderSuccess?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); viewModel.clearSuccess(); qty = "" }
    }
    val config = state.selectedSymbol
    // Reruns whenever the selected pair or the last price changes, handing updatePriceFromTicker
    // the current price text and a setter that writes back into the local price field.
    LaunchedEffect(config, state.ticker.lastPrice) {
        if (config != null) updatePriceFromTicker(config, price, state) { price = it }
    }

    Column(
        Modifier.fillMaxSize().background(CallaViaTheme.ex.card).verticalScroll(rememberScrollState())
            .padding(ExchangeStyle.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
    ) {
        // Pair, last price and funding rate
        if (config == null) {
            // With no pair yet, a view-model error takes the place of the loading text, and
            // returning from the Column skips the whole form.
            Text(state.error ?: stringResource(R.string.futures_loading_pair), color = CallaViaTheme.ex.textSecondary)
            return@Column
        }
        // Pair chips scroll sideways; the chip whose symbol equals the selected pair is
        // highlighted, and the label falls back to the raw symbol when displaySymbol is null.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) {
            state.symbols.forEach { s ->
                FilterChip(selected = s.symbol == config.symbol, onClick = { viewModel.selectSymbol(s) }, label = { Text(s.displaySymbol ?: s.symbol) })
            }
        }
        // Decimals come from the pair, e.g. priceDecimals 2 and a last price of 1234.5 give
        // "1234.50".
        Text(
            "%.${config.priceDecimals}f".format(state.ticker.lastPrice),
            color = if (state.ticker.isUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
            fontSize = ExchangeStyle.Type.displayLarge, fontWeight = FontWeight.Bold,
        )
        // The rate is scaled to a percent with four decimals and "%%" gives a literal percent
        // sign, e.g. 0.0001 becomes "0.0100%".
        state.fundingRate?.let {
            Text(stringResource(R.string.futures_funding_rate_format, "%.4f%%".format(it.fundingRate * 100)), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        }

        // Side, order type, leverage
        Row(horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) {
            // toggleDirection flips the side, so each chip calls it only when its side is not
            // already active; tapping the active chip does nothing.
            FilterChip(selected = state.isLong, onClick = { if (!state.isLong) viewModel.toggleDirection() }, label = { Text(stringResource(R.string.futures_long)) })
            FilterChip(selected = !state.isLong, onClick = { if (state.isLong) viewModel.toggleDirection() }, label = { Text(stringResource(R.string.futures_short)) })
            FilterChip(selected = !isMarket, onClick = { isMarket = false }, label = { Text(stringResource(R.string.futures_limit)) })
            FilterChip(selected = isMarket, onClick = { isMarket = true }, label = { Text(stringResource(R.string.futures_market)) })
        }
        // Tapping the leverage text only sets the view-model flag that opens the leverage dialog
        // further down.
        Text(
            stringResource(R.string.futures_leverage_format, state.leverage),
            Modifier.clickable { viewModel.showLeverage() },
            color = CallaViaTheme.ex.orange, fontWeight = FontWeight.SemiBold,
        )

        // Order form
        if (!isMarket) {
            // Shown only for limit orders; the typed price is kept while hidden and returns on
            // switching back to limit.
            OutlinedTextField(price, { price = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.futures_trading_screen_price)) })
        }
        OutlinedTextField(qty, { qty = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.futures_qty_format, config.base)) })
        Text(
            stringResource(R.string.futures_available_format, "%.4f".format(state.balance?.available ?: 0.0), config.quote),
            color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption,
        )
        // Text that does not parse counts as 0, which keeps the submit button disabled.
        val quantity = qty.toDoubleOrNull() ?: 0.0
        // Enabled only when no order is in flight, the quantity is positive and, for limit orders,
        // the parsed price is positive. A market order still passes whatever the price field
        // parses to (0 if empty).
        Button(
            onClick = { viewModel.placeOrder(price.toDoubleOrNull() ?: 0.0, quantity, isMarket) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.orderLoading && quantity > 0 && (isMarket || (price.toDoubleOrNull() ?: 0.0) > 0),
            colors = ButtonDefaults.buttonColors(containerColor = if (state.isLong) CallaViaTheme.ex.green else CallaViaTheme.ex.red),
        ) {
            Text(stringResource(if (state.isLong) R.string.futures_open_long else R.string.futures_open_short), color = Color.White)
        }
        // The retry button clears the error and reselects the current pair, which asks the view
        // model to load that pair again.
        state.error?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, Modifier.weight(1f), color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption)
                TextButton(onClick = { viewModel.clearError(); viewModel.selectSymbol(config) }) {
                    Text(stringResource(R.string.futures_trading_screen_retry))
                }
            }
        }

        // Positions and open orders
        Row(horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) {
            FilterChip(selected = !showOrders, onClick = { showOrders = false }, label = { Text(stringResource(R.string.futures_positions_format, state.positions.size)) })
            FilterChip(selected = showOrders, onClick = { showOrders = true }, label = { Text(stringResource(R.string.futures_orders_format, state.openOrders.size)) })
        }
        if (showOrders) {
            // Cancel passes only the order id; each row's lambda holds its own order.
            state.openOrders.forEach { OrderRow(it) { viewModel.cancelOrder(it.orderId) } }
        } else {
            // Tapping a position's take-profit / stop-loss button stores that position, which
            // opens TpSlDialog below.
            state.positions.forEach { PositionRow(it) { tpSlFor = it } }
        }
    }

    // Drawn outside the scrolling Column, so it overlays the form. It has no confirm button: a
    // chip applies a leverage at once, and only a dismiss closes the dialog.
    if (state.showLeverageModal && config != null) {
        AlertDialog(
            onDismissRequest = { viewModel.hideLeverage() },
            title = { Text(stringResource(R.string.futures_adjust_leverage)) },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) {
                        // Preset levels above the pair's maximum are dropped, e.g. maxLeverage 20
                        // leaves 1, 5, 10 and 20.
                        listOf(1, 5, 10, 20, 50, 100).filter { it <= config.maxLeverage }.forEach { lv ->
                            FilterChip(selected = lv == state.leverage, onClick = { viewModel.setLeverage(lv) }, label = { Text("${lv}x") })
                        }
                    }
                    Text(stringResource(R.string.futures_leverage_warning), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                }
            },
            confirmButton = {},
        )
    }
    // Seeded with the position's current take-profit and stop-loss; both confirm and dismiss clear
    // the stored position, which closes the dialog.
    tpSlFor?.let { p ->
        TpSlDialog(
            positionId = p.id, symbol = p.symbol, side = p.side, entryPrice = p.entryPrice,
            quantity = p.quantity, leverage = p.leverage, currentTp = p.takeProfit, currentSl = p.stopLoss,
            onConfirm = { tp, sl -> viewModel.setTpSl(p.id, tp, sl); tpSlFor = null },
            onDismiss = { tpSlFor = null },
        )
    }
}

@Composable
private fun PositionRow(p: FuturesPosition, onTpSl: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = ExchangeStyle.Spacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${p.symbol} ${stringResource(if (p.isLong) R.string.futures_long else R.string.futures_short)} ${p.leverage}x",
                Modifier.weight(1f), color = if (p.isLong) CallaViaTheme.ex.green else CallaViaTheme.ex.red, fontWeight = FontWeight.SemiBold,
            )
            // Zero profit counts as a gain and is shown in green.
            Text("%.4f".format(p.unrealizedPnl), color = if (p.unrealizedPnl >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red)
        }
        // Entry, liquidation price and size are shown with Double's default formatting, not the
        // pair's decimals.
        Text(
            "${stringResource(R.string.futures_trading_screen_entry)} ${p.entryPrice}  ${stringResource(R.string.futures_trading_screen_liq)} ${p.liquidationPrice}  ${stringResource(R.string.futures_trading_screen_size)} ${p.quantity}",
            color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption,
        )
        TextButton(onClick = onTpSl) { Text(stringResource(R.string.futures_tp_sl)) }
    }
}

@Composable
private fun OrderRow(o: FuturesOpenOrder, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = ExchangeStyle.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Position side and order type are shown as received, without translation.
            Text("${o.symbol} ${o.positionSide} ${o.type}", color = CallaViaTheme.ex.textPrimary)
            Text("${o.price} × ${o.quantity}", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        }
        TextButton(onClick = onCancel) { Text(stringResource(R.string.futures_trading_screen_cancel)) }
    }
}
