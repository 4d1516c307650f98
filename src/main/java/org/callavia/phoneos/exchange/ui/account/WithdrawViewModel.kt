/*
 * Drives a withdrawal form through one StateFlow of WithdrawUiState that the UI observes and
 * changes only through these methods. load sets the selected coin and starts two independent
 * coroutines: one reads balance and history, the other reads the withdraw-coin config, which
 * applyCoinConfig turns into coin id, fee and chain. Submitting takes three calls in order:
 * requestConfirm validates and opens a confirm dialog, confirmAndSubmit checks the typed address
 * tail and sets pendingFundPwd, and submitWithdraw sends the request with the fund password.
 * Failures go to error, or to fundPwdErrCode for codes in FUND_PWD_ERR_CODES.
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
import org.callavia.phoneos.exchange.network.ApiCodeException
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class WithdrawViewModel @Inject constructor(
    private val repository: ExchangeRepository
) : ViewModel() {

    /**
     * Every change goes through update, so the coroutines here each copy the latest value rather
     * than overwrite one another's fields.
     */
    private val _state = MutableStateFlow(WithdrawUiState())
    val state: StateFlow<WithdrawUiState> = _state.asStateFlow()

    fun load(coinName: String?) {
        // A null coinName keeps whatever selectedCoin the state already holds.
        if (coinName != null) {
            _state.update { it.copy(selectedCoin = coinName) }
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            repository.getUserAssets().onSuccess { assets ->
                val selected = _state.value.selectedCoin
                // The match ignores case, and a coin missing from the assets gives a balance of
                // 0.0, so requestConfirm then rejects any amount.
                val asset = assets.find { it.coinName.equals(selected, true) }
                _state.update { it.copy(availableBalance = asset?.available ?: 0.0, isLoading = false) }
            }.onFailure {
                _state.update { s -> s.copy(isLoading = false) }
            }
            // History is fetched after the asset call whether it succeeded or failed, and a failed
            // history call leaves the old history in place.
            repository.getWithdrawHistory().onSuccess { history -> _state.update { it.copy(history = history) } }
        }
        // 拉取提币币种配置，拿 product_id + withdraw_fee
        viewModelScope.launch {
            val coins = repository.getWithdrawCoins()
            _state.update { it.copy(withdrawCoins = coins) }
            // selectedCoin is read only after the coin list arrives, so a selectCoin made during
            // the fetch is the one configured.
            applyCoinConfig(_state.value.selectedCoin)
        }
    }

    /** 用当前 withdrawCoins 找选中币的 product_id + 链 + 手续费（优先动态手续费实查，回落币种配置固定值） */
    private fun applyCoinConfig(coin: String) {
        // Returns without change when the coin is not in withdrawCoins, for example when
        // selectCoin runs before load's coin list arrives; load then applies the config once the
        // list is in.
        val cfg = _state.value.withdrawCoins.firstOrNull { it.coinName.equals(coin, true) } ?: return
        // A null or non-numeric chainType becomes -1, and when no DEPOSIT_NETWORKS entry has the
        // id, chainCode is null and the current selectedChain is kept.
        val chainId = cfg.chainType?.toIntOrNull() ?: -1
        val chainCode = DEPOSIT_NETWORKS.find { it.first == chainId }?.second?.first
        _state.update { it.copy(
            coinId = cfg.id,
            fee = cfg.withdrawFee,
            selectedChain = chainCode ?: it.selectedChain
        ) }
        // 动态手续费实查，大于 0 时覆盖配置值
        viewModelScope.launch {
            // Only the first value of the pair is used, and only while the same coin is still
            // selected, so a late reply for an earlier coin cannot overwrite the fee.
            repository.getWithdrawFeeDynamic(coin)?.let { (f, _) ->
                if (f > 0) _state.update { if (it.selectedCoin.equals(coin, true)) it.copy(fee = f) else it }
            }
        }
    }

    fun selectCoin(coin: String) {
        // The balance is zeroed at once so the previous coin's balance cannot pass the balance
        // check before the new assets arrive.
        _state.update { it.copy(selectedCoin = coin, availableBalance = 0.0) }
        applyCoinConfig(coin)
        viewModelScope.launch {
            repository.getUserAssets().onSuccess { assets ->
                val asset = assets.find { it.coinName.equals(coin, true) }
                _state.update { if (it.selectedCoin.equals(coin, true)) it.copy(availableBalance = asset?.available ?: 0.0) else it }
            }
        }
    }

    fun updateAddress(addr: String) { _state.update { it.copy(address = addr) } }
    fun updateAmount(amt: String) { _state.update { it.copy(amount = amt) } }
    /**
     * Locale.US keeps '.' as the decimal point; trailing zeros and then a trailing point are
     * stripped: 1.5 gives "1.50000000" then "1.5", and 2.0 gives "2".
     */
    fun setMax() { _state.update { it.copy(amount = String.format(Locale.US, "%.8f", it.availableBalance).trimEnd('0').trimEnd('.')) } }

    fun selectChain(chain: String) { _state.update { it.copy(selectedChain = chain) } }

    /** 按链种校验地址格式（TRC20 T 开头 base58 / BTC bech32 或 base58 / SOL base58 / EVM 0x） */
    private fun isValidAddress(addr: String, chain: String): Boolean {
        // Surrounding spaces are ignored here, and submitWithdraw also trims the address it sends.
        val t = addr.trim()
        return when {
            // The chain is matched by substring, and tron is checked before btc. Any chain
            // matching none of the patterns is checked as a 0x-prefixed 40-hex EVM address.
            chain.contains("tron", true) || chain.contains("trc", true) ->
                Regex("^T[1-9A-HJ-NP-Za-km-z]{33}$").matches(t)
            chain.contains("btc", true) || chain.contains("bitcoin", true) ->
                Regex("^(bc1[a-z0-9]{25,39}|[13][a-km-zA-HJ-NP-Z1-9]{25,34})$").matches(t)
            chain.contains("sol", true) -> Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$").matches(t)
            else -> Regex("^0x[0-9a-fA-F]{40}$").matches(t)
        }
    }

    /**
     * The checks run in order and the first failure sets error and returns, so only one message
     * shows at a time.
     */
    fun requestConfirm() {
        val s = _state.value
        if (s.address.isBlank()) { _state.update { it.copy(error = "请输入转账地址") }; return }
        if (!isValidAddress(s.address, s.selectedChain)) {
            _state.update { it.copy(error = "地址格式无效") }; return
        }
        // An amount that does not parse counts as 0 and gets the enter-amount error.
        val amount = s.amount.toDoubleOrNull() ?: 0.0
        if (amount <= 0) { _state.update { it.copy(error = "请输入金额") }; return }
        if (amount > s.availableBalance) { _state.update { it.copy(error = "余额不足") }; return }
        // 弹安全二次确认, 由 confirmAddressTail 后 6 位核对
        _state.update { it.copy(showConfirmDialog = true, confirmAddressTail = "", confirmError = null, error = null) }
    }

    fun updateConfirmTail(tail: String) {
        // The tail is kept trimmed and upper-cased, so the comparison in confirmAndSubmit ignores
        // case and spaces.
        _state.update { it.copy(confirmAddressTail = tail.trim().uppercase(), confirmError = null) }
    }

    fun dismissConfirm() {
        _state.update { it.copy(showConfirmDialog = false, confirmAddressTail = "", confirmError = null) }
    }

    /** 用户确认无误 → 关二次确认弹窗, 弹资金密码 */
    fun confirmAndSubmit() {
        val s = _state.value
        // For an address ending "12ef34" the expected tail is "12EF34"; an address shorter than
        // six characters is compared whole.
        val actualTail = s.address.trim().takeLast(6).uppercase()
        if (s.confirmAddressTail.uppercase() != actualTail) {
            _state.update { it.copy(confirmError = "末 6 位不匹配, 请重新核对地址") }
            return
        }
        // Nothing is sent yet; the UI asks for the fund password and then calls submitWithdraw or
        // cancelFundPwd.
        _state.update { it.copy(showConfirmDialog = false, pendingFundPwd = true, error = null) }
    }

    fun cancelFundPwd() {
        _state.update { it.copy(pendingFundPwd = false) }
    }

    fun openCoinSheet() {
        _state.update { it.copy(showCoinSheet = true) }
    }

    fun closeCoinSheet() {
        _state.update { it.copy(showCoinSheet = false) }
    }

    fun openAddressBook() {
        _state.update { it.copy(showAddressBook = true, addressBookLoading = true) }
        viewModelScope.launch {
            // The book is fetched for the coin selected when it opens, and the result replaces the
            // list even if the coin changed since.
            val list = repository.getWithdrawAddressBook(_state.value.selectedCoin)
            _state.update { it.copy(addressBook = list, addressBookLoading = false) }
        }
    }

    fun closeAddressBook() {
        _state.update { it.copy(showAddressBook = false) }
    }

    fun pickAddress(addr: String) {
        _state.update { it.copy(address = addr, showAddressBook = false) }
    }

    fun submitWithdraw(password: String) {
        // The state is read once before launching, so the request uses these values even if the
        // form changes while it runs.
        val s = _state.value
        val amount = s.amount.toDoubleOrNull() ?: 0.0
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, pendingFundPwd = false, error = null) }
            repository.withdraw(s.selectedCoin, amount, s.address.trim(), password, s.selectedChain, s.coinId, s.fee)
                .onSuccess {
                    _state.update {
                        it.copy(
                            isSubmitting = false,
                            success = "转账已提交",
                            // 清空表单字段
                            address = "",
                            amount = "",
                            confirmAddressTail = ""
                        )
                    }
                }
                .onFailure { e ->
                    // ApiCodeException 解码, 区分资金密码错 vs 其它
                    val apiCode = (e as? ApiCodeException)?.code
                    // Fund-password codes clear error and keep the form filled, so the user can
                    // retry with another password.
                    if (apiCode != null && apiCode in FUND_PWD_ERR_CODES) {
                        _state.update { it.copy(isSubmitting = false, fundPwdErrCode = apiCode, error = null) }
                    } else {
                        val msg = when (apiCode) {
                            // Codes 10516 and 10517 get a fixed message, with the server message
                            // appended in parentheses when it is not blank; other failures show
                            // the server message or else the exception message.
                            10516 -> "单笔提取有上限，请减小金额分次提取" + ((e as? ApiCodeException)?.serverMessage?.takeIf { it.isNotBlank() }?.let { "（$it）" } ?: "")
                            10517 -> "今日提取笔数已达上限，请明日再试" + ((e as? ApiCodeException)?.serverMessage?.takeIf { it.isNotBlank() }?.let { "（$it）" } ?: "")
                            else -> (e as? ApiCodeException)?.serverMessage?.takeIf { it.isNotBlank() } ?: e.message
                        }
                        _state.update { it.copy(isSubmitting = false, error = msg) }
                    }
                }
        }
    }

    /** Sets a new fund password through a wallet signature; the outcome shows as a toast. */
    fun submitFundPwdReset(newPwd: String) {
        viewModelScope.launch {
            // Only success or error is set; the submit flags and fundPwdErrCode are left as they
            // are.
            repository.resetFundPasswordByWalletSign(newPwd)
                .onSuccess { _state.update { it.copy(success = "资金密码已重置") } }
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "资金密码重置失败") } }
        }
    }

        /**
         * Clears the code after the UI has shown it, so the same fund-password error is not
         * reported again.
         */
        fun clearFundPwdErr() {
        _state.update { it.copy(fundPwdErrCode = null) }
    }

    companion object {
        // 资金密码相关错误码
        val FUND_PWD_ERR_CODES = setOf(10004, 10513, 10521)
    }
}
