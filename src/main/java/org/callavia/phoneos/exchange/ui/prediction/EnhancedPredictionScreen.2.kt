/*
 * Renders the prediction-market screen: a header with a close action, two rows of symbol chips,
 * the selected market's round details and betting panel, bet result cards, and the user's bets
 * split into open and settled lists. Data flows one way: the view model's uiState flow is
 * collected into Compose state, chip taps call selectMarket, and each recomposition works out
 * again which round to show from that snapshot. A one-second tick value is passed to the round,
 * panel and bet-card composables so that time-based text can refresh without new data.
 * PredictionUiState is a data class whose fields all have defaults, covering the selection, the
 * bet form and the bet results.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.LightExchangeColors
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** 本地 UI 状态 — 从 ViewModel 桥接到 Compose */
data class PredictionUiState(
    val selectedSymbol: String = "BTC/SUSD",
    val betAmount: String = "10",
    val betDirection: String = "up",
    val isLoading: Boolean = false,
    val betSubmitting: Boolean = false,
    val betError: String? = null,
    val betSuccess: String? = null,
    val walletBalance: Double = 0.0,
    val userBets: List<PredictionBet> = emptyList(),
    val markets: List<PredictionRoundData> = emptyList()
)

/**
 * EnhancedPredictionScreen — 真实数据对接 + 投注交互。
 * 数据来自 PredictionMarketViewModel。
 */
@Composable
fun EnhancedPredictionScreen(
    modifier: Modifier = Modifier,
    viewModel: PredictionMarketViewModel = viewModel()
) {
    /**
     * collectAsState subscribes while the screen is composed and recomposes it on every new
     * emission, so every section below reads from one consistent snapshot.
     */
    val uiState by viewModel.uiState.collectAsState()
    /**
     * Read from a composition local and used only by the close button below, either to pop this
     * screen or to push a route.
     */
    val backStack = org.callavia.phoneos.core.LocalBackStack.current
    // 每秒刷新一次，用于倒计时显示
    var tick by remember { mutableLongStateOf(0L) }
    /**
     * Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
     * it leaves. Each pass writes the wall-clock millis into tick, and that state change
     * recomposes every reader once a second. For the first second tick is still 0.
     */
    LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(1000); tick = System.currentTimeMillis() } }
    /**
     * The close handler launches its back-stack change in this scope, so the work is cancelled if
     * the screen leaves composition first.
     */
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    /**
     * The header is measured first and the LazyColumn below fills whatever height is left, so the
     * header stays fixed while the content scrolls.
     */
    Column(
        modifier = modifier.fillMaxSize().background(LightExchangeColors.bg)
    ) {
        // 标题栏
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .background(LightExchangeColors.card)
                .padding(horizontal = ExchangeStyle.Spacing.pageHorizontal, vertical = ExchangeStyle.Spacing.sm)
        ) {
            Icon(Icons.AutoMirrored.Filled.TrendingUp, null, tint = CallaViaTheme.ex.blue, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
            // weight(1f) gives the title all leftover width, which pushes the Gasless badge and
            // the close button to the right edge.
            Text(stringResource(R.string.nav_prediction), color = LightExchangeColors.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Gasless 模式标识
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = CallaViaTheme.ex.green.copy(alpha = 0.15f)
            ) {
                Text(
                    "⚡ Gasless",
                    color = CallaViaTheme.ex.green,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
            Surface(onClick = {
                scope.launch {
                    // With more than one entry on the stack, the top one is removed to return to
                    // the previous screen. With one entry or none, removing would leave nothing to
                    // show, so the exchange tab route is pushed with the "__clear" extra instead.
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                    else backStack.add(org.callavia.phoneos.core.ChainRoute.ExchangeTab, extra = "__clear")
                }
            }) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.action_close),
                    tint = LightExchangeColors.textSecondary, modifier = Modifier.size(22.dp))
            }
        }

        // The loading card shows only while no markets are held yet and a load is running. Once
        // markets exist, later reloads keep the current content on screen instead of blanking it.
        val isLoading = uiState.markets.isEmpty() && uiState.isLoading
        val selectedSymbol = uiState.selectedSymbol
        // Takes the first market whose symbol equals the selection, or else the first market of
        // any kind. For example, selecting "TSLA/SUSD" while markets hold only BTC and ETH shows
        // the BTC round. The value is null only when markets is empty.
        val currentRound = uiState.markets.firstOrNull { it.symbol == selectedSymbol } ?: uiState.markets.firstOrNull()

        LazyColumn(modifier = Modifier.fillMaxSize()) {

            // 币对选择器 — 加密货币
            item {
                // Each pair holds the symbol sent to selectMarket and the chip's label. The symbol
                // must match selectedSymbol and the markets' symbol fields character for
                // character, or the chip never highlights and its round is never chosen.
                val symbols = listOf(
                    "TCO/SHKD" to "TCO",
                    "BTC/SUSD" to stringResource(R.string.pred_bitcoin),
                    "ETH/SUSD" to stringResource(R.string.pred_ethereum),
                    "SOL/SUSD" to stringResource(R.string.pred_solana),
                    "OZ/SUSD" to stringResource(R.string.pred_gold)
                )
                Text(
                    stringResource(R.string.pred_crypto_15min),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp)
                )
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A chip is drawn as selected when its symbol equals selectedSymbol. Both rows
                    // share that one value, so selecting a stock deselects every crypto chip.
                    items(symbols.size) { idx ->
                        val (symbol, name) = symbols[idx]
                        // A tap only asks the view model to select the market. The highlight moves
                        // once a new selectedSymbol arrives through uiState.
                        FilterChip(selected = symbol == selectedSymbol, onClick = { viewModel.selectMarket(symbol) },
                            label = { Text(name, fontSize = ExchangeStyle.Type.body) })
                    }
                }
            }

            // 币对选择器 — 股票指数
            item {
                // Built the same way as the crypto row, with the same matching rule for the symbol
                // strings.
                val stockSymbols = listOf(
                    "MOUTAI/SUSD" to stringResource(R.string.pred_moutai),
                    "TSLA/SUSD" to stringResource(R.string.pred_tesla),
                    "AAPL/SUSD" to stringResource(R.string.pred_apple),
                    "SP500/SUSD" to stringResource(R.string.pred_sp500),
                    "NDX/SUSD" to stringResource(R.string.pred_nasdaq)
                )
                Text(
                    stringResource(R.string.pred_stocks_daily),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    modifier = Modifier.padding(start = 16.dp, top = 6.dp)
                )
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(stockSymbols.size) { idx ->
                        val (symbol, name) = stockSymbols[idx]
                        // Goes through the same selectMarket path as the crypto chips, so the
                        // round lookup above treats both groups alike.
                        FilterChip(selected = symbol == selectedSymbol, onClick = { viewModel.selectMarket(symbol) },
                            label = { Text(name, fontSize = ExchangeStyle.Type.body) })
                    }
                }
            }

            // 加载中
            if (isLoading) { item { LoadingCard(stringResource(R.string.pred_loading_market)) } }
            else if (currentRound == null) { item { EmptyCard("暂无预测市场数据") } }

            else if (currentRound != null) {
                // 当前轮次信息
                item { roundDetails(currentRound, tick, this) }

                // 方向选择 + 投注表单（交互核心）
                item { betPanel(currentRound, viewModel, tick, uiState, this) }

                // 投注状态反馈
                uiState.betError?.let { err ->
                    item {
                        // Shown only while betError is non-null. It does not hide the success
                        // card, so both cards appear if both fields are set.
                        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(
                                containerColor = CallaViaTheme.ex.red.copy(alpha = 0.1f)
                            )) {
                            Text(err,
                                modifier = Modifier.padding(ExchangeStyle.Spacing.md), color = CallaViaTheme.ex.red,
                                fontSize = ExchangeStyle.Type.bodySmall)
                        }
                    }
                }
                // Shown only while betSuccess is non-null, with a green tint in place of the error
                // card's red.
                uiState.betSuccess?.let { msg ->
                    item {
                        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(
                                containerColor = CallaViaTheme.ex.green.copy(alpha = 0.1f)
                            )) {
                            Text(msg,
                                modifier = Modifier.padding(ExchangeStyle.Spacing.md), color = CallaViaTheme.ex.green,
                                fontSize = ExchangeStyle.Type.bodySmall)
                        }
                    }
                }

                // 投注记录
                val activeBets = uiState.userBets.filter { it.status == "pending" || it.status == "active" }
                // This is the exact complement of the active filter, so each bet lands in one list
                // only. Any status other than "pending" or "active", including an unrecognised
                // one, is treated as settled.
                val settledBets = uiState.userBets.filter { it.status != "pending" && it.status != "active" }
                // Each section, header included, is added only when its list is non-empty.
                if (activeBets.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.pred_my_active_bets)) }
                    // Items are keyed by betId so each card keeps its state when the list changes.
                    // LazyColumn needs distinct keys, and both lists share it, so betId must be
                    // unique across all of userBets.
                    items(activeBets.size, key = { idx -> activeBets[idx].betId }) { idx ->
                        BetCard(activeBets[idx], isActive = true, now = tick)
                    }
                }
                if (settledBets.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.pred_my_settled_bets)) }
                    items(settledBets.size, key = { idx -> settledBets[idx].betId }) { idx ->
                        BetCard(settledBets[idx], isActive = false, now = tick)
                    }
                }
                // Sits inside the round branch, so with no markets the empty-market card shows
                // instead. It is also held back while a load is running, so a fetch in progress is
                // not reported as no bets.
                if (uiState.userBets.isEmpty() && !uiState.isLoading) { item { EmptyCard(stringResource(R.string.pred_no_bets)) } }
            }
        }
    }
}
