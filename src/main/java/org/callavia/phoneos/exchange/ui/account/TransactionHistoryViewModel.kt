/*
 * Loads deposit, withdrawal and extract history into one HistoryUiState flow. loadHistory sets the
 * loading flag and starts three child coroutines, each writing only its own list or the shared
 * error field. It waits for all of them, then clears the loading flag.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * 交易历史 ViewModel
 */
@HiltViewModel
class TransactionHistoryViewModel @Inject constructor(
    private val repository: ExchangeRepository,
) : ViewModel() {

    /**
     * Holds all three lists, plus one loading flag and one error message shared by the requests.
     */
    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()

    fun loadHistory() {
        viewModelScope.launch {
            // Clears the old error on reload but keeps the previously loaded lists until new ones
            // arrive.
            _state.update { it.copy(isLoading = true, error = null) }
            // The three requests run concurrently; a failed one leaves its list unchanged and
            // reports its error.
            launch {
                // If several requests fail, the error field holds whichever failure message was
                // written last.
                repository.getDepositHistory().onSuccess { deposits ->
                    _state.update { it.copy(deposits = deposits) }
                }.onFailure { e -> _state.update { it.copy(error = e.message) } }
            }
            launch {
                repository.getWithdrawHistory().onSuccess { withdrawals ->
                    _state.update { it.copy(withdrawals = withdrawals) }
                }.onFailure { e -> _state.update { it.copy(error = e.message) } }
            }
            launch {
                // Passes the fixed arguments 1 and 20 on every load.
                repository.getShkdExtractHistory(1, 20).onSuccess { extracts ->
                    _state.update { it.copy(shkdExtracts = extracts) }
                }.onFailure { e -> _state.update { it.copy(error = e.message) } }
            }

            // 等待上面的子任务全部完成后结束加载状态
            coroutineContext.job.children.forEach { it.join() }
            // Each child updates only its own field, so the lists do not overwrite one another.
            _state.update { it.copy(isLoading = false) }
        }
    }
}
