/*
 * Moves an amount of a coin from `from` to `to` through the repository and publishes progress as
 * one StateFlow of TransferUiState. Each step replaces the whole state, so only the latest
 * loading, success or error value remains.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class InternalTransferViewModel @Inject constructor(
    private val repository: ExchangeRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(TransferUiState())
    val state: StateFlow<TransferUiState> = _state.asStateFlow()

    fun transfer(coin: String, from: String, to: String, amount: Double) {
        viewModelScope.launch {
            // Starting a new transfer discards the previous success or error message.
            _state.value = TransferUiState(isLoading = true)
            try {
                // The repository takes the amount before the two account arguments, unlike this
                // method's parameter order.
                val result = repository.internalTransfer(coin, amount, from, to)
                result.onSuccess {
                    _state.value = TransferUiState(
                        isLoading = false,
                        success = "✅ 内转成功: $amount $coin ($from → $to)",
                    )
                }
                result.onFailure { e ->
                    _state.value = TransferUiState(
                        isLoading = false,
                        error = "内转失败: ${e.message}",
                    )
                }
            } catch (e: Exception) {
                // Covers exceptions thrown by the call rather than returned as a failed Result,
                // using the same message text as the failure branch.
                _state.value = TransferUiState(
                    isLoading = false,
                    error = "内转失败: ${e.message}",
                )
            }
        }
    }
}
