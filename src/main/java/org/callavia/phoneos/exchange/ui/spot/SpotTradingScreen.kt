/*
 * Renders the spot trading screen from SpotTradingViewModel state inside a Scaffold whose snackbar
 * shows one-off error and success messages. Once a pair is selected, a ticker bar sits above four
 * tabs (K-line chart, order book, recent trades, trade form), and the tab index lives in the view
 * model. The form's price text is hoisted to this screen, so an order-book tap can fill it and
 * switch to the trade tab. A pair-selector sheet and an account-binding dialog are overlaid when
 * their state flags are set.
 */
package org.callavia.phoneos.exchange.ui.spot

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.SpotOrder
import org.callavia.phoneos.exchange.ui.binding.BindingFlowSignal
import org.callavia.phoneos.exchange.ui.binding.ChooseBindDialog
import org.callavia.phoneos.exchange.ui.components.MarketTickerBar
import org.callavia.phoneos.exchange.ui.components.OrderBookComposable
import org.callavia.phoneos.exchange.ui.components.PairSelectorBottomSheet
import org.callavia.phoneos.exchange.ui.components.ProGoldKLineChart
import org.callavia.phoneos.exchange.ui.components.SpotTradeForm
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * Spot trading: the pair's ticker bar (tap for the pair sheet), then the K-line, order book,
 * recent trades or trade form with the open orders and history.
 */
@Composable
fun SpotTradingScreen(viewModel: SpotTradingViewModel = hiltViewModel()) {
    // All reads below use this collected snapshot; view-model changes recompose the screen.
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Scope tied to this composition, used to emit the binding navigation signal from a click
    // handler.
    val scope = rememberCoroutineScope()
    // showSnackbar suspends until the snackbar is dismissed or times out, so each message is
    // cleared only after it has been shown. A new message while one is showing restarts the
    // effect.
    LaunchedEffect(state.error) { state.error?.let { snackbar.showSnackbar(it); viewModel.clearError() } }
    LaunchedEffect(state.successMessage) { state.successMessage?.let { snackbar.showSnackbar(it); viewModel.clearSuccess() } }
    // The form's price is held here so a tap on an order book price can fill it.
    var price by remember { mutableStateOf("") }

    Scaffold(snackbarHost = { ExchangeSnackbarHost(snackbar) }, containerColor = CallaViaTheme.ex.card) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val symbol = state.selectedSymbol
            // With no pair, the screen is either a spinner while loading or the account row, so a
            // failed login can be retried. The return skips the ticker and tabs.
            if (symbol == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (state.isLoading) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = CallaViaTheme.ex.orange)
                            Text(stringResource(R.string.spot_loading), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                        }
                    } else {
                        AccountRow(state, viewModel)
                    }
                }
                return@Column
            }
            val ticker = state.ticker
            // Tapping the symbol in the ticker bar opens the pair selector sheet drawn at the
            // bottom of this function.
            MarketTickerBar(
                symbol = symbol.displaySymbol ?: symbol.symbol,
                lastPrice = ticker.lastPrice,
                priceChange = ticker.rose,
                high24h = ticker.high,
                low24h = ticker.low,
                volume24h = ticker.baseVol,
                priceDecimals = symbol.priceDecimals,
                onSymbolClick = { viewModel.showPairSelector() },
            )
            // When not signed in, the account row with its retry link sits between the ticker and
            // the tabs.
            if (!state.isLoggedIn) AccountRow(state, viewModel)
            // The list order fixes the tab indices used below: 0 chart, 1 order book, 2 trades, 3
            // trade form. The order-book click switches to 3 by number.
            val tabs = listOf(R.string.spot_tab_kline, R.string.spot_tab_orderbook, R.string.spot_tab_trades, R.string.spot_tab_trade)
            TabRow(selectedTabIndex = state.selectedTab, containerColor = CallaViaTheme.ex.card,
                contentColor = CallaViaTheme.ex.orange, divider = emptyContent) {
                tabs.forEachIndexed { i, res ->
                    Tab(selected = state.selectedTab == i, onClick = { viewModel.setTab(i) },
                        text = { Text(stringResource(res), fontSize = ExchangeStyle.Type.bodySmall) })
                }
            }
            // The chart scrolls by itself; the trades and trade tabs scroll here.
            when (state.selectedTab) {
                // The timeframe callback ignores its first argument and passes only the interval
                // to the view model.
                0 -> ProGoldKLineChart(
                    klines = state.klines,
                    timelinePoints = state.timelineBars,
                    currentPrice = ticker.lastPrice,
                    symbol = symbol.symbol,
                    displayName = symbol.base,
                    onTimeframeChange = { _, interval -> viewModel.changeKlineInterval(interval) },
                )
                // A tapped price is written into the hoisted price text and the trade tab is
                // opened, so the form shows that price, e.g. 0.5 becomes "0.5".
                1 -> OrderBookComposable(
                    orderBook = state.orderBook,
                    priceDecimals = symbol.priceDecimals,
                    volumeDecimals = symbol.volumeDecimals,
                    onPriceClick = { p -> price = p.toString(); viewModel.setTab(3) },
                )
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Any tab index other than 2 lands on the trade panel here.
                    if (state.selectedTab == 2) RecentTrades(state) else TradePanel(state, viewModel, price) { price = it }
                }
            }
        }
    }

    // Shown while the view-model flag is set; selecting or dismissing is left to the view model,
    // which is expected to clear the flag.
    if (state.showPairSelector) {
        PairSelectorBottomSheet(
            symbols = state.symbols,
            currentSymbol = state.selectedSymbol?.symbol ?: "",
            onSelect = { viewModel.selectSymbol(it) },
            onDismiss = { viewModel.hidePairSelector() },
        )
    }
    // "Yes" closes the dialog and then emits the navigation signal, "No" asks for a new exchange
    // account, and "Later" or a dismiss just closes the dialog.
    if (state.needChooseBind) {
        ChooseBindDialog(
            onChooseYes = {
                viewModel.dismissChooseBindDialog()
                scope.launch { BindingFlowSignal.emit("navigate_to_binding") }
            },
            onChooseNo = { viewModel.createNewExchangeAccount() },
            onChooseLater = { viewModel.dismissChooseBindDialog() },
            onDismiss = { viewModel.dismissChooseBindDialog() },
        )
    }
}

/** The signed-in account id, and a refresh that retries the login (or offers to bind). */
@Composable
private fun AccountRow(state: SpotTradingUiState, viewModel: SpotTradingViewModel) {
    Row(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically) {
        // The user id is shown as its toString text; tapping the refresh link calls retryLogin.
        Text(stringResource(R.string.spot_current_pid, state.userId.toString()), color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.caption, modifier = Modifier.weight(1f))
        Text(stringResource(R.string.spot_refresh_account), color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption,
            modifier = Modifier.clickable { viewModel.retryLogin() })
    }
}

/**
 * Formats epoch milliseconds as a 24-hour time in the device's default time zone, e.g. 13:05:09. A
 * new SimpleDateFormat per call means no formatter is shared, since that class is not thread-safe.
 */
private fun timeOf(ms: Long): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ms))

@Composable
private fun RecentTrades(state: SpotTradingUiState) {
    Column(Modifier.padding(horizontal = ExchangeStyle.Spacing.md)) {
        // Header cells use the same equal weights as the trade rows, so the three columns line up.
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text(stringResource(R.string.spot_trading_screen_time), color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall, modifier = Modifier.weight(1f))
            Box(Modifier.weight(1f)) { priceLabel() }
            Text(stringResource(R.string.spot_trading_screen_amount), color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall, modifier = Modifier.weight(1f))
        }
        cardDivider()
        // The empty message replaces the rows; with no trades the loop below draws nothing.
        if (state.recentTrades.isEmpty()) {
            Text(stringResource(R.string.spot_trading_screen_no_data), color = CallaViaTheme.ex.textTertiary,
                fontSize = ExchangeStyle.Type.caption, modifier = Modifier.padding(ExchangeStyle.Spacing.lg))
        }
        // Buys are green and sells red. The price cell prefixes the short side label to the raw
        // price.
        state.recentTrades.forEach { t ->
            val color = if (t.isBuy) CallaViaTheme.ex.green else CallaViaTheme.ex.red
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                Text(timeOf(t.timestamp), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall, modifier = Modifier.weight(1f))
                Text(stringResource(if (t.isBuy) R.string.spot_side_buy_short else R.string.spot_side_sell_short) + " " + t.price,
                    color = color, fontSize = ExchangeStyle.Type.captionSmall, modifier = Modifier.weight(1f))
                Text("${t.amount}", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.captionSmall, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun TradePanel(state: SpotTradingUiState, viewModel: SpotTradingViewModel, price: String, onPriceChange: (String) -> Unit) {
    // Draws nothing without a pair. Side, amount, order type and the history toggle are remembered
    // inside this panel, so they reset when another tab removes it from composition; only the
    // hoisted price survives.
    val symbol = state.selectedSymbol ?: return
    var isBuy by remember { mutableStateOf(true) }
    var amount by remember { mutableStateOf("") }
    var isMarket by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PillCtaButton(text = stringResource(R.string.spot_buy), onClick = { isBuy = true }, modifier = Modifier.weight(1f),
            containerColor = if (isBuy) CallaViaTheme.ex.green else CallaViaTheme.ex.chipBg)
        PillCtaButton(text = stringResource(R.string.spot_sell), onClick = { isBuy = false }, modifier = Modifier.weight(1f),
            containerColor = if (!isBuy) CallaViaTheme.ex.red else CallaViaTheme.ex.chipBg)
    }
    // A buy spends the quote coin; a sell spends the base coin.
    val available = if (isBuy) state.quoteBalance else state.baseBalance
    // In market mode the form shows the last price instead of the typed one, and submit sends that
    // last price. Otherwise the typed price is parsed, with text that does not parse becoming 0.0.
    // Amount is parsed the same way, and no other check is made here before the order goes to the
    // view model.
    SpotTradeForm(
        isBuy = isBuy,
        price = if (isMarket) state.ticker.lastPrice.toString() else price,
        amount = amount,
        availableBalance = available,
        baseSymbol = symbol.base,
        quoteSymbol = symbol.quote,
        priceDecimals = symbol.priceDecimals,
        volumeDecimals = symbol.volumeDecimals,
        isMarketOrder = isMarket,
        onPriceChange = onPriceChange,
        onAmountChange = { amount = it },
        onOrderTypeChange = { isMarket = it },
        onSubmit = {
            val p = if (isMarket) state.ticker.lastPrice else price.toDoubleOrNull() ?: 0.0
            val a = amount.toDoubleOrNull() ?: 0.0
            if (isBuy) viewModel.placeBuyOrder(p, a, isMarket) else viewModel.placeSellOrder(p, a, isMarket)
        },
        isLoading = state.isPlacingOrder,
    )
    // The open-orders label carries its count; the active list's label is orange.
    Row(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(R.string.spot_open_orders_format, state.openOrders.size),
            color = if (!showHistory) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.Medium, modifier = Modifier.clickable { showHistory = false })
        Text(stringResource(R.string.spot_history_tab),
            color = if (showHistory) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.Medium, modifier = Modifier.clickable { showHistory = true })
    }
    // History orders are shown without a cancel button; only open orders pass cancellable = true.
    val orders = if (showHistory) state.orderHistory else state.openOrders
    if (orders.isEmpty()) {
        Text(stringResource(R.string.spot_trading_screen_no_data), color = CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.caption, modifier = Modifier.padding(ExchangeStyle.Spacing.lg))
    }
    // Every row, including the last, is followed by a divider.
    orders.forEach { order ->
        OrderRow(order, cancellable = !showHistory) { viewModel.cancelOrder(order.orderId) }
        cardDivider()
    }
    // Bottom spacing so the last row is not flush with the edge of the scroll.
    Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
}

@Composable
private fun OrderRow(order: SpotOrder, cancellable: Boolean, onCancel: () -> Unit) {
    // The side is compared without regard to case; any value other than BUY is drawn as a sell in
    // red.
    val isBuy = order.side.equals("BUY", ignoreCase = true)
    Row(Modifier.fillMaxWidth().background(CallaViaTheme.ex.card).padding(horizontal = ExchangeStyle.Spacing.md, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(if (isBuy) R.string.spot_side_buy_short else R.string.spot_side_sell_short) + " " + order.symbol,
                color = if (isBuy) CallaViaTheme.ex.green else CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium)
            // Price and amount are shown raw, followed by the order's status text.
            Text(stringResource(R.string.spot_trading_screen_price_3601) + " ${order.price}  " +
                stringResource(R.string.spot_trading_screen_amt) + " ${order.amount}  " + order.statusText,
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
        }
        // The cancel icon appears only for cancellable rows; onCancel sends that order's id to the
        // view model.
        if (cancellable) IconButton(onClick = onCancel) { cancelIcon() }
    }
}
