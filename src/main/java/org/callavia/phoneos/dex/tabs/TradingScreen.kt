/*
 * Shows a trade tab over a fixed order book and keeps a simulated order flow in remembered Compose
 * state. The first ask and bid give the mid and the spread, and the side toggle and the price and
 * amount fields feed two buttons. The limit button appends an order to the open list, which it
 * leaves only through a cancel row and where it is not matched against the book. The market button
 * walks the book through marketFill, appends the fill to history and sets the price impact line.
 * All of this state resets when the composable leaves composition.
 */
package org.callavia.phoneos.dex.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.dex.DexButton
import org.callavia.phoneos.dex.DexPill
import org.callavia.phoneos.dex.DexRow
import org.callavia.phoneos.dex.DexSection
import org.callavia.phoneos.dex.components.OrderbookSide
import org.callavia.phoneos.dex.data.OrderbookLevel
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/** An order placed on this screen: side "buy" or "sell", price and amount. */
private data class PlacedOrder(val id: Int, val side: String, val price: Double, val amount: Double)

/**
 * Walks the book from the best level for [amount]: the average fill price and the filled amount.
 * The book may be thinner than the amount; then only what it holds fills.
 */
private fun marketFill(levels: List<OrderbookLevel>, amount: Double): Pair<Double, Double> {
    /**
     * Worked example: with levels at 100 (size 1) and 101 (size 2), an amount of 2 takes 1 at 100
     * and then 1 at 101, so cost is 201, filled is 2 and the average is 100.5. Levels are taken in
     * list order, so the best price must come first.
     */
    var left = amount; var cost = 0.0
    for (l in levels) {
        if (left <= 0.0) break
        val take = minOf(left, l.size)
        cost += take * l.price; left -= take
    }
    /**
     * filled is below amount when the book runs out; for example, 3 units held against an order of
     * 5 gives 3. When nothing fills, the average is returned as 0.0 instead of dividing by zero.
     */
    val filled = amount - left
    return (if (filled > 0.0) cost / filled else 0.0) to filled
}

/**
 * The trade tab on the BTC-PERP book: mid and spread, the two sides, a limit / market order form,
 * open orders with cancel, and the filled history. Embedded in the dex tabs it has no title of its own.
 */
@Composable
fun TradingScreen(onGoAdopt: () -> Unit, embedded: Boolean) {
    // first() throws on an empty side, so each side needs at least one level, and the first entry
    // of each side is taken as its best price.
    val (asks, bids) = ProbeDexMockData.orderbook
    val bestAsk = asks.first().price; val bestBid = bids.first().price
    val mid = (bestAsk + bestBid) / 2
    var side by remember { mutableStateOf("buy") }
    var priceText by remember { mutableStateOf("%.2f".format(Locale.US, mid)) }
    var amountText by remember { mutableStateOf("") }
    var impact by remember { mutableStateOf<Double?>(null) }
    val open = remember { mutableStateListOf<PlacedOrder>() }
    val history = remember { mutableStateListOf<PlacedOrder>() }
    // Recomputed on each recomposition; empty or unparseable text gives 0.0, which both buttons
    // treat as no order.
    val amount = amountText.toDoubleOrNull() ?: 0.0
    Column(Modifier.fillMaxSize().background(ProbeDexTokens.bgDark).verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (!embedded) Text("交易", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("BTC-PERP", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(8.dp))
            DexPill(stringResource(R.string.dex_live), ProbeDexTokens.profit)
        }
        // The spread is given in basis points of the mid: bestAsk 101 and bestBid 99 give a mid of
        // 100 and (2 / 100) * 10,000 = 200.
        Text(
            stringResource(R.string.dex_mid, "%.2f".format(mid)) + " · " +
                stringResource(R.string.dex_spread_bps, "%.2f".format((bestAsk - bestBid) / mid * 10_000)),
            color = ProbeDexTokens.hintColor, fontSize = 12.sp,
        )
        DexSection(stringResource(R.string.dex_order_book))
        OrderbookSide(asks, side = "ask")
        OrderbookSide(bids, side = "bid")
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("buy" to R.string.dex_buy, "sell" to R.string.dex_sell).forEach { (s, label) ->
                val on = side == s
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (on) (if (s == "buy") ProbeDexTokens.profit else ProbeDexTokens.loss) else ProbeDexTokens.bgDarkElevated)
                        .clickable { side = s }.padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(stringResource(label), color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
        // The label resource decides which state a field writes to. Input keeps only digits and
        // dots, so text like 1.2.3 can still appear, and it then parses to null.
        listOf(R.string.dex_limit_price to priceText, R.string.dex_amount to amountText).forEach { (label, value) ->
            TextField(
                value = value,
                onValueChange = { v -> val t = v.filter { it.isDigit() || it == '.' }; if (label == R.string.dex_amount) amountText = t else priceText = t },
                label = { Text(stringResource(label)) }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedContainerColor = ProbeDexTokens.bgDarkElevated, unfocusedContainerColor = ProbeDexTokens.bgDarkElevated,
                    cursorColor = ProbeDexTokens.orange,
                ),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DexButton(stringResource(if (side == "buy") R.string.dex_place_buy_limit else R.string.dex_place_sell_limit), Modifier.weight(1f)) {
                val price = priceText.toDoubleOrNull()
                // A new id is the count of orders in both lists plus one; for example, two open
                // and one filled give 4. The typed amount is cleared only when an order is
                // accepted.
                if (price != null && price > 0.0 && amount > 0.0) { open.add(PlacedOrder(open.size + history.size + 1, side, price, amount)); amountText = "" }
            }
            DexButton(stringResource(if (side == "buy") R.string.dex_market_buy else R.string.dex_market_sell), Modifier.weight(1f)) {
                if (amount > 0.0) {
                    // A buy sweeps the asks and a sell sweeps the bids. Impact is the average's
                    // distance from the best price in percent, so an average of 100.5 against a
                    // best ask of 100 gives 0.5. History keeps the filled amount, not the typed
                    // one.
                    val (avg, filled) = marketFill(if (side == "buy") asks else bids, amount)
                    val best = if (side == "buy") bestAsk else bestBid
                    impact = kotlin.math.abs(avg - best) / best * 100
                    history.add(PlacedOrder(open.size + history.size + 1, side, avg, filled)); amountText = ""
                }
            }
        }
        // Shows the last market order's impact, which stays until the next market order replaces
        // it.
        impact?.let {
            Text(stringResource(R.string.dex_price_impact, "%.4f".format(it)) + " · " + stringResource(R.string.dex_best_route, "ProbeDEX"),
                color = ProbeDexTokens.hintColor, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
        DexSection(stringResource(R.string.dex_open_orders))
        if (open.isEmpty()) Text(stringResource(R.string.dex_no_open_orders), color = ProbeDexTokens.hintColor, fontSize = 12.sp)
        // Cancel removes the first open order equal to o, comparing all four fields of the data
        // class.
        open.toList().forEach { o ->
            DexRow("${stringResource(if (o.side == "buy") R.string.dex_buy else R.string.dex_sell)} ${o.amount}",
                stringResource(R.string.dex_price) + " " + "%.2f".format(o.price), stringResource(R.string.dex_cancel_order), ProbeDexTokens.loss) { open.remove(o) }
        }
        DexSection(stringResource(R.string.dex_history))
        if (history.isEmpty()) Text(stringResource(R.string.dex_no_history), color = ProbeDexTokens.hintColor, fontSize = 12.sp)
        history.forEach { o ->
            DexRow("${stringResource(if (o.side == "buy") R.string.dex_buy else R.string.dex_sell)} ${"%.4f".format(o.amount)}",
                stringResource(R.string.dex_price) + " " + "%.2f".format(o.price), "", Color.White)
        }
        Spacer(Modifier.height(16.dp))
        DexButton("领养一位数字交易员陪你做单", Modifier.fillMaxWidth(), onGoAdopt)
    }
}
