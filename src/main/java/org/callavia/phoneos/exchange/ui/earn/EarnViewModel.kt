/*
 * Holds the earn screen's UI state in one StateFlow and fills it from the exchange repository.
 * loadData authenticates first, then fetches the summary and the public product list in parallel,
 * and clears isLoading only once both finish. deposit and redeem set isLoading and call the
 * repository. On success they close their dialog, set a success message and reload; on failure
 * they record the error message. The other methods only change the selection and dialog flags.
 */
package org.callavia.phoneos.exchange.ui.earn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.EarnProduct
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class EarnViewModel @Inject constructor(
    private val repository: ExchangeRepository
) : ViewModel() {

    private val _state = MutableStateFlow(EarnUiState())
    val state: StateFlow<EarnUiState> = _state.asStateFlow()

    /**
     * Loading starts when the view model is created, so the screen fills without any call from the
     * UI.
     */
    init { loadData() }

    fun loadData() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }

            repository.ensureAuthenticated()

            // Both fetches run at the same time as children of the outer coroutine. A failed
            // Result leaves its part of the state as it was rather than clearing it.
            val summaryJob = launch {
                repository.getEarnProducts().onSuccess { summary ->
                    _state.update { it.copy(summary = summary) }
                }
            }
            val productsJob = launch {
                repository.getEarnProductsPublic().onSuccess { products ->
                    _state.update { it.copy(publicProducts = products) }
                }
            }
            // Both fetches are joined before isLoading is cleared, so the spinner stays up until
            // the slower request ends.
            summaryJob.join()
            productsJob.join()

            _state.update { it.copy(isLoading = false) }
        }
    }

    fun deposit(coinName: String, amount: Double) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            repository.earnDeposit(coinName, amount)
                .onSuccess { _ ->
                    _state.update { it.copy(isLoading = false, successMsg = "申购成功", showDeposit = false) }
                    // loadData launches its own coroutine and sets isLoading again, so the flag
                    // goes false briefly and then true until the reload ends.
                    loadData()
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
        }
    }

    fun redeem(coinName: String, amount: Double) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            repository.earnRedeem(coinName, amount)
                .onSuccess { _ ->
                    _state.update { it.copy(isLoading = false, successMsg = "赎回成功", showRedeem = false) }
                    loadData()
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
        }
    }

    fun selectProduct(product: EarnProduct) {
        _state.update { it.copy(selectedProduct = product) }
    }

    fun showDeposit() {
        _state.update { it.copy(showDeposit = true) }
    }

    fun showRedeem() {
        _state.update { it.copy(showRedeem = true) }
    }

    /**
     * Both dialog flags are cleared together, whichever dialog is open.
     */
    fun dismiss() {
        _state.update { it.copy(showDeposit = false, showRedeem = false) }
    }

    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }
}
