/*
 * Drives a C2C transfer screen by keeping one C2CUiState flow that every action rewrites through
 * copy. openRecords and loadBalance fetch from the repository in coroutines. executeC2CTransfer
 * validates the recipient PID, blocks recipients reported as not KYC verified, RSA-encrypts the
 * fund password and posts the transfer through the API. A successful transfer then calls
 * loadBalance so the shown balance refreshes.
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
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.RsaCryptoUtil
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class C2CTransferViewModel @Inject constructor(
    private val repository: ExchangeRepository,
    private val api: ProZuulApi,
    private val authManager: AuthManager
) : ViewModel() {

    /**
     * Sole writable copy of the screen state; the UI only reads it through state.
     */
    private val _state = MutableStateFlow(C2CUiState())
    val state: StateFlow<C2CUiState> = _state.asStateFlow()

    fun selfUid(): Long = authManager.getUserId()

    fun closeRecords() {
        _state.update { it.copy(showRecords = false) }
    }

    /**
     * The records panel is shown at once, while the records field keeps its earlier list until the
     * fetch for this coin completes.
     */
    fun openRecords(coin: String) {
        _state.update { it.copy(showRecords = true) }
        viewModelScope.launch {
            val records = repository.getC2CRecords(coin)
            _state.update { it.copy(records = records) }
        }
    }

    fun loadBalance(coin: String) {
        viewModelScope.launch {
            // If fetching assets fails, availableBalance keeps its previous value.
            repository.getUserAssets().onSuccess { assets ->
                val available = assets.find { it.coinName.equals(coin, ignoreCase = true) }?.available ?: 0.0
                // Coins match ignoring case, and a missing coin counts as 0. Positive amounts are
                // printed to 8 decimals and then trimmed: 1.5 gives "1.50000000" and then "1.5",
                // while 2.0 gives "2." and then "2". Zero or below shows "0".
                _state.value = _state.value.copy(availableBalance = if (available > 0) {
                    String.format(Locale.US, "%.8f", available).trimEnd('0').trimEnd('.')
                } else "0")
            }
        }
    }

    fun executeC2CTransfer(coin: String, amount: Double, recipientPid: String, remark: String, fundPassword: String) {
        viewModelScope.launch {
            // Clears the previous outcome so an old success or error message is not shown during
            // this attempt.
            _state.value = _state.value.copy(isLoading = true, success = null, error = null)
            try {
                val toUserId = recipientPid.toLongOrNull()
                // Non-numeric text such as "abc", as well as 0 and negatives, stops here before
                // any network call.
                if (toUserId == null || toUserId <= 0) {
                    _state.value = _state.value.copy(isLoading = false, error = "收款人 PID 无效")
                    return@launch
                }
                // Pre-transfer validation: check recipient KYC status
                try {
                    val userInfoResp = api.getUserInfo(toUserId)
                    val userData = userInfoResp.data
                    // Only a successful reply whose data is flagged unverified blocks the
                    // transfer; a failed reply or missing data lets it go on.
                    if (userInfoResp.isSuccess && userData != null && !userData.isKycVerified) {
                        _state.value = _state.value.copy(isLoading = false, error = "收款人未完成实名认证，无法接收转账")
                        return@launch
                    }
                } catch (e: Exception) {
                    // If validation fails, still allow the transfer
                }
                // Encrypt fund password with RSA before sending
                val encryptedPassword = RsaCryptoUtil.encrypt(fundPassword)
                if (encryptedPassword == null) {
                    _state.value = _state.value.copy(isLoading = false, error = "转帐失败: 资金密码加密失败")
                    return@launch
                }
                // The recipient id is sent under both toUser and toUserId, and the sender id comes
                // from authManager.
                val body = buildMap {
                    put("coinName", coin)
                    put("amount", amount)
                    put("toUser", toUserId)
                    put("toUserId", toUserId)
                    put("remark", remark)
                    put("password", encryptedPassword)
                    put("userId", authManager.getUserId())
                    put("type", "c2c")
                }
                val response = api.internalTransfer(body)
                if (response.isSuccess) {
                    _state.value = _state.value.copy(isLoading = false, success = "✅ 转帐成功: $amount $coin → PID $recipientPid")
                    // Runs after the success state is set and launches its own coroutine to
                    // refresh availableBalance.
                    loadBalance(coin)
                } else {
                    _state.value = _state.value.copy(isLoading = false, error = response.message ?: "转帐失败")
                }
            } catch (e: Exception) {
                // Exceptions from encryption or the transfer call end here, with the exception
                // message appended.
                _state.value = _state.value.copy(isLoading = false, error = "转帐失败: ${e.message}")
            }
        }
    }
}
