/*
 * Holds the grid-trading screen state in one StateFlow, loaded on construction and reloaded after
 * each successful create, pause, resume or stop. loadData authenticates first, then fetches
 * strategies and trading pairs in two concurrent child coroutines. Only successful fetch results
 * are written to state. Errors reach the state only through getSmartParams and createStrategy, and
 * clearError resets them.
 */
package org.callavia.phoneos.exchange.ui.grid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.CreateGridRequest
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class GridViewModel @Inject constructor(
    private val repository: ExchangeRepository
) : ViewModel() {
    /**
     * Every write goes through update, which applies each copy atomically, so the two concurrent
     * fetches can each set their own field without losing the other's.
     */
    private val _state = MutableStateFlow(GridUiState())
    val state: StateFlow<GridUiState> = _state.asStateFlow()

    init { loadData() }

    private fun loadData() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            repository.ensureAuthenticated()

            // Both fetches run inside the outer coroutine. The joins below clear isLoading only
            // after both have finished, whether or not each one succeeded.
            val strategiesJob = launch {
                repository.getGridStrategies().onSuccess { result ->
                    _state.update { it.copy(strategies = result) }
                }
            }
            val pairsJob = launch {
                repository.getGridTradingPairs().onSuccess { pairs ->
                    _state.update { it.copy(tradingPairs = pairs) }
                }
            }
            strategiesJob.join()
            pairsJob.join()
            _state.update { it.copy(isLoading = false) }
        }
    }

    fun getSmartParams(symbol: String, investment: Double) {
        viewModelScope.launch {
            // On failure the earlier smartMode stays in place and only error is set.
            repository.getSmartGridParams(symbol, investment).onSuccess { params ->
                _state.update { it.copy(smartMode = params) }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun createStrategy(
        symbol: String,
        upper: Double,
        lower: Double,
        levels: Int,
        investment: Double
    ) {
        viewModelScope.launch {
            // Both branches below clear this flag. On success, loadData then starts a new load
            // that sets it to true again.
            _state.update { it.copy(isLoading = true) }
            repository.createGridStrategy(
                CreateGridRequest(symbol, upper, lower, levels, investment)
            ).onSuccess {
                _state.update { it.copy(
                    isLoading = false,
                    showCreate = false,
                    successMsg = "网格策略已创建"
                ) }
                // loadData launches its own coroutine, so this returns before the refreshed lists
                // arrive.
                loadData()
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    /**
     * Returns the Job so a caller can join or cancel it. A failed pause leaves the state untouched
     * and triggers no reload.
     */
    fun pauseStrategy(id: Long): Job =
        viewModelScope.launch {
            repository.pauseGrid(id).onSuccess { loadData() }
        }

    fun resumeStrategy(id: Long): Job =
        viewModelScope.launch {
            repository.resumeGrid(id).onSuccess { loadData() }
        }

    fun stopStrategy(id: Long): Job =
        viewModelScope.launch {
            repository.stopGrid(id).onSuccess { loadData() }
        }

    fun showCreate() { _state.update { it.copy(showCreate = true) } }
    fun hideCreate() { _state.update { it.copy(showCreate = false) } }
    fun clearError() { _state.update { it.copy(error = null) } }
}
