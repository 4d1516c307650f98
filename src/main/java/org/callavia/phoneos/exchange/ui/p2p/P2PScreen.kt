/*
 * Renders a P2P trading screen from P2PViewModel's state flow: a header with mode, coin and fiat
 * selectors, then either a spinner, an empty message or a list of offer cards. Taps on the
 * selectors and cards are forwarded to the view model through toggleMode, selectCoin, selectFiat,
 * expandOffer and placeOrder, and the screen redraws from whatever state it emits next. Error
 * messages and successful orders share one snackbar host, and clearError is called after each
 * snackbar finishes. Each offer card keeps its typed trade amount in local state and passes it up
 * only as a parsed positive number when its button is pressed.
 */
package org.callavia.phoneos.exchange.ui.p2p

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.P2POffer
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun P2PScreen(viewModel: P2PViewModel = hiltViewModel()) {
    // collectAsState subscribes while this composable is in composition, and each new state value
    // recomposes every part that reads state.
    val state by viewModel.state.collectAsState()
    // remember keeps one SnackbarHostState across recompositions, so a snackbar already on screen
    // is not lost when state changes.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message text, so the effect restarts only when the message value changes. A
    // repeat of the same text shows again only if the value changes in between. showSnackbar
    // suspends until the snackbar is dismissed or times out, so clearError runs after the user has
    // seen it.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }
    // Resolved here during composition because stringResource cannot be called inside the
    // LaunchedEffect coroutine. The buy or sell text is picked from the mode at the time of
    // composition.
    val placedText = stringResource(if (state.isBuyMode) R.string.biz_buy_order_placed else R.string.biz_sell_order_placed)
    // Restarts whenever orderPlaced changes value. The false case does nothing. After the snackbar
    // finishes, clearError is called, the same view model call used for errors.
    LaunchedEffect(state.orderPlaced) {
        if (state.orderPlaced) {
            snackbarHostState.showSnackbar(placedText)
            viewModel.clearError()
        }
    }

    // contentWindowInsets is zeroed and there is no top or bottom bar, so the padding handed to
    // the content carries no system-bar insets.
    Scaffold(
        snackbarHost = { ExchangeSnackbarHost(snackbarHostState) },
        containerColor = CallaViaTheme.ex.card, // content area will be card color
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // ── Header & Filters ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CallaViaTheme.ex.card)
                    .padding(ExchangeStyle.Spacing.lg)
            ) {
                // Top row: Express/C2C tabs and fiat selector
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Express is always drawn highlighted and C2C muted. Neither label has a click
                    // handler, so both stay fixed whatever the state.
                    Text(
                        text = stringResource(R.string.p2p_express_tab),
                        color = CallaViaTheme.ex.orange,
                        fontSize = ExchangeStyle.Type.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stringResource(R.string.p2p_c2c_tab),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.titleSmall,
                        fontWeight = FontWeight.Normal
                    )
                    
                    // A weighted spacer takes all the leftover width and pushes the fiat box to
                    // the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    
                    // Fiat currency selector
                    Box(
                        modifier = Modifier
                            .background(CallaViaTheme.ex.card, RoundedCornerShape(6.dp))
                            .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        // Shows the selected fiat followed by an arrow glyph. The box has no click
                        // handler, so the fiat can only be changed with the tabs further down.
                        Text("${state.selectedFiat} ▼", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                    }
                }

                // The Buy and Sell boxes below both call toggleMode, which flips the mode rather
                // than setting it. Each box therefore guards its click so that it acts only when
                // the other side is active, and tapping the side that is already active does
                // nothing.
                Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

                //buy/Sell switch
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Buy
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (state.isBuyMode) CallaViaTheme.ex.green.copy(alpha = 0.1f) else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .border(
                                if (state.isBuyMode) 1.dp else 0.5.dp,
                                if (state.isBuyMode) CallaViaTheme.ex.green else CallaViaTheme.ex.cardBorder,
                                RoundedCornerShape(8.dp)
                            )
                            .clickable { if (!state.isBuyMode) viewModel.toggleMode() }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label colour uses the same isBuyMode test as the border and
                        // background: green when Buy is active, muted otherwise.
                        Text(
                            stringResource(R.string.p2p_buy_action),
                            color = if (state.isBuyMode) CallaViaTheme.ex.green else CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.body,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Sell
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (!state.isBuyMode) CallaViaTheme.ex.red.copy(alpha = 0.1f) else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .border(
                                if (!state.isBuyMode) 1.dp else 0.5.dp,
                                if (!state.isBuyMode) CallaViaTheme.ex.red else CallaViaTheme.ex.cardBorder,
                                RoundedCornerShape(8.dp)
                            )
                            .clickable { if (state.isBuyMode) viewModel.toggleMode() }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Mirrors the Buy label with the condition inverted and red as the active
                        // colour.
                        Text(
                            stringResource(R.string.p2p_sell_action),
                            color = if (!state.isBuyMode) CallaViaTheme.ex.red else CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.body,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.md))

                // Coin currency tags
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The coin list is fixed here. Selection is an exact string match against
                    // state.selectedCoin, so a selectedCoin outside these three leaves no chip
                    // highlighted. The selected chip gets an orange fill and no border, and
                    // unselected chips get a 1dp border added through then.
                    listOf("OZ", "USDT", "BTC").forEach { coin ->
                        val isSelected = state.selectedCoin == coin
                        Box(
                            modifier = Modifier
                                .background(
                                    if (isSelected) CallaViaTheme.ex.orange else CallaViaTheme.ex.card,
                                    RoundedCornerShape(6.dp)
                                )
                                .then(if (!isSelected) Modifier.border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp)) else Modifier)
                                .clickable { viewModel.selectCoin(coin) }
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        ) {
                            Text(
                                coin,
                                color = if (isSelected) CallaViaTheme.ex.textPrimary else CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.bodySmall,
                                fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                            )
                        }
                    }

                    // This weighted spacer splits the row, with coin chips on the left and fiat
                    // chips on the right.
                    Spacer(Modifier.weight(1f))

                    // Fiat currency tabs
                    listOf("CNY", "USD").forEach { fiat ->
                        val isSelected = state.selectedFiat == fiat
                        // Same chip pattern as the coins: the literal "CNY" or "USD" is passed
                        // straight to selectFiat and compared with state.selectedFiat to pick the
                        // highlight.
                        Box(
                            modifier = Modifier
                                .background(
                                    if (isSelected) CallaViaTheme.ex.orange else CallaViaTheme.ex.card,
                                    RoundedCornerShape(6.dp)
                                )
                                .then(if (!isSelected) Modifier.border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp)) else Modifier)
                                .clickable { viewModel.selectFiat(fiat) }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            Text(
                                fiat,
                                color = if (isSelected) CallaViaTheme.ex.textPrimary else CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.bodySmall,
                                fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                            )
                        }
                    }
                }
            }

            // The thin divider separates the fixed header from the offer area, which fills the
            // remaining height.
            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder)

            // ── Offer List ──
            if (state.isLoading) {
                // Loading takes priority. While isLoading is true, the spinner replaces the list
                // even if offers from an earlier load are still in state.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CallaViaTheme.ex.orange)
                }
            } else if (state.offers.isEmpty()) {
                // Reached only when not loading and the offer list is empty.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.p2_p_screen_no_offers),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.body,
                    )
                }
            } else {
                // The list scrolls on its own and the header stays fixed. Cards are spaced 8dp
                // apart and inset 12dp horizontally.
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by offer id ties each card's remembered tradeAmount to its offer when
                    // the list reorders or changes. LazyColumn throws if two offers share an id.
                    // Only one card can be expanded at a time, because each card compares its id
                    // with the single expandedOfferId. placeOrder receives the whole offer
                    // together with the amount.
                    items(state.offers, key = { it.id }) { offer ->
                        P2POfferCard(
                            offer = offer,
                            isBuyMode = state.isBuyMode,
                            isExpanded = state.expandedOfferId == offer.id,
                            onClick = { viewModel.expandOffer(offer.id) },
                            onPlaceOrder = { amount -> viewModel.placeOrder(offer, amount) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * P2P Offer Card
 */
@Composable
private fun P2POfferCard(
    offer: P2POffer,
    isBuyMode: Boolean,
    isExpanded: Boolean,
    onClick: () -> Unit,
    onPlaceOrder: (Double) -> Unit
) {
    // The sign comes only from priceCoin. "USD" gives "$", and any other value, including "CNY",
    // gives "¥". For example, priceCoin "USD" and price 6.5 display as "$6.50".
    val fiatSign = if (offer.priceCoin == "USD") "$" else "¥"
    // The whole card is clickable and calls onClick, which the screen wires to expandOffer with
    // this offer's id.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // 第一行：商家名 + 价格
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    // Resolved outside the ifEmpty lambda because stringResource is composable and
                    // that lambda is not. An empty vendorNick shows this default text instead.
                    val defaultVendor = stringResource(R.string.p2p_vendor_default)
                    Text(
                        text = offer.vendorNick.ifEmpty { defaultVendor },
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(2.dp))
                    // transCount and completionPercent are passed as arguments to the format
                    // resource, which decides how they are laid out.
                    Text(
                        text = stringResource(R.string.p2p_trades_format, offer.transCount, offer.completionPercent),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro
                    )
                }
                // The price is always shown with two decimals, so 7.1 becomes "¥7.10". It is green
                // in buy mode and red in sell mode, matching the action button.
                Text(
                    text = "$fiatSign${String.format("%.2f", offer.price)}",
                    color = if (isBuyMode) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(10.dp))

            // 第二行：数量 + 限额
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The available amount uses four decimals, so 12.5 shows as "12.5000". The limits
                // use "%.0f", which rounds to whole units, so a tradeMax of 99.6 shows as "100".
                Text(
                    text = stringResource(R.string.p2p_amount_format, String.format("%.4f", offer.availableAmount), offer.coinName),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall
                )
                Text(
                    text = stringResource(R.string.p2p_limit_format, String.format("%.0f", offer.tradeMin), String.format("%.0f", offer.tradeMax), offer.priceCoin),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall
                )
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))

            // 第三行：支付方式
            Text(
                text = stringResource(R.string.p2p_pay_format, offer.payMethodDisplay),
                color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.captionSmall,
            )

            // 展开区域
            if (isExpanded) {
                // The expanded area is composed only while isExpanded is true. tradeAmount is
                // remembered inside this branch, so collapsing the card discards it and the next
                // expand starts with an empty field.
                Spacer(Modifier.height(14.dp))
                HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder)
                Spacer(Modifier.height(14.dp))

                // 交易金额输入
                var tradeAmount by remember { mutableStateOf("") }
                // Each edit is checked against a pattern of digits with at most one dot. Text such
                // as "", ".", "12." and ".5" is accepted. Letters, a second dot or a minus sign
                // are rejected, and the field keeps its previous text.
                OutlinedTextField(
                    value = tradeAmount,
                    onValueChange = { if (it.matches(Regex("^\\d*\\.?\\d*$"))) tradeAmount = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(stringResource(R.string.p2p_amount_hint_format, offer.priceCoin), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CallaViaTheme.ex.textPrimary,
                        unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                        focusedContainerColor = CallaViaTheme.ex.card,
                        unfocusedContainerColor = CallaViaTheme.ex.card,
                        cursorColor = CallaViaTheme.ex.orange,
                        focusedBorderColor = CallaViaTheme.ex.orange,
                        unfocusedBorderColor = CallaViaTheme.ex.cardBorder
                    )
                )

                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

                // 快捷金额（购买力）
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each pair holds a display label and the raw value written into the field.
                    // Tapping "10K" replaces the text with "10000". fiatSign is prepended to the
                    // label for display only.
                    listOf("100" to "100", "1K" to "1000", "10K" to "10000", "100K" to "100000").forEach { (label, value) ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .background(CallaViaTheme.ex.card, RoundedCornerShape(6.dp))
                                .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp))
                                .clickable { tradeAmount = value }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(fiatSign + label, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                        }
                    }
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.md))

                // 购买/出售按钮
                Button(
                    onClick = { tradeAmount.toDoubleOrNull()?.takeIf { it > 0 }?.let(onPlaceOrder) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isBuyMode) CallaViaTheme.ex.green else CallaViaTheme.ex.red
                    )
                ) {
                    // The label resource is picked from isBuyMode, and the container colour above
                    // follows the same choice, green for buy and red for sell.
                    Text(
                        stringResource(if (isBuyMode) R.string.p2p_action_buy else R.string.p2p_action_sell),
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
