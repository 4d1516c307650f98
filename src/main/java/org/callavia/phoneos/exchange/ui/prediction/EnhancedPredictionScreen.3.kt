/*
 * Renders a prediction-market screen as one scrolling list built from the view model's UI state
 * flow. A clock tick, updated once per second, is passed to the round cards so their countdowns
 * refresh even when the view model emits nothing new. When a current round is present, the list
 * scrolls toward it after a short pause. The current-round card works out the remaining time and
 * the price move against the target price from the round data and the system clock.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun EnhancedPredictionScreen(viewModel: PredictionMarketViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    // Holds the wall-clock time in milliseconds. Because it changes every second, any composable
    // that reads it or is keyed on it recomposes on that beat.
    var tick by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick = System.currentTimeMillis()
        }
    }
    val listState = rememberLazyListState()

    // Trigger the vertical auto-scroll whenever currentRoundData changes
    LaunchedEffect(uiState.currentRoundData) {
        if (uiState.currentRoundData != null) {
            delay(500)
            // Index 0 is the asset preview and index 1 is the interval item. Scrolling to index 1
            // puts the interval at the top with the current round card just below it.
            listState.animateScrollToItem(1)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Item: Asset Preview Card
        item {
            AssetPreviewCard(
                preview = uiState.assetPreview,
                onAssetChange = { viewModel.selectAsset(it) }
            )
        }

        // Item: Interval / Settlement
        item {
            IntervalDisplay(intervalSeconds = uiState.intervalSeconds)
        }

        // Item: Current Round Card
        // The card remembers its countdown per tick
        uiState.currentRoundData?.let { currentRound ->
            item { CurrentRoundCard(round = currentRound, tick = tick) }
            // Added only when a current round exists. It shares the same round snapshot as the
            // card above it.
            item {
                BettingPanel(
                    round = currentRound,
                    tick = tick,
                    isBetting = uiState.isBetting,
                    onPlaceBet = remember(viewModel) {
                        { isUp: Boolean, amount: Double -> viewModel.placeBet(isUp, amount) }
                    }
                )
            }
        }

        // Item: Active Rounds Section
        item {
            ActiveRoundsSection(
                rounds = uiState.activeRounds,
                tick = tick,
            )
        }

        // Item: Prediction History
        item {
            PredictionHistorySection(
                history = uiState.history,
            )
        }

        // Item: Crypto Prices (collapsed by default)
        item {
            // This state lives inside the lazy item. It may reset to collapsed if the item is
            // disposed after scrolling out of view.
            var showPrices by remember { mutableStateOf(false) }
            CryptoPricesSection(
                prices = uiState.cryptoPrices,
                expanded = showPrices,
                onToggle = { showPrices = !showPrices },
            )
        }
    }
}

@Composable
private fun CurrentRoundCard(round: PredictionRoundData, tick: Long) {
    // Recomputed only when tick changes
    val remainingMs = remember(tick) {
        (round.endTime - System.currentTimeMillis()).coerceAtLeast(0L)
    }
    // Example: 3,725,000 ms gives 62 minutes, 5 seconds and 1 hour. The hour format takes minutes
    // modulo 60, so it shows "1:02:05". Under an hour, 125,000 ms shows "02:05".
    val displayMin = (remainingMs / 60_000L).toInt()
    val displaySec = (remainingMs % 60_000L / 1000).toInt()
    val displayHour = (remainingMs / 3_600_000L).toInt()
    // Only the final minute counts as urgent. Zero is excluded, so a finished round is not shown
    // in the error colour.
    val isUrgent = remainingMs in 1L until 60_000L
    // 1440 minutes is one day.
    val isDaily = round.intervalMinutes >= 1440
    // If the label is empty, it falls back to the symbol text before the first "/", or to the
    // whole symbol if there is no slash.
    val label = round.label.ifEmpty { round.symbol.substringBefore("/") }
    val intervalLabel = when {
        isDaily -> stringResource(R.string.pred_daily_settlement)
        round.intervalMinutes == 60 -> stringResource(R.string.pred_hourly)
        else -> stringResource(R.string.pred_minute_fmt, round.intervalMinutes)
    }
    // The change stays zero unless both prices are positive, so missing prices show no move.
    val priceChange = if (round.currentPrice > 0.0 && round.targetPrice > 0.0) {
        round.currentPrice - round.targetPrice
    } else {
        0.0
    }
    // Example: a current price of 105 against a target of 100 gives a change of 5 and 5.0%,
    // displayed as "+5.00 (+5.00%)".
    val priceChangePct = if (round.targetPrice > 0.0) 100 * (priceChange / round.targetPrice) else 0.0

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(text = label, style = MaterialTheme.typography.titleMedium)
                Text(text = intervalLabel, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(modifier = Modifier.height(8.dp))
            val countdown = if (displayHour > 0) {
                String.format("%d:%02d:%02d", displayHour, displayMin % 60, displaySec)
            } else {
                String.format("%02d:%02d", displayMin, displaySec)
            }
            Text(
                text = countdown,
                style = MaterialTheme.typography.headlineSmall,
                color = if (isUrgent) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            // The price line is hidden once the countdown has reached zero.
            if (remainingMs > 0L) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = String.format("%+.2f (%+.2f%%)", priceChange, priceChangePct),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
