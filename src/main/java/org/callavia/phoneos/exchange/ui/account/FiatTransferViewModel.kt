/*
 * Keeps the state of a fiat transfer screen in one StateFlow, and every method changes it by
 * copying the current value. load fetches the fiat assets and works out the selected coin, its
 * coinId and its available balance. selectCoin, updateAmount and setMax then adjust that state.
 * submit checks a snapshot of the state, calls the repository transfer, and on success clears the
 * amount and calls load again to refresh balances.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class FiatTransferViewModel @Inject constructor(
    private val repository: ExchangeRepository
) : ViewModel() {

    private val _state = MutableStateFlow(FiatTransferUiState())
    val state: StateFlow<FiatTransferUiState> = _state.asStateFlow()

    /**
     * A null or blank coinName keeps the current selection. If the selection is still blank, the
     * first asset is used: with assets [CNY, HKD] the selection becomes CNY.
     */
    fun load(coinName: String?) {
        if (!coinName.isNullOrBlank()) {
            _state.update { it.copy(selectedCoin = coinName) }
        }
        viewModelScope.launch {
            val result = repository.getFiatUserAssets()
            // On failure only the error is set, so the earlier assets and balance stay as they
            // were.
            if (result.isFailure) {
                _state.update { it.copy(error = "加载失败: ${result.exceptionOrNull()?.message}") }
                return@launch
            }
            val assets: List<UserAsset> = result.getOrNull() ?: emptyList()
            _state.update { s ->
                val selected = s.selectedCoin.ifBlank { assets.firstOrNull()?.coinName ?: "" }
                // Names are matched ignoring case. With no match, coinId keeps its earlier value
                // while the balance drops to 0.0.
                val asset = assets.find { it.coinName.equals(selected, true) }
                s.copy(
                    fiatAssets = assets,
                    selectedCoin = selected,
                    coinId = asset?.coinId ?: s.coinId,
                    availableBalance = asset?.available ?: 0.0
                )
            }
        }
    }

    fun selectCoin(coin: String) {
        // Unlike load, an unknown coin resets coinId to 0.
        val asset = _state.value.fiatAssets.find { it.coinName.equals(coin, true) }
        _state.update {
            it.copy(
                selectedCoin = coin,
                coinId = asset?.coinId ?: 0,
                availableBalance = asset?.available ?: 0.0
            )
        }
    }

    fun toggleDirection() {
        // Swaps 1 and 2; any other value becomes 1.
        _state.update { it.copy(transType = if (it.transType == 1) 2 else 1) }
    }

    fun updateAmount(amt: String) {
        // Keeps only digits and dots, so "1,2a.5" becomes "12.5". Repeated dots are kept, and
        // submit then parses such an amount as 0.0.
        _state.update { it.copy(amount = amt.filter { c -> c.isDigit() || c == '.' }) }
    }

    fun setMax() {
        _state.update { s ->
            val bal = s.availableBalance
            // 12.5 formats as "12.50000000" and trims to "12.5"; 3.0 trims to "3".
            val amt = String.format(Locale.US, "%.8f", bal).trimEnd('0').trimEnd('.')
            s.copy(amount = amt)
        }
    }

    fun openCoinSheet() { _state.update { it.copy(showCoinSheet = true) } }
    fun closeCoinSheet() { _state.update { it.copy(showCoinSheet = false) } }

    fun submit() {
        // This snapshot is taken before the launch, so the transfer sends these values even if the
        // state changes meanwhile.
        val s = _state.value
        val amtVal = s.amount.toDoubleOrNull() ?: 0.0
        if (s.selectedCoin.isBlank()) { _state.update { it.copy(error = "请选择币种") }; return }
        if (amtVal <= 0) { _state.update { it.copy(error = "请输入金额") }; return }
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, success = null, error = null) }
            val result = repository.fiatAssetTransfer(s.coinId, s.selectedCoin, amtVal, s.transType)
            result.onSuccess {
                _state.update { it.copy(isSubmitting = false, amount = "", success = "划转已提交") }
                // Reloads with the submitted coin so that its balance refreshes after the
                // transfer.
                load(s.selectedCoin)
            }
            result.onFailure { e -> _state.update { it.copy(isSubmitting = false, error = "划转失败: ${e.message}") } }
        }
    }
}
