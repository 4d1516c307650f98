/*
 * Holds the screen state for a price-prediction betting feature as one StateFlow of
 * PredictionUiState, which the UI observes while this class swaps in copies. Loading a round
 * records the symbol and fetches the round from the repository. It then fetches the user's bets
 * when the auth manager reports a positive user id. Placing a bet needs a round already loaded; it
 * patches that round's totals locally, takes the odds from the repository's result and reloads the
 * bets. Success and null-result messages are cleared again after three seconds.
 */
package org.callavia.phoneos.exchange.ui.prediction

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.isAppLocaleZh
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class PredictionMarketViewModel @Inject constructor(
    private val repository: ExchangeRepository,
    private val authManager: AuthManager,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so each edit replaces the whole state atomically
     * instead of mutating fields.
     */
    private val _state = MutableStateFlow(PredictionUiState())
    val state: StateFlow<PredictionUiState> = _state.asStateFlow()

    companion object {
        private const val BASE = "prediction"
        private const val TAG = "PredictionVM"
    }

    /** Load the current prediction round for a coin */
    fun loadCurrentRound(symbol: String) {
        // The symbol is set before the coroutine starts, so the UI sees it at once even if the
        // fetch later fails.
        _state.update { it.copy(symbol = symbol) }

        viewModelScope.launch {
            try {
                _state.update { it.copy(isLoading = true) }

                val round = repository.getPredictionRound(symbol)
                if (round != null) {
                    _state.update {
                        it.copy(
                            currentRound = round,
                            isLoading = false,
                        )
                    }
                } else {
                    // A null round keeps whatever currentRound was already in state; only the
                    // loading flag is cleared.
                    _state.update { it.copy(isLoading = false) }
                }

                // Also load the user's bets when logged in
                val userId = authManager.getUserId()
                // A user id of zero or below counts as not logged in, and bets are not loaded.
                if (userId > 0) {
                    loadUserBets(symbol)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Load round failed: ${e.message}")
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    /** Place a bet on the current round */
    fun placeBet(isUp: Boolean, amount: Double) {
        // Without a loaded round or with an amount of zero or less, the call returns without
        // touching state.
        val round = _state.value.currentRound ?: return
        if (amount <= 0) return

        viewModelScope.launch {
            try {
                _state.update { it.copy(isBetting = true, betMessage = null, error = null) }

                val result = repository.placePredictionBet(round.symbol, round.roundId, isUp, amount)
                if (result != null) {
                    // Update currentRound with locally added totals and the server's odds
                    val msg = if (isAppLocaleZh()) "已下注 ${amount.toInt()} SHKD ${if (isUp) "涨" else "跌"}"
                        else "Bet placed: ${amount.toInt()} SHKD ${if (isUp) "UP" else "DOWN"}"
                    // Totals come from the round captured when placeBet was called. For example,
                    // totalUp 100, totalDown 50 and totalVolume 150 with an UP bet of 20 give 120,
                    // 50 and 170.
                    _state.update { s ->
                        s.copy(
                            isBetting = false,
                            betMessage = msg,
                            currentRound = round.copy(
                                totalUp = if (isUp) round.totalUp + amount else round.totalUp,
                                totalDown = if (!isUp) round.totalDown + amount else round.totalDown,
                                totalVolume = round.totalVolume + amount,
                                upOdds = result.upOdds,
                                downOdds = result.downOdds,
                            ),
                        )
                    }
                    // This starts its own coroutine, so the delay below does not wait for the bets
                    // to load.
                    loadUserBets(round.symbol)
                    // Clear message after 3s
                    kotlinx.coroutines.delay(3000)
                    _state.update { it.copy(betMessage = null) }
                } else {
                    // A null result is shown as this fixed message, which is cleared after three
                    // seconds.
                    _state.update {
                        it.copy(isBetting = false, error = "下注失败，请检查余额")
                    }
                    kotlinx.coroutines.delay(3000)
                    _state.update { it.copy(error = null) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Place bet failed: ${e.message}")
                // An exception's message has no timed clear and stays until clearMessages or the
                // next bet resets it.
                _state.update { it.copy(isBetting = false, error = e.message) }
            }
        }
    }

    /** Load user's bets for a coin */
    private fun loadUserBets(symbol: String) {
        viewModelScope.launch {
            try {
                // A failure here is only logged, so the previous userBets stay in state.
                val bets = repository.getPredictionBets(symbol)
                _state.update { it.copy(userBets = bets) }
            } catch (e: Exception) {
                Log.e(TAG, "Load bets failed: ${e.message}")
            }
        }
    }

    fun clearMessages() {
        _state.update { it.copy(betMessage = null, error = null) }
    }
}
