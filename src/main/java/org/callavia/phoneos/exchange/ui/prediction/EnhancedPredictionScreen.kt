package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun EnhancedPredictionScreen(
    onBack: () -> Unit = {},
    viewModel: PredictionMarketViewModel = hiltViewModel()
) {
    val uiState = viewModel.state.collectAsState()
    // This symbol keys the reload effect, so changing it cancels the old polling loop and starts a
    // new one. An empty symbol falls back to the default pair.
    val selectedSymbol = uiState.value.symbol.ifEmpty { "TCO/SHKD" }

    // Reloads the current round now and then every 10 seconds.
    LaunchedEffect(selectedSymbol) {
        viewModel.loadCurrentRound(selectedSymbol)
        while (true) { delay(10_000); viewModel.loadCurrentRound(selectedSymbol) }
    }

    // Counts elapsed seconds.
    val tick = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the counter keeps running across symbol changes and stops only when the
    // screen leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick.longValue += 1L } }

    val currentRound = uiState.value.currentRound

    // Loading shows only before the first round arrives, so later reloads keep the last round on
    // screen.
    val isLoading = uiState.value.isLoading && currentRound == null

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(CallaViaTheme.ex.card),
        contentPadding = PaddingValues(bottom = 24.dp)
        ) { 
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
