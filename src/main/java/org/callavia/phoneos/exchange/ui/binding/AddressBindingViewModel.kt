/*
 * Drives a form that binds the wallet to an exchange account by phone number or email. Every
 * setter rewrites one immutable AddressBindingUiState held in a StateFlow that the UI observes.
 * sendCode asks the repository for a verification code and then runs a one-second countdown.
 * submit posts the code, re-reads the binding status and then obtains a session, either from the
 * bind response or from a full login. Both actions read a snapshot of the state, return silently
 * when its canSendCode or canSubmit flag is false, and report failures through errorMsg and
 * errorCode.
 */
package org.callavia.phoneos.exchange.ui.binding

import android.util.Log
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

/**
 * 绑定钱包地址到交易所账户。
 *
 * 流程 :
 *   1. 选手机号 / 邮箱 + 输账号
 *   2. 点"获取验证码"
 *   3. 输 6 位验证码
 *   4. 点"验证绑定"
 */
@HiltViewModel
class AddressBindingViewModel @Inject constructor(
    private val repository: ExchangeRepository,
) : ViewModel() {

    /**
     * Every mutation goes through update, which retries its lambda against the latest value, so
     * edits from the UI and from the countdown and network coroutines are not lost to each other.
     */
    private val _state = MutableStateFlow(AddressBindingUiState())
    val state: StateFlow<AddressBindingUiState> = _state.asStateFlow()

    /** 标记绑定成功后的重建是否已触发, 防止重复触发. */
    var bindRecreateFired = false

    /**
     * Switching between phone and email wipes the account and code, so a value typed for one type
     * is never sent as the other. Any pending error is cleared as well.
     */
    fun setAccountType(t: BindingAccountType) {
        _state.update {
            it.copy(
                accountType = t,
                account = "",
                verifyCode = "",
                errorMsg = null,
                errorCode = 0,
            )
        }
    }

    fun setAccount(v: String) {
        // Whitespace is trimmed on every keystroke, so the account in state is always what the
        // repository calls receive.
        _state.update { it.copy(account = v.trim(), errorMsg = null, errorCode = 0) }
    }

    fun setCountryCode(dial: String) {
        _state.update { it.copy(countryCode = dial, errorMsg = null) }
    }

    fun setVerifyCode(v: String) {
        // Only digits are kept, capped at six, so "12a3 4567" becomes "123456".
        _state.update {
            it.copy(
                verifyCode = v.filter { ch -> ch.isDigit() }.take(6),
                errorMsg = null,
                errorCode = 0,
            )
        }
    }

    fun clearError() {
        _state.update { it.copy(errorMsg = null, errorCode = 0) }
    }

    /** Step 2: 点发送验证码 */
    fun sendCode() {
        // The request uses this snapshot, so edits made while the call is in flight do not change
        // what is sent.
        val s = _state.value
        if (!s.canSendCode) return

        viewModelScope.launch {
            _state.update { it.copy(isSendingCode = true, errorMsg = null) }
            val result = repository.sendVerifyCode(
                account = s.account,
                accountType = if (s.accountType == BindingAccountType.Mobile) "mobile" else "email",
                countryCode = s.countryCode,
            )
            result.fold(
                onSuccess = { resp ->
                    if (resp.code == 1) {
                        // A response code of 1 counts as sent; any other code is treated as a
                        // failure below.
                        _state.update { it.copy(codeCountdown = 60, isSendingCode = false) }
                        // 简单倒计时
                        viewModelScope.launch {
                            // The loop ticks once per second and re-reads live state each pass, so
                            // the 60 starting ticks take about 60 seconds. coerceAtLeast keeps the
                            // value from going below zero.
                            while (_state.value.codeCountdown > 0) {
                                kotlinx.coroutines.delay(1000)
                                _state.update {
                                    it.copy(codeCountdown = (it.codeCountdown - 1).coerceAtLeast(0))
                                }
                            }
                        }
                    } else {
                        // The backend message is shown when present, otherwise a generic
                        // send-failed text.
                        _state.update {
                            it.copy(
                                isSendingCode = false,
                                errorMsg = resp.message ?: "发送验证码失败",
                            )
                        }
                    }
                },
                onFailure = { e ->
                    _state.update {
                        // Exceptions from the repository surface as their message, not as a crash.
                        it.copy(isSendingCode = false, errorMsg = e.message ?: "发送验证码失败")
                    }
                },
            )
        }
    }

    /** Step 4: 点验证绑定 — 提交验证码, 把钱包绑定到账户 */
    fun submit() {
        val s = _state.value
        if (!s.canSubmit) return

        viewModelScope.launch {
            // isSubmitting stays true until one of the branches below resets it.
            _state.update { it.copy(isSubmitting = true, errorMsg = null) }
            val result = repository.bindWalletToAccount(
                account = s.account,
                accountType = if (s.accountType == BindingAccountType.Mobile) "mobile" else "email",
                verifyCode = s.verifyCode,
                countryCode = s.countryCode,
            )
            result.fold(
                onSuccess = { resp ->
                    if (resp.isSuccess()) {
                        // 最多回读 3 次确认绑定状态, 两次之间等待 500ms
                        var confirmed = false
                        // At most three status reads are made, with a 500 ms pause only between
                        // attempts, so the worst-case wait is about one second. Once confirmed is
                        // set, the remaining iterations skip the call.
                        repeat(3) { i ->
                            if (!confirmed) {
                                val check = repository.checkWalletBinding()
                                if (check.getOrNull()?.bound == true) confirmed = true
                                else if (i < 2) kotlinx.coroutines.delay(500)
                            }
                        }
                        // An unconfirmed status only logs a warning; the flow still continues as a
                        // successful bind.
                        if (!confirmed) {
                            // 未确认时仍按绑定成功继续
                            android.util.Log.w("AddressBinding",
                                "checkWalletBinding 回读3次未确认, 后端已返success且绑定幂等 → 信任放行")
                        }
                        // boundResult is set only once a session exists, either adopted from the
                        // bind response or from a forced login. If that login fails, the error is
                        // shown and boundResult stays unset.
                        if (repository.adoptBoundSession(resp)) {
                            // A non-null boundResult is the success signal for the UI.
                            _state.update { it.copy(isSubmitting = false, boundResult = resp) }
                        } else {
                            // adoptBoundSession 拿不到足够字段, 走完整 login 兜底
                            repository.login(allowBoundAccount = true).fold(
                                onSuccess = {
                                    _state.update { it.copy(isSubmitting = false, boundResult = resp) }
                                },
                                onFailure = { e ->
                                    val msg = e.message ?: "请稍后重试"
                                    _state.update {
                                        // The message says the bind succeeded but the login
                                        // failed, and boundResult stays null.
                                        it.copy(
                                            isSubmitting = false,
                                            errorMsg = "绑定成功，但登录交易所失败：$msg",
                                        )
                                    }
                                },
                            )
                        }
                    } else {
                        // 错误码映射 → 中文文案
                        _state.update {
                            // errorCode is stored alongside the text so the UI can react to
                            // specific codes.
                            it.copy(
                                isSubmitting = false,
                                errorMsg = mapBindErrorCode(resp.code, resp.message),
                                errorCode = resp.code,
                            )
                        }
                    }
                },
                onFailure = { e ->
                    _state.update {
                        // Transport or parse failures fall back to a generic bind-failed text.
                        it.copy(
                            isSubmitting = false,
                            errorMsg = e.message ?: "绑定失败",
                        )
                    }
                },
            )
        }
    }

    /**
     * 错误码 → 用户友好中文.
     * 未知错误码时回落到后端 message.
     */
    private fun mapBindErrorCode(code: Int, raw: String?): String = when (code) {
        // Known backend codes map to fixed texts. An unknown code shows the raw message, or "绑定失败
        // (code=12345)" when the message is null.
        8009 -> "验证码或签名已过期，请重新获取验证码后再试"
        8010 -> "验证码错误，请重新获取验证码后再试"
        8016 -> "未找到该账户，请检查手机号 / 邮箱"
        8023 -> "账户状态异常，请联系客服"
        8041 -> "服务端异常，请稍后重试"
        8043 -> "钱包地址格式非法，请重试"
        8055 -> "该账户已绑其他钱包地址，请走自助解绑流程"
        8056 -> "该地址已关联其他账户，请走自助解绑流程"
        8059 -> "钱包签名验证失败，请重启应用重试"
        10109 -> "账户风控受限，请联系客服"
        else -> raw ?: "绑定失败 (code=$code)"
    }
}
