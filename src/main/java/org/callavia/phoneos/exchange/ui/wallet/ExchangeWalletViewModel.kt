/*
 * Holds the exchange wallet screen's state in one StateFlow and fills it from the repository.
 * loadAll runs on construction: it authenticates, then fetches assets, futures balances, coin
 * configs and deposit addresses in parallel, each writing only its own fields. History loads only
 * when tab 2 is selected, and a successful withdraw triggers a full reload. The remaining methods
 * set selections, filters and messages that the UI clears after showing them.
 */
package org.callavia.phoneos.exchange.ui.wallet

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class ExchangeWalletViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: ExchangeRepository
) : ViewModel() {

    /**
     * Every write goes through update, which reapplies the copy to the latest value, so the
     * parallel fetches do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(WalletUiState())
    val state: StateFlow<WalletUiState> = _state.asStateFlow()

    init { loadAll() }

    fun loadAll() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            // The fetches start only after this returns.
            repository.ensureAuthenticated()

            // coroutineScope suspends until all four children finish, so isLoading turns false
            // only after the last one. A failed Result is skipped, leaving that field at its
            // previous value.
            coroutineScope {
            launch {
                val assets = repository.getExchangeAssets()
                if (assets.isSuccess) {
                    val list = assets.getOrThrow()
                    // The total is the plain sum, so usdtValue 10.5 and 4.5 give 15.0, and an
                    // empty list gives 0.
                    val total = list.sumOf { it.usdtValue }
                    _state.update { it.copy(assets = list, totalUsdtValue = total) }
                }
            }
            launch {
                val futures = repository.getFuturesBalanceList()
                if (futures.isSuccess) _state.update { it.copy(futuresBalances = futures.getOrThrow()) }
            }
            launch {
                val configs = repository.getCoinConfigs()
                if (configs.isSuccess) _state.update { it.copy(coinConfigs = configs.getOrThrow()) }
            }
            launch {
                val deposit = repository.getDepositAddress()
                if (deposit.isSuccess) _state.update { it.copy(depositAddresses = deposit.getOrThrow()) }
            }
            }

            _state.update { it.copy(isLoading = false) }
        }
    }

    /**
     * These are two independent coroutines, so either list may arrive first, and neither touches
     * isLoading.
     */
    fun loadHistory() {
        viewModelScope.launch {
            val deposits = repository.getDepositHistory()
            if (deposits.isSuccess) _state.update { it.copy(depositHistory = deposits.getOrThrow()) }
        }
        viewModelScope.launch {
            val withdrawals = repository.getWithdrawHistory()
            if (withdrawals.isSuccess) _state.update { it.copy(withdrawHistory = withdrawals.getOrThrow()) }
        }
    }

    fun withdraw(coinName: String, amount: Double, address: String, password: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            val result = repository.withdraw(coinName, amount, address, password)
            if (result.isSuccess) {
                _state.update {
                    it.copy(
                        isLoading = false,
                        success = appContext.getString(R.string.biz_withdrawal_submitted),
                        selectedWithdrawCoin = null
                    )
                }
                // This sets isLoading true again and refetches balances and addresses after the
                // withdrawal.
                loadAll()
            }
            // On failure, error takes the exception's message, which can be null.
            result.onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    fun setTab(tab: Int) {
        _state.update { it.copy(selectedTab = tab) }
        // Every selection of tab 2 starts a fresh history load.
        if (tab == 2) loadHistory()
    }
    fun showDeposit(coin: String) { _state.update { it.copy(selectedDepositCoin = coin) } }
    fun showWithdraw(coin: String) { _state.update { it.copy(selectedWithdrawCoin = coin) } }
    /**
     * Clears both selections together, so no sheet stays open.
     */
    fun dismissSheet() { _state.update { it.copy(selectedDepositCoin = null, selectedWithdrawCoin = null) } }
    fun toggleHideSmall() { _state.update { it.copy(hideSmallBalances = !it.hideSmallBalances) } }
    fun setSearch(q: String) { _state.update { it.copy(searchQuery = q) } }
    fun clearError() { _state.update { it.copy(error = null) } }
    fun clearSuccess() { _state.update { it.copy(success = null) } }
}
