/*
 * Renders a prediction-market screen in Jetpack Compose: the user picks a symbol, watches the
 * current up/down round with a live countdown, places a bet, and reviews active and settled bets.
 * EnhancedPredictionScreen collects the view model's state, reloads the round for the selected
 * symbol, and runs a one-second tick counter, while predictionListContent turns that state into
 * LazyColumn items. The tick is passed down to CurrentRoundCard, BettingPanel and BetCard, whose
 * remember(tick) blocks read the system clock again, so each countdown advances once per second.
 * Bet input lives in two MutableState holders owned by BettingPanel and edited by
 * bettingPanelCard; onPlaceBetClick hands direction and amount to placeBet and then clears both.
 * The outcome of a bet comes back only through the state's error, betMessage and userBets fields.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Screen entry point; the view model defaults to a Hilt-provided instance, so callers can pass
 * their own. The reload effect is keyed on selectedSymbol, so choosing another symbol cancels the
 * old loop and starts a new one for the new symbol. The tick effect is keyed on Unit and never
 * restarts while the screen stays composed.
 */
@Composable
fun EnhancedPredictionScreen(
    onBack: () -> Unit = {},
    viewModel: PredictionMarketViewModel = hiltViewModel()
) {
    // collectAsState gives a State; reading .value here subscribes this function to every emission
    // of the view model's state.
    val uiState = viewModel.state.collectAsState()
    // An empty symbol in the state falls back to TCO/SHKD, so the first load and the chip
    // highlight both use that pair until the state carries a symbol.
    val selectedSymbol = uiState.value.symbol.ifEmpty { "TCO/SHKD" }

    // Reloads the current round now and then every 10 seconds.
    LaunchedEffect(selectedSymbol) {
        viewModel.loadCurrentRound(selectedSymbol)
        // The loop has no exit of its own; it ends only by cancellation, when the key changes or
        // the screen leaves composition.
        while (true) { delay(10_000); viewModel.loadCurrentRound(selectedSymbol) }
    }

    // Counts elapsed seconds.
    val tick = remember { mutableLongStateOf(0L) }
    // The counter's value is never used as a time; it only signals change. Each increment
    // invalidates composables that read tick.longValue, and their remember(tick) blocks then
    // compute the remaining time again from System.currentTimeMillis().
    LaunchedEffect(Unit) { while (true) { delay(1000); tick.longValue += 1L } }

    val currentRound = uiState.value.currentRound

    // The loading card shows only before any round has arrived. Once currentRound is non-null, the
    // 10-second reloads keep the old round on screen instead of flashing the spinner: isLoading
    // true with no round gives the loading card, and isLoading true with a round shows the round.
    val isLoading = uiState.value.isLoading && currentRound == null

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(CallaViaTheme.ex.card),
        contentPadding = PaddingValues(bottom = 24.dp)
        ) { 
            // The MutableLongState itself is passed, not its value, so tick.longValue is read
            // inside each item's composable lambda, where its changes are observed.
            predictionListContent(
            
            isLoading,
            currentRound,
            selectedSymbol,
            viewModel,
            tick,
            uiState
             ) 
        }
}

/**
 * The prediction list: symbol chips, the current round, the bet panel, bet feedback, and the
 * user's active and settled bets.
 */
internal fun LazyListScope.predictionListContent(
    isLoading: Boolean,
    currentRound: PredictionRoundData?,
    selectedSymbol: String,
    viewModel: PredictionMarketViewModel,
    tick: MutableLongState,
    uiState: State<PredictionUiState>,
) {
    // Plain snapshot of the state, used for the bet flag, the message cards and the bet lists
    // built in this call.
    val state = uiState.value
    // 币对选择器 — 加密货币
    item {
        // The first value of each pair is the symbol the round is loaded for.
        val symbols = listOf(
            "TCO/SHKD" to "TCO",
            "BTC/SUSD" to stringResource(R.string.pred_bitcoin),
            "ETH/SUSD" to stringResource(R.string.pred_ethereum),
            "SOL/SUSD" to stringResource(R.string.pred_solana),
            "OZ/SUSD" to stringResource(R.string.pred_gold)
        )
        // Tapping a chip asks the view model to load that symbol's round. The highlighted chip
        // follows selectedSymbol, which is read from the state and not from the tap.
        SymbolChipRow(stringResource(R.string.pred_crypto_15min), symbols, selectedSymbol) { viewModel.loadCurrentRound(it) }
    }

    // 币对选择器 — 股票指数
    item {
        // Both chip rows compare against the same selectedSymbol, and all ten symbol strings
        // differ, so at most one chip across the two rows is highlighted.
        val stockSymbols = listOf(
            "MOUTAI/SUSD" to stringResource(R.string.pred_moutai),
            "TSLA/SUSD" to stringResource(R.string.pred_tesla),
            "AAPL/SUSD" to stringResource(R.string.pred_apple),
            "SP500/SUSD" to stringResource(R.string.pred_sp500),
            "NDX/SUSD" to stringResource(R.string.pred_nasdaq)
        )
        SymbolChipRow(stringResource(R.string.pred_stocks_daily), stockSymbols, selectedSymbol) { viewModel.loadCurrentRound(it) }
    }

    // Three exclusive cases: loading, no round, or the round with the bet panel and bet lists.
    // Bets are listed only in the last case, so they are hidden whenever no round is available.
    if (isLoading) {
        item { LoadingCard(stringResource(R.string.pred_loading_market)) }
    } else if (currentRound == null) {
        item { EmptyCard(stringResource(R.string.pred_no_round)) }
    } else {
        // 当前轮次信息
        item { CurrentRoundCard(currentRound, tick.longValue) }

        // 方向选择 + 投注表单
        item {
            // isBetting disables the bet button and swaps its label for a spinner; the lambda
            // forwards direction and amount to placeBet unchanged.
            BettingPanel(currentRound, tick.longValue, state.isBetting) { isUp, amount ->
                viewModel.placeBet(isUp, amount)
            }
        }

        // 投注状态反馈: error and success cards are independent.
        state.error?.let { err -> item { MessageCard(err, CallaViaTheme.ex.red) } }
        state.betMessage?.let { msg -> item { MessageCard(msg, CallaViaTheme.ex.green) } }

        // Every bet is in exactly one section: any status other than "pending" or "active" counts
        // as settled.
        val activeBets = state.userBets.filter { it.status == "pending" || it.status == "active" }
        // The two filters are complements, so every bet lands in exactly one list. 'won', 'lost',
        // 'refunded' or any other string counts as settled, and the match is case-sensitive, so
        // 'Active' is also treated as settled.
        val settledBets = state.userBets.filter { it.status != "pending" && it.status != "active" }
        if (activeBets.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.pred_active_bets)) }
            // Item keys come from betId, and LazyColumn keys must be unique across all its items,
            // so a betId must not appear twice among the active and settled bets taken together.
            items(activeBets.size, key = { idx -> activeBets[idx].betId }) { idx ->
                BetCard(activeBets[idx], tick = tick.longValue, isActive = true)
            }
        }
        if (settledBets.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.pred_settled)) }
            items(settledBets.size, key = { idx -> settledBets[idx].betId }) { idx ->
                BetCard(settledBets[idx], tick = tick.longValue, isActive = false)
            }
        }
        // This checks the state's own isLoading, not the local isLoading parameter, so the
        // empty-bets card stays hidden during any reload, even while a round is shown.
        if (state.userBets.isEmpty() && !state.isLoading) { item { EmptyCard(stringResource(R.string.pred_no_bets)) } }
    }
}

/**
 * Caption above a horizontally scrolling chip row. Each pair is (symbol passed to onSelect, text
 * shown on the chip), and a chip is selected when its symbol equals selectedSymbol exactly.
 */
@Composable
private fun SymbolChipRow(title: String, symbols: List<Pair<String, String>>, selectedSymbol: String, onSelect: (String) -> Unit) {
    Text(
        title,
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.captionSmall,
        modifier = Modifier.padding(start = 16.dp, top = 8.dp)
    )
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        items(symbols.size) { idx ->
            val (symbol, name) = symbols[idx]
            FilterChip(selected = symbol == selectedSymbol, onClick = { onSelect(symbol) },
                label = { Text(name, fontSize = ExchangeStyle.Type.body) })
        }
    }
}

@Composable
private fun MessageCard(text: String, color: Color) {
    // The background is the text color at 10% alpha, so error (red) and success (green) messages
    // differ in both text and background.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f))) {
        Text(text, modifier = Modifier.padding(ExchangeStyle.Spacing.md), color = color, fontSize = ExchangeStyle.Type.bodySmall)
    }
}

@Composable
private fun LoadingCard(text: String) {
    // Small orange spinner beside the text, centered in a padded row; it is used only while no
    // round has loaded yet.
    Row(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CallaViaTheme.ex.orange, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
    }
}

@Composable
private fun EmptyCard(text: String) {
    // Used both for a missing round and for an empty bet list.
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        color = CallaViaTheme.ex.textPrimary,
        fontSize = ExchangeStyle.Type.body,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
    )
}

/**
 * Derives every display value from the round and the clock, then hands them to
 * CurrentRoundCardContent. remember is keyed on tick only, so when a new round with another
 * endTime arrives, the old remaining time stays until the next tick, at most one second later.
 */
@Composable
private fun CurrentRoundCard(round: PredictionRoundData, tick: Long) {
    // Recomputed only when tick changes
    val remainingMs = remember(tick) {
        (round.endTime - System.currentTimeMillis()).coerceAtLeast(0L)
    }
    // Hours and minutes are both totals. For remainingMs 3,725,000 this gives displayHour 1,
    // displayMin 62 and displaySec 5, and the content prints displayMin % 60 to show 1:02:05.
    // Under one hour displayMin is already below 60; for example, 125,000 ms gives 02:05.
    val displayMin = (remainingMs / 60_000L).toInt()
    val displaySec = (remainingMs % 60_000L / 1000).toInt()
    val displayHour = (remainingMs / 3_600_000L).toInt()
    // Urgent means under one minute but not yet zero; at exactly 0 the card shows the settling
    // text instead of a red countdown.
    val isUrgent = remainingMs in 1L until 60_000L
    // 1440 minutes is one day. Rounds that long or longer get the daily label, exactly 60 gets the
    // hourly label, and any other length is shown as a minute count through pred_minute_fmt, for
    // example 15.
    val isDaily = round.intervalMinutes >= 1440
    // A blank label falls back to the base asset: BTC/SUSD becomes BTC, and a symbol without a
    // slash is used whole.
    val label = round.label.ifEmpty { round.symbol.substringBefore("/") }
    val intervalLabel = when {
        isDaily -> stringResource(R.string.pred_daily_settlement)
        round.intervalMinutes == 60 -> stringResource(R.string.pred_hourly)
        else -> stringResource(R.string.pred_minute_fmt, round.intervalMinutes)
    }
    // If either price is zero or negative, the change is forced to 0.0, which also hides the
    // change column in the content.
    val priceChange = if (round.currentPrice > 0.0 && round.targetPrice > 0.0) {
        round.currentPrice - round.targetPrice
    } else {
        0.0
    }
    // Percentage relative to the target: current 105.0 against target 100.0 gives a change of 5.0,
    // so 5.0%, shown as +5.00%. Current 98.0 gives -2.00%.
    val priceChangePct = if (round.targetPrice > 0.0) 100 * (priceChange / round.targetPrice) else 0.0

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
    ) {
        CurrentRoundCardContent(
            round, label, intervalLabel, remainingMs, displayHour, displayMin, displaySec,
            isUrgent, priceChange, priceChangePct,
        )
    }
}

// Content of the current round card: the round header, remaining time, target, live and settle
// prices, and odds bar.
@Composable
fun CurrentRoundCardContent(
  round: PredictionRoundData,
  label: String,
  intervalLabel: String,
  remainingMs: Long,
  displayHour: Int,
  displayMin: Int,
  displaySec: Int,
  isUrgent: Boolean,
  priceChange: Double,
  priceChangePct: Double,
) {
  Column(
    modifier = Modifier.padding(
      horizontal = ExchangeStyle.Spacing.lg,
      vertical = ExchangeStyle.Spacing.md,
    ),
  ) {
    // Row 1: Title + Countdown
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // pred_up_or_down wraps the label, for example BTC, into the round title; intervalLabel
        // arrives already resolved from CurrentRoundCard.
        Text(
          text = stringResource(R.string.pred_up_or_down, label),
          color = CallaViaTheme.ex.textPrimary,
          fontSize = ExchangeStyle.Type.titleSmall,
          fontWeight = FontWeight.Bold,
        )
        Text(
          text = intervalLabel,
          color = CallaViaTheme.ex.textSecondary,
          fontSize = ExchangeStyle.Type.captionSmall,
        )
      }

      // Countdown
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // remainingMs is clamped at zero upstream, so the split is exact: any positive time shows
        // a countdown, and zero shows the settling text.
        if (remainingMs > 0) {
          // The H:MM:SS form is used from one hour up. displayMin is a total, hence % 60 here but
          // not in the MM:SS branch.
          val timeText = if (displayHour > 0) {
            String.format("%d:%02d:%02d", displayHour, displayMin % 60, displaySec)
          } else {
            String.format("%02d:%02d", displayMin, displaySec)
          }
          val timeColor = if (isUrgent) CallaViaTheme.ex.red else CallaViaTheme.ex.orange
          Text(
            text = timeText,
            color = timeColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
          )
          Text(
            text = stringResource(R.string.pred_remaining_time),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = 9.sp,
          )
        } else {
          Text(
            text = stringResource(R.string.pred_settling),
            color = CallaViaTheme.ex.orange,
            fontSize = ExchangeStyle.Type.bodySmall,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

    // Row 2: Target price
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        text = stringResource(R.string.pred_target_price),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.caption,
      )
      // The target is the reference that both the live price and the settle price are compared
      // against.
      Text(
        text = fmtPrice(round.targetPrice),
        color = CallaViaTheme.ex.textPrimary,
        fontSize = ExchangeStyle.Type.body,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
      )
    }

    Spacer(Modifier.height(6.dp))

    // Row 3: Live price + change
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Bottom,
    ) {
      Column(horizontalAlignment = Alignment.Start) {
        Text(
          text = stringResource(R.string.pred_live_price),
          color = CallaViaTheme.ex.textSecondary,
          fontSize = ExchangeStyle.Type.caption,
        )
        Text(
          text = fmtPrice(round.currentPrice),
          color = CallaViaTheme.ex.textPrimary,
          fontSize = ExchangeStyle.Type.displayLarge,
          fontWeight = FontWeight.Bold,
          fontFamily = FontFamily.Monospace,
        )
      }
      // A change of exactly 0.0, including the forced zero for missing prices, shows no percentage
      // and no above/below text.
      if (priceChange != 0.0) {
        val changeColor = if (priceChange > 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red
        Column(horizontalAlignment = Alignment.End) {
          // Only positive changes get an explicit plus; negative values already carry their minus
          // sign from formatting.
          val sign = if (priceChange > 0) "+" else ""
          Text(
            text = "$sign${String.format("%.2f", priceChangePct)}%",
            color = changeColor,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
          )
          Text(
            text = if (priceChange > 0) {
              stringResource(R.string.pred_above_target)
            } else {
              stringResource(R.string.pred_below_target)
            },
            color = changeColor,
            fontSize = ExchangeStyle.Type.micro,
          )
        }
      }
    }

    // Row 4: Settle price (if settled)
    if (round.settlePrice != null) {
      Spacer(Modifier.height(6.dp))
      // Strictly greater counts as up, so a settle price equal to the target is shown as the down
      // result, in red.
      val settleUp = round.settlePrice > round.targetPrice
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          text = stringResource(R.string.pred_settle_price),
          color = CallaViaTheme.ex.textSecondary,
          fontSize = ExchangeStyle.Type.caption,
        )
        Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = fmtPrice(round.settlePrice),
            color = if (settleUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
          )
          Spacer(Modifier.width(6.dp))
          Text(
            text = if (settleUp) {
              stringResource(R.string.pred_result_up)
            } else {
              stringResource(R.string.pred_result_down)
            },
            color = if (settleUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = FontWeight.Bold,
          )
        }
      }
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

    // Odds bar
    Row(
      modifier = Modifier.fillMaxWidth().height(ExchangeStyle.Spacing.sm).clip(
        RoundedCornerShape(4.dp),
      ),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // Row weights must be positive, so each side's odds are floored at 1. upOdds 60 and downOdds
      // 40 split the bar 60:40, while upOdds 0 with downOdds 100 gives 1:100, leaving a thin green
      // sliver.
      Box(
        modifier = Modifier
          .weight(round.upOdds.toFloat().coerceAtLeast(1f))
          .fillMaxHeight()
          .background(CallaViaTheme.ex.green),
      )
      Box(
        modifier = Modifier
          .weight(round.downOdds.toFloat().coerceAtLeast(1f))
          .fillMaxHeight()
          .background(CallaViaTheme.ex.red),
      )
    }
    Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      // Both odds are shown as their raw values through the pct formats; the pool figure is
      // totalVolume rounded to whole units, followed by the round's unit.
      Text(
        text = stringResource(R.string.pred_up_pct, round.upOdds.toString()),
        color = CallaViaTheme.ex.green,
        fontSize = ExchangeStyle.Type.captionSmall,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = stringResource(R.string.pred_pool, String.format("%.0f", round.totalVolume), round.unit),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.captionSmall,
      )
      Text(
        text = stringResource(R.string.pred_down_pct, round.downOdds.toString()),
        color = CallaViaTheme.ex.red,
        fontSize = ExchangeStyle.Type.captionSmall,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}

/**
 * Betting panel with UP/DOWN buttons, bet amount input and quick amounts.
 */
@Composable
private fun BettingPanel(
    round: PredictionRoundData,
    tick: Long,
    isBetting: Boolean = false,
    onPlaceBet: (isUp: Boolean, amount: Double) -> Unit = { _, _ -> }
) {
    // Recomputed whenever tick changes so the countdown and expiry stay current
    val remainingMs = remember(tick) { (round.endTime - System.currentTimeMillis()).coerceAtLeast(0L) }
    // Expiry comes from the same clamped value, so it turns true on the first tick at or after
    // endTime. That disables the direction buttons and the bet button, but the amount inputs stay
    // editable.
    val isExpired = remainingMs == 0L

    // Both holders are passed as MutableState, not as values, so bettingPanelCard and
    // onPlaceBetClick can write to them. remember has no key, so a change of round keeps a
    // half-entered amount and direction.
    val betAmount = remember { mutableStateOf("") }
    val selectedUp = remember { mutableStateOf<Boolean?>(null) }
    // Whole-unit presets; a tap writes the number as text, so 50 becomes "50", into the same state
    // the text field edits.
    val quickAmounts = listOf(5, 10, 50, 100, 500)

    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card)) {
        bettingPanelCard(round, isBetting, isExpired, onPlaceBet, selectedUp, betAmount, quickAmounts)
    }
}

/**
 * Bet form over the caller's selectedUp and betAmount states. selectedUp is null until a
 * direction is picked. isExpired disables the direction toggles and the bet button, but not the
 * quick amounts or the text field.
 */
@Composable
private fun bettingPanelCard(round: PredictionRoundData,
                                  isBetting: Boolean,
                                  isExpired: Boolean,
                                  onPlaceBet: (isUp: Boolean, amount: Double) -> Unit,
                                  selectedUpState: MutableState<Boolean?>,
                                  betAmountState: MutableState<String>,
                                  quickAmounts: List<Int>
) {
    // Values are read once per composition, and writes go through lambdas into the caller's
    // states, which then trigger recomposition.
    val selectedUp = selectedUpState.value
    val betAmount = betAmountState.value
    val onSelectedUpChange: (Boolean?) -> Unit = { selectedUpState.value = it }
    val onBetAmountChange: (String) -> Unit = { betAmountState.value = it }
    Column(
        modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Title
        Text(
            text = stringResource(R.string.pred_place_bet),
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
            color = CallaViaTheme.ex.textPrimary
        )

        // UP / DOWN toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // UP button
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (selectedUp == true) CallaViaTheme.ex.green
                        else CallaViaTheme.ex.green.copy(alpha = 0.1f)
                    )
                    .clickable(enabled = !isExpired) { onSelectedUpChange(true) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        Icons.Filled.TrendingUp, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (selectedUp == true) Color.White else CallaViaTheme.ex.green
                    )
                    Text(
                        text = stringResource(R.string.pred_up),
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Bold,
                        color = if (selectedUp == true) Color.White else CallaViaTheme.ex.green
                    )
                }
            }

            // DOWN button
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (selectedUp == false) CallaViaTheme.ex.red
                        else CallaViaTheme.ex.red.copy(alpha = 0.1f)
                    )
                    .clickable(enabled = !isExpired) { onSelectedUpChange(false) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        Icons.Filled.TrendingDown, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (selectedUp == false) Color.White else CallaViaTheme.ex.red
                    )
                    Text(
                        text = stringResource(R.string.pred_down),
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Bold,
                        color = if (selectedUp == false) Color.White else CallaViaTheme.ex.red
                    )
                }
            }
        }

        // Quick-bet amount buttons
        val amount = betAmount.toDoubleOrNull() ?: 0.0
        // amount above is 0.0 whenever the text does not parse: empty, "." and "1.2.3" all give
        // 0.0, which hides the payout estimate and disables the button. The text field keeps only
        // digits and dots, so a minus sign or letters are dropped as they are typed.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A preset is highlighted only on an exact text match: "10" highlights the 10 button,
            // but "10.0" or "010" highlights none.
            quickAmounts.forEach { q ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            if (betAmount == q.toString()) CallaViaTheme.ex.orange.copy(alpha = 0.15f)
                            else CallaViaTheme.ex.card
                        )
                        .clickable { onBetAmountChange(q.toString()) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = q.toString(),
                        fontSize = ExchangeStyle.Type.bodySmall,
                        fontWeight = if (betAmount == q.toString()) FontWeight.Bold else FontWeight.Normal,
                        color = CallaViaTheme.ex.textPrimary
                    )
                }
            }
        }

        // Custom amount input
        OutlinedTextField(
            value = betAmount,
            onValueChange = { newValue ->
                onBetAmountChange(newValue.filter { it.isDigit() || it == '.' })
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    stringResource(R.string.pred_amount_label, round.unit),
                    color = CallaViaTheme.ex.textSecondary
                )
            },
            singleLine = true
        )

        // Payout estimate
        if (amount > 0 && selectedUp != null) {
            val odds = if (selectedUp) round.upOdds else round.downOdds
            // The estimate treats odds as a percentage of the stake: amount 10 with odds 40 gives
            // 10 × 100 / 40 = 25.0. Odds below 1 are raised to 1, so odds 0 gives 1000.0 rather
            // than dividing by zero.
            val payout = amount * 100.0 / odds.coerceAtLeast(1)
            Text(
                text = stringResource(R.string.pred_est_payout, "%.1f".format(payout), round.unit),
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.SemiBold,
                color = if (selectedUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red
            )
        }

        // Bet button
        Button(
            onClick = { if (amount > 0) onPlaceBetClick(selectedUpState, onPlaceBet, amount, betAmountState) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !isBetting && !isExpired && selectedUp != null && amount > 0,
            shape = RoundedCornerShape(10.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = when {
                    // The color follows the chosen direction and is orange while none is chosen.
                    // Enabling needs no bet in flight, an unexpired round, a direction and an
                    // amount above zero, and onClick repeats the amount check.
                    selectedUp == true -> CallaViaTheme.ex.green
                    selectedUp == false -> CallaViaTheme.ex.red
                    else -> CallaViaTheme.ex.orange
                }
            )
        ) {
            // The label gets the state holder rather than its value and reads selectedUp.value
            // itself.
            BettingButtonLabel(isBetting, isExpired, amount, round, selectedUpState)
        }
    }
}

// ═══════════════════════════════════════════════════════════════
// Places a bet on the currently selected direction, then clears the amount and selection.
private fun onPlaceBetClick(
    selectedUp: MutableState<Boolean?>,
    onPlaceBet: (isUp: Boolean, amount: Double) -> Unit,
    amount: Double,
    betAmount: MutableState<String>
) {
    // Without a direction nothing is sent and the inputs are kept. The reset runs right after the
    // callback returns, before the view model reports success or failure, so a failed bet must be
    // entered again.
    val isUp = selectedUp.value ?: return
    onPlaceBet(isUp, amount)
    // Reset for next round
    betAmount.value = ""
    selectedUp.value = null
}

/**
 * Content of the bet button: a spinner while a bet is being placed, otherwise a label
 * describing the next step or confirming the bet.
 */
@Composable
private fun RowScope.BettingButtonLabel(
    isBetting: Boolean,
    isExpired: Boolean,
    amount: Double,
    round: PredictionRoundData,
    selectedUp: MutableState<Boolean?>
) {
    // Label priority: spinner while betting, then the expired text, then a prompt for a missing
    // direction, then a prompt for a missing amount, and finally the confirmation. The
    // confirmation converts the amount with toInt, so 12.7 is shown as 12.
    if (isBetting) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else if (isExpired) {
        Text(
            text = stringResource(R.string.pred_waiting_next),
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    } else {
        val text = when {
            selectedUp.value == null -> stringResource(R.string.pred_select_direction)
            amount <= 0 -> stringResource(R.string.pred_enter_amount)
            else -> stringResource(R.string.pred_confirm_bet, amount.toInt(), round.unit)
        }
        Text(text = text, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

// ═══════════════════════════════════════════════════════════════
// Bet Card
// ═══════════════════════════════════════════════════════════════

@Composable
private fun BetCard(bet: PredictionBet, tick: Long, isActive: Boolean) {
    // Same clock read as the round card, keyed on tick, but against the bet's own endTime, so each
    // bet counts down separately.
    val remainingMs = remember(tick) {
        (bet.endTime - System.currentTimeMillis()).coerceAtLeast(0)
    }
    // Minutes are not wrapped into hours: 3,725,000 ms shows as 62:05, and a daily bet can show
    // three-digit minutes.
    val displayMin = (remainingMs / 60_000).toInt()
    val displaySec = ((remainingMs % 60_000) / 1000).toInt()
    // Same one-minute urgent window as the round card: any time from 1 to 59,999 ms.
    val isUrgent = remainingMs in 1..59_999

    val rowBg = CallaViaTheme.ex.card

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = rowBg),
        shape = RoundedCornerShape(10.dp)
    ) {
        BetCardContent(bet, isActive, remainingMs, displayMin, displaySec, isUrgent)
    }
}

// ══════════════════════════════════════════════════════
//  持仓卡：bet text | countdown | result
// ══════════════════════════════════════════════════════

@Composable
private fun ColumnScope.BetCardContent(
    bet: PredictionBet,
    isActive: Boolean,
    remainingMs: Long,
    displayMin: Int,
    displaySec: Int,
    isUrgent: Boolean
) {
    Row(
        Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (bet.isUp) CallaViaTheme.ex.green.copy(alpha = 0.15f) else CallaViaTheme.ex.red.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(if (bet.isUp) Icons.Filled.TrendingUp else Icons.Filled.TrendingDown, null, Modifier.size(20.dp), tint = if (bet.isUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red)
            }
            Column {
                Text(
                    "${if (bet.isUp) stringResource(R.string.pred_up) else stringResource(R.string.pred_down)} \u00b7 ${bet.symbol}",
                    color = if (bet.isUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    stringResource(R.string.pred_bet_amount, "%.0f".format(bet.amount)),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Active bets with time left show the countdown. Active bets past endTime show a short
            // settling text for as long as their status stays pending or active. Bets from the
            // settled list always take the last branch.
            if (isActive && remainingMs > 0) {
                Text(
                    "%02d:%02d".format(displayMin, displaySec),
                    color = if (isUrgent) CallaViaTheme.ex.red else CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(stringResource(R.string.pred_countdown), color = CallaViaTheme.ex.textSecondary, fontSize = 9.sp)
            } else if (isActive && remainingMs == 0L) {
                Text(stringResource(R.string.pred_settling_short), color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.SemiBold)
            } else {
                // Known statuses map to localized text and colors; any other status is shown as
                // its raw string in the secondary color.
                val statusText = when (bet.status) {
                    "won" -> stringResource(R.string.pred_won); "lost" -> stringResource(R.string.pred_lost); "refunded" -> stringResource(R.string.pred_refunded); else -> bet.status
                }
                val statusColor = when (bet.status) {
                    "won" -> CallaViaTheme.ex.green; "lost" -> CallaViaTheme.ex.red; "refunded" -> CallaViaTheme.ex.textSecondary; else -> CallaViaTheme.ex.textSecondary
                }
                Text(statusText, color = statusColor, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.Bold)
                bet.settlePrice?.let { Text(stringResource(R.string.pred_settle_price_label, fmtPrice(it.toDouble())), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro) }
                // Shown only for a positive payout, rounded to whole units, with the fixed SHKD
                // suffix whatever the bet's symbol.
                if (bet.payout > 0) Text("+${"%.0f".format(bet.payout)} SHKD", color = CallaViaTheme.ex.green, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// More decimals for smaller prices; non-positive prices show a placeholder
private fun fmtPrice(v: Double): String = when {
    // Examples: 123.456 gives 123.46, 1.5 gives 1.5000, 0.0123 gives 0.012300, and 0 or any
    // negative value gives ---, so a zero target or live price shows the placeholder.
    v >= 100.0 -> "%.2f".format(v)
    v >= 1.0 -> "%.4f".format(v)
    v > 0.0 -> "%.6f".format(v)
    else -> "---"
}
