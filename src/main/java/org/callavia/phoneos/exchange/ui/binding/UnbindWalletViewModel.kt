/*
 * Drives an unbind form in which the user picks an account type, enters the account, country code
 * and digit code, requests a verification code, then submits the unbind. All input and progress
 * live in one UnbindUiState held in a StateFlow, and every setter clears errorMsg. sendCode and
 * submit each take a snapshot of the state, return early when its canSendCode or canSubmit flag is
 * false, and run the repository call in viewModelScope. A successful send starts a 60-second
 * countdown. A successful unbind clears the local session through the repository before publishing
 * the response in result.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class UnbindWalletViewModel @Inject constructor(
    private val repository: ExchangeRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(UnbindUiState())
    val state: StateFlow<UnbindUiState> = _state.asStateFlow()

    /**
     * Switching type empties account and verifyCode, since a value typed for one type does not fit
     * the other; countryCode is kept.
     */
    fun setAccountType(t: BindingAccountType) = _state.update {
        it.copy(accountType = t, account = "", verifyCode = "", errorMsg = null)
    }

    fun setAccount(v: String) = _state.update { it.copy(account = v.trim(), errorMsg = null) }

    fun setCountryCode(dial: String) = _state.update { it.copy(countryCode = dial, errorMsg = null) }

    fun setVerifyCode(v: String) = _state.update {
        // Keeps only digits and caps the result at six, so "12a34-5678" becomes "123456".
        it.copy(verifyCode = v.filter { ch -> ch.isDigit() }.take(6), errorMsg = null)
    }

    fun clearError() = _state.update { it.copy(errorMsg = null) }

    fun sendCode() {
        // The snapshot is what gets sent, so edits made while the request is in flight are not
        // used.
        val s = _state.value
        if (!s.canSendCode) return

        viewModelScope.launch {
            _state.update { it.copy(isSendingCode = true, errorMsg = null) }
            // Mobile maps to "mobile" and every other type to "email"; submit uses the same
            // mapping.
            val sendType = if (s.accountType == BindingAccountType.Mobile) "mobile" else "email"
            repository.sendUnbindVerifyCode(s.account, sendType, s.countryCode)
                .onSuccess { resp ->
                    if (resp.code == 1) {
                        // Success here means resp.code == 1. Any other code goes through
                        // mapUnbindErrorCode.
                        _state.update { it.copy(isSendingCode = false, codeCountdown = 60) }
                        viewModelScope.launch {
                            // The loop reads the live state each second, so it takes about 60
                            // ticks to go from 60 to 0. The floor at zero stops a negative value
                            // if the state is changed elsewhere.
                            while (_state.value.codeCountdown > 0) {
                                delay(1000)
                                _state.update {
                                    it.copy(codeCountdown = (it.codeCountdown - 1).coerceAtLeast(0))
                                }
                            }
                        }
                    } else {
                        _state.update {
                            it.copy(
                                isSendingCode = false,
                                errorMsg = mapUnbindErrorCode(resp.code, resp.message),
                            )
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(isSendingCode = false, errorMsg = e.message ?: "发送验证码失败") }
                }
        }
    }

    fun submit() {
        val s = _state.value
        if (!s.canSubmit) return

        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, errorMsg = null) }
            val sendType = if (s.accountType == BindingAccountType.Mobile) "mobile" else "email"
            // On a reply with isSuccess(), the session is cleared before result is set. A reply
            // without it maps the code to an error key, and a thrown failure stores the exception
            // message or a fixed fallback text.
            repository.unbindProbePhoneFromAccount(s.account, sendType, s.verifyCode, s.countryCode)
                .onSuccess { resp ->
                    if (resp.isSuccess()) {
                        // Server-side unbind succeeded → wipe the local session.
                        repository.clearSessionForUnbind()
                        // The local session is cleared before the response is published, so
                        // observers of result see it already gone.
                        _state.update { it.copy(isSubmitting = false, result = resp) }
                    } else {
                        _state.update {
                            it.copy(
                                isSubmitting = false,
                                errorMsg = mapUnbindErrorCode(resp.code, resp.message),
                            )
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(isSubmitting = false, errorMsg = e.message ?: "解绑失败") }
                }
        }
    }

    /**
     * Codes not listed fall through to ERR_GENERIC, so for server replies errorMsg always holds
     * one of the companion keys rather than readable text.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun mapUnbindErrorCode(code: Int, raw: String?): String = when (code) {
        8009 -> ERR_EXPIRED
        8010 -> ERR_CODE
        8016 -> ERR_ACCOUNT_NOT_FOUND
        8041 -> ERR_AUTH
        8058 -> ERR_NO_BINDING
        8200 -> ERR_SEND_FAILED
        8202 -> ERR_RATE_LIMIT
        10109 -> ERR_RISK
        else -> ERR_GENERIC
    }

    companion object {
        /**
         * These keys are what errorMsg carries after a rejected server reply. The trailing
         * comments give the code mapped to each key.
         */
        const val ERR_GENERIC = "err_generic"          // fallback
        const val ERR_EXPIRED = "err_expired"          // 8009
        const val ERR_CODE = "err_code"                // 8010
        const val ERR_ACCOUNT_NOT_FOUND = "err_account_not_found" // 8016
        const val ERR_AUTH = "err_auth"                // 8041
        const val ERR_NO_BINDING = "err_no_binding"    // 8058
        const val ERR_SEND_FAILED = "err_send_failed"  // 8200
        const val ERR_RATE_LIMIT = "err_rate_limit"    // 8202
        const val ERR_RISK = "err_risk"                // 10109
    }
}
