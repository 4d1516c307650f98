/*
 * Holds the wind-product screen's state in one StateFlow and fills it from the exchange
 * repository. refresh runs at construction and again after each successful purchase or withdrawal.
 * It authenticates, then loads products, active orders and earnings in three concurrent child
 * coroutines, and each child merges only its own fields into the state. loading is cleared only
 * after all three finish. The sheet and toast methods just flip flags in the same state. toast
 * holds one of the companion's "@@" keys, while error holds an exception message.
 */
package org.callavia.phoneos.exchange.ui.wind

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.WindProduct
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class WindViewModel @Inject constructor(
    private val repository: ExchangeRepository
) : ViewModel() {

    /**
     * Every write goes through update, which retries its transform on contention, so the
     * concurrent children in refresh never overwrite each other's fields.
     */
    private val _state = MutableStateFlow(WindUiState())
    val state: StateFlow<WindUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Ensure we are authenticated before hitting authed endpoints.
            repository.ensureAuthenticated()

            // Products, then the pay coin's price and available balance.
            val productsJob = launch {
                // Only a failed product load sets error; failed order or earnings loads leave the
                // previous values in place.
                repository.getWindProducts().onSuccess { resp ->
                    _state.update { it.copy(products = resp.products) }
                    // The pay and target coin come from the first product alone, so an empty list
                    // skips the price and balance lookup entirely.
                    val firstAppType = resp.products.firstOrNull()
                    val payCoin = firstAppType?.payCoinName
                    val coin = firstAppType?.coinName
                    // Runs only when both names are present and differ, e.g. payCoin "A" with coin
                    // "B" looks for the pair whose base is A and quote is B; equal names such as
                    // "a" and "A" skip it.
                    if (!payCoin.isNullOrBlank() && !coin.isNullOrBlank() && !payCoin.equals(coin, ignoreCase = true)) {
                        val symbolConfigs = repository.getSymbolConfigs().getOrNull()
                        // A missing config list, no matching pair or an unparsable price all yield
                        // 0.0.
                        val price24h = symbolConfigs
                            ?.find {
                                it.base.equals(payCoin, ignoreCase = true) &&
                                    it.quote.equals(coin, ignoreCase = true)
                            }
                            ?.price24Hour
                            ?.toDoubleOrNull() ?: 0.0
                        // A failed asset call or no asset for the pay coin yields a balance of
                        // 0.0.
                        val assets = repository.getUserAssets().getOrNull()
                        val available = assets
                            ?.find { it.coinName.equals(payCoin, ignoreCase = true) }
                            ?.available ?: 0.0
                        _state.update {
                            it.copy(
                                payCoin = firstAppType?.payDisplayName ?: payCoin,
                                payRate = price24h,
                                payBalance = available
                            )
                        }
                    }
                }.onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
            }
            // Orders.
            val ordersJob = launch {
                repository.getWindOrders("ACTIVE").onSuccess { list ->
                    _state.update { it.copy(activeOrders = list) }
                }
            }
            // Earnings.
            val earningsJob = launch {
                // loadedAtMs is stamped only when earnings load successfully.
                repository.getWindEarnings().onSuccess { summary ->
                    _state.update { it.copy(earnings = summary, loadedAtMs = System.currentTimeMillis()) }
                }
            }
            // Waiting here keeps loading true until all three children have written their results.
            joinAll(productsJob, ordersJob, earningsJob)
            _state.update { it.copy(loading = false) }
        }
    }

    fun select(product: WindProduct) {
        // Selecting a product always opens the purchase sheet as well.
        _state.update { it.copy(selected = product, showPurchaseSheet = true) }
    }

    fun closePurchase() {
        _state.update { it.copy(showPurchaseSheet = false) }
    }

    fun openOrders() {
        _state.update { it.copy(showOrdersSheet = true) }
    }

    fun closeOrders() {
        _state.update { it.copy(showOrdersSheet = false) }
    }

    fun clearToast() {
        // Dismissing clears both the toast key and any error message.
        _state.update { it.copy(toast = null, error = null) }
    }

    fun purchase(id: String, level: String, fundPassword: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            repository.windPurchase(id, level, fundPassword)
                .onSuccess {
                    _state.update {
                        it.copy(
                            loading = false,
                            showPurchaseSheet = false,
                            toast = TOAST_PURCHASE_SUCCESS
                        )
                    }
                    // refresh sets loading back to true right away, so the false set just above
                    // lasts only briefly.
                    refresh()
                }
                .onFailure { e ->
                    _state.update {
                        // The failed-purchase key is used only when the exception carries no
                        // message.
                        it.copy(loading = false, error = e.message ?: TOAST_PURCHASE_FAILED)
                    }
                }
        }
    }

    fun withdraw() {
        // The flag is checked and set before the coroutine starts, so a repeated call while a
        // withdrawal is pending returns at once; both outcomes reset it.
        if (_state.value.isWithdrawing) return
        _state.update { it.copy(isWithdrawing = true) }
        viewModelScope.launch {
            // Status "QUEUED" and "PARTIAL" get their own keys; any other status, including
            // unknown ones, maps to the success key.
            repository.windWithdraw().onSuccess { resp ->
                val toastKey = when (resp.status) {
                    "QUEUED" -> TOAST_WITHDRAW_QUEUED
                    "PARTIAL" -> TOAST_WITHDRAW_PARTIAL
                    else -> TOAST_WITHDRAW_SUCCESS
                }
                _state.update { it.copy(isWithdrawing = false, toast = toastKey) }
                refresh()
            }.onFailure { e ->
                _state.update {
                    it.copy(isWithdrawing = false, error = e.message)
                }
            }
        }
    }

    companion object {
        /**
         * These keys are placed in toast and later cleared by clearToast.
         */
        const val TOAST_PURCHASE_SUCCESS = "@@wind_purchase_success"
        const val TOAST_PURCHASE_FAILED = "@@wind_purchase_failed"
        const val TOAST_WITHDRAW_SUCCESS = "@@wind_withdraw_success"
        const val TOAST_WITHDRAW_QUEUED = "@@wind_withdraw_queued"
        const val TOAST_WITHDRAW_PARTIAL = "@@wind_withdraw_partial"
    }
}
