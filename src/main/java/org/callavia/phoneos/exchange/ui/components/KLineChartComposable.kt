/*
 * Shows a market chart panel with a row of timeframe tabs that switches between a line chart for
 * tab 0 and a candlestick chart for every other tab. The selected tab lives in local state, and
 * both tab clicks and interval changes from the candlestick chart report back through
 * onTimeframeChange as an (index, interval string) pair. The interval string comes from
 * KLINE_INTERVALS, which is read by the same index as the TIMEFRAMES labels. On tab 0, when the
 * symbol's base is TCO and a positive price is known, it also shows a prediction market section
 * backed by PredictionMarketViewModel, with bet snackbars and a list of the user's recent bets.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Tab indices run 0 to 7, matching TIMEFRAMES, and selectedTimeframe is expected to fall in that
 * range. currentPrice 0.0 and an empty symbol both hide the prediction section.
 */
@Composable
fun ProGoldKLineChart(
    klines: List<KlineData>,
    timelinePoints: List<PricePoint> = emptyList(),
    currentPrice: Double = 0.0,
    symbol: String = "",
    displayName: String = "",
    selectedTimeframe: Int = 0,
    onTimeframeChange: (Int, String) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // remember has no key, so selectedTimeframe only seeds the tab on first composition. Later
    // changes to that parameter do not move the tab. Only clicks and chart callbacks update it.
    var currentTab by remember { mutableIntStateOf(selectedTimeframe) }

    Column(modifier = modifier.background(CallaViaTheme.ex.card)) {
        // 顶部 Tab：分时 | 1m | 5m | 15m | 30m | 1h | 1天 | 1周
        ScrollableTabRow(
            selectedTabIndex = currentTab,
            modifier = Modifier.fillMaxWidth(),
            containerColor = CallaViaTheme.ex.card,
            contentColor = CallaViaTheme.ex.orange,
            edgePadding = 4.dp,
            indicator = { tabPositions ->
                if (currentTab < tabPositions.size) {
                    // The indicator is drawn only when currentTab is inside tabPositions, so an
                    // out-of-range selectedTimeframe such as 9 shows no underline rather than
                    // indexing past the list.
                    TabRowDefaults.SecondaryIndicator(
                        modifier = Modifier.tabIndicatorOffset(tabPositions[currentTab]),
                        height = 2.dp,
                        color = CallaViaTheme.ex.orange,
                    )
                }
            },
            divider = {},
        ) {
            // Each tab reports its index together with KLINE_INTERVALS at the same index. For
            // example, clicking "15m" at index 3 calls onTimeframeChange(3, "15min"), and tabs 0
            // and 1 both send "1min".
            TIMEFRAMES.forEachIndexed { index, (label, _) ->
                Tab(
                    selected = currentTab == index,
                    onClick = {
                        currentTab = index
                        onTimeframeChange(index, KLINE_INTERVALS[index])
                    },
                ) {
                    // The label colour follows currentTab directly, so it switches on the same
                    // recomposition as the indicator.
                    Text(
                        text = label,
                        fontSize = ExchangeStyle.Type.captionSmall,
                        color = if (currentTab == index) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                    )
                }
            }
        }

        // 图表内容区
        if (currentTab == 0) {
            // This column scrolls vertically because the line chart, prediction market and bet
            // list together can be taller than the space they are given.
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // Live timeline points are used only when there are at least two of them.
                // Otherwise the closes of the last 60 klines are used. For example, 1 timeline
                // point and 100 klines gives 60 points taken from klines 41 to 100. With fewer
                // than two timeline points and no klines, the chart gets an empty list.
                val dataPoints = if (timelinePoints.size >= 2) timelinePoints
                else klines.takeLast(60).map { PricePoint(it.time, it.close) }
                RealtimeLineChart(
                    points = dataPoints,
                    modifier = Modifier.fillMaxWidth().height(150.dp).background(CallaViaTheme.ex.card),
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))

                // ── Prediction Market ─────────────
                val base = symbol.substringBefore("/").equals("TCO", ignoreCase = true)
                // substringBefore returns the whole string when there is no "/", so both
                // "tco/usdt" and "TCO" pass the base check, and the match ignores case.
                if (currentPrice > 0 && symbol.isNotEmpty() && base) {
                    // Slots are generated once when this branch first composes and are not
                    // refreshed while it stays shown. The third slot, index 2, is selected by
                    // default.
                    val upcomingSlots = remember { generate15MinSlots(6) }
                    var selectedSlot by remember { mutableIntStateOf(2) }

                    // predState is collected from the ViewModel's state flow, so every later read
                    // in this block recomposes when the round, bets, messages or error change.
                    val predVm: PredictionMarketViewModel = hiltViewModel()
                    val predState by predVm.state.collectAsState()

                    // Keyed on symbol, so the current round is requested again only when the
                    // symbol changes, not on every price update.
                    LaunchedEffect(symbol) {
                        predVm.loadCurrentRound(symbol)
                    }

                    // Use the loaded round if available, else build one from the current price
                    val round = predState.currentRound?.let { r ->
                        PredictionRound(
                            symbol = r.symbol.ifEmpty { symbol },
                            displayName = displayName.ifEmpty { symbol.substringBefore("/") },
                            intervalMinutes = 15,
                            startTime = r.startTime,
                            endTime = r.endTime,
                            targetPrice = if (r.targetPrice > 0) r.targetPrice else currentPrice,
                            currentPrice = currentPrice,
                            upPrice = r.upOdds.toDouble(),
                            downPrice = r.downOdds.toDouble(),
                            totalVolume = r.totalVolume,
                            unit = r.unit,
                        )
                    } ?: remember(currentPrice, symbol) {
                        // Used only when no round is loaded, and rebuilt whenever currentPrice or
                        // symbol changes. For a loaded round, targetPrice falls back to the live
                        // price if targetPrice is not positive.
                        currentPredictionRound(symbol, displayName.ifEmpty { symbol.substringBefore("/") }, currentPrice)
                    }

                    // Bet success/error snackbars
                    predState.betMessage?.let { msg ->
                        Snackbar(
                            modifier = Modifier.padding(ExchangeStyle.Spacing.sm),
                        ) { Text(msg, color = Color.White) }
                        // Keying on msg restarts the 2-second timer when a different message
                        // arrives. After the delay, clearMessages is called.
                        LaunchedEffect(msg) { kotlinx.coroutines.delay(2000); predVm.clearMessages() }
                    }
                    // Errors use a red container and stay for 3 seconds instead of 2. They can
                    // appear together with a bet message.
                    predState.error?.let { msg ->
                        Snackbar(
                            modifier = Modifier.padding(ExchangeStyle.Spacing.sm),
                            containerColor = Color(0xFFE45555),
                        ) { Text(msg, color = Color.White) }
                        // Like the bet message timer, this is keyed on the error text, so a
                        // repeated identical error does not restart the delay.
                        LaunchedEffect(msg) { kotlinx.coroutines.delay(3000); predVm.clearMessages() }
                    }

                    // Bets are dropped while the state reports isBetting, so a second tap during
                    // that time does not call placeBet again. Slot selection is held only in local
                    // state here.
                    PredictionMarket(
                        round = round,
                        timeSlots = upcomingSlots,
                        selectedSlotIndex = selectedSlot,
                        onSlotSelected = { selectedSlot = it },
                        onPlaceBet = { isUp, amount -> if (!predState.isBetting) predVm.placeBet(isUp, amount) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    )

                    // ── User's Bets ───────────────────────────────
                    if (predState.userBets.isNotEmpty()) {
                        // The bet list appears only when userBets is non-empty, so no header is
                        // shown for a user with no bets.
                        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                        Text("我的预测", fontSize = ExchangeStyle.Type.bodySmall,
                            color = CallaViaTheme.ex.textPrimary, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))

                        // At most the first five bets are shown, in the order the state provides.
                        for (bet in predState.userBets.take(5)) {
                            // Remaining time is read from the clock during composition and clamped
                            // at 0. The countdown therefore only advances when something else
                            // causes a recomposition.
                            val remain = (bet.endTime - System.currentTimeMillis()).coerceAtLeast(0)
                            // For example, remain = 125000 ms gives mins = 2 and secs = 5, which
                            // displays as "02:05".
                            val mins = (remain / 60000).toInt()
                            val secs = ((remain % 60000) / 1000).toInt()
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)
                                    .background(CallaViaTheme.ex.card, RoundedCornerShape(8.dp))
                                    .padding(10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column {
                                    Text(
                                        "${if (bet.isUp) "涨" else "跌"} · ${bet.symbol}",
                                        fontSize = ExchangeStyle.Type.bodySmall, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                                        color = if (bet.isUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                                    )
                                    // "%.0f" rounds the amount to a whole number, so 12.6 displays
                                    // as 13.
                                    Text(
                                        "下注 ${"%.0f".format(bet.amount)} SHKD",
                                        fontSize = ExchangeStyle.Type.captionSmall, color = CallaViaTheme.ex.textTertiary,
                                    )
                                }
                                // A countdown is shown while time remains, whatever the status. It
                                // turns red once under one minute remains.
                                if (remain > 0) {
                                    Text(
                                        "%02d:%02d".format(mins, secs),
                                        fontSize = ExchangeStyle.Type.body, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                        color = if (mins < 1) CallaViaTheme.ex.red else CallaViaTheme.ex.orange,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                } else if (bet.status == "won") {
                                    // After expiry the status string decides the label. "won"
                                    // shows the payout, "lost" shows a loss, and any other value
                                    // shows a settling label.
                                    Text("赢 +${"%.0f".format(bet.payout)}", fontSize = ExchangeStyle.Type.bodySmall,
                                        color = CallaViaTheme.ex.green, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                                } else if (bet.status == "lost") {
                                    Text("输", fontSize = ExchangeStyle.Type.bodySmall,
                                        color = CallaViaTheme.ex.red, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                                } else {
                                    Text("结算中", fontSize = ExchangeStyle.Type.caption,
                                        color = CallaViaTheme.ex.orange)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // K 线图
            if (klines.isEmpty()) {
                // Candlestick tabs with no klines show a loading placeholder instead of an empty
                // chart.
                Box(modifier = Modifier.fillMaxWidth().height(260.dp).background(CallaViaTheme.ex.card, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.k_line_chart_composable_loading_chart), fontSize = ExchangeStyle.Type.bodySmall, color = CallaViaTheme.ex.textTertiary)
                }
            } else {
                // If currentTab is outside KLINE_INTERVALS, the chart is given "15min".
                val ci = KLINE_INTERVALS.getOrElse(currentTab) { "15min" }
                // 用 remember 保持回调引用稳定
                val stableOnIntervalChange = remember(onTimeframeChange) {
                    { interval: String ->
                        val idx = KLINE_INTERVALS.indexOf(interval)
                        // indexOf returns the first match, so a "1min" interval coming from the
                        // chart selects tab 0 (the line view), not tab 1. An unknown interval
                        // leaves the tab unchanged.
                        if (idx >= 0) currentTab = idx
                        // For an unknown interval, index 0 is still reported, together with the
                        // unknown interval string.
                        onTimeframeChange(idx.coerceAtLeast(0), interval)
                        Unit
                    }
                }
                // The chart's own timeframe tabs are turned off. Interval changes it reports still
                // go through stableOnIntervalChange, which stays the same object until
                // onTimeframeChange changes.
                ComposeCandlestickChart(klines = klines, modifier = Modifier.fillMaxWidth().height(320.dp).background(CallaViaTheme.ex.card),
                    selectedInterval = ci, onIntervalChange = stableOnIntervalChange, showTimeframeTabs = false)
            }
        }
    }
}

/**
 * The order must match KLINE_INTERVALS entry for entry, because tab clicks index KLINE_INTERVALS
 * directly with the tab index. A shorter interval list would throw when a later tab is clicked.
 */
private val TIMEFRAMES = listOf(
    "分时" to 1, "1m" to 3, "5m" to 4, "15m" to 4, "30m" to 4, "1h" to 4, "1天" to 5, "1周" to 5,
)

/**
 * Index 0 (the line view) and index 1 both map to "1min". Reverse lookups by interval string
 * therefore always land on index 0.
 */
private val KLINE_INTERVALS = listOf("1min", "1min", "5min", "15min", "30min", "60min", "1day", "1week")
