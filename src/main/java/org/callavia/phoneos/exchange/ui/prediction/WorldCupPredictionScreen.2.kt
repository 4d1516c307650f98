package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun WorldCupPredictionScreen(
    viewModel: WorldCupViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Remembered so the host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only
    // afterwards. If the key changes first, this effect is cancelled and the clear is skipped.
    LaunchedEffect(state.error) {
        state.error?.let { snackbarHostState.showSnackbar(it); viewModel.clearToast() }
    }
    LaunchedEffect(state.toast) {
        state.toast?.let { snackbarHostState.showSnackbar(it); viewModel.clearToast() }
    }

    // Zero content insets mean the padding passed to the body does not include system bar insets.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = CallaViaTheme.ex.card,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        scaffoldBody(viewModel, state, padding)
    }

    // 1x2 预测下注弹窗
    state.showBet1x2?.let { (match, outcome) ->
        val onPlaceBet1x2 = remember(viewModel, match, outcome) { { amount: Double -> confirmBet1x2(viewModel, match, outcome, amount) } }
        // The confirm lambda is remembered per match and outcome, so a new one is built only when
        // the bet target changes.
        Bet1x2Sheet(match, outcome, state.isBetting, state.shkdAvailable, onClose = remember(viewModel) { { viewModel.closeBet1x2() } }, onConfirm = onPlaceBet1x2)
    }

    // 1x2 预测仓位列表
    if (state.showPositionsSheet) {
        // 按阶段取仓位：淘汰赛用 positionsKo，小组赛用 positions1x2
        val positions = if (isKoStage(state.selectedStage)) state.positionsKo else state.positions1x2
        // The list follows the currently selected stage, so changing stage while the sheet is open
        // swaps its contents.
        Positions1x2Sheet(positions, onClose = remember(viewModel) { { viewModel.closePositions() } })
    }

    // 冠军仓位列表
    if (state.showChampionPositionsSheet) {
        ChampionPositionsSheet(state.championPositions, onClose = remember(viewModel) { { viewModel.closeChampionPositions() } })
    }

    // 赛果列表
    if (state.showResultsSheet) {
        WorldCupResultsSheet(
            results = state.results,
            loading = state.isLoadingResults,
            onClose = remember(viewModel) { { viewModel.closeResults() } },
        )
    }

    // 冠军预测下注弹窗
    state.championBet?.let { candidate ->
        val onPlaceChampionBet = remember(viewModel, candidate) { { amount: Double -> confirmChampionBet(viewModel, candidate, amount) } }
        ChampionBetSheet(candidate, state.isBuyingChampion, state.shkdAvailable, onClose = remember(viewModel) { { viewModel.closeChampionBet() } }, onConfirm = onPlaceChampionBet)
    }
}
