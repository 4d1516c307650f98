package org.callavia.phoneos.exchange.ui.kyc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * KYC 认证 ViewModel — 对接阿里云实名认证流程.
 *
 * 调用顺序:
 *   1. 用户填姓名/身份证, 同意隐私协议
 *   2. submit() → AliyunFaceVerifier.getMetaInfos 拿 metaInfos
 *   3. submit() → repository.submitRealVerify(name, cardNum, metaInfos) 拿 certifyId
 *      → state.pendingFaceVerify 暂存 certifyId, 通知 Screen 启动人脸 SDK
 *   4. 人脸 SDK 结束后 Screen 调 onFaceVerifyResult(outcome)
 *   5. onFaceVerifyResult() → repository.confirmCheckVerify(certifyId, name, cardNum)
 *      → 用返回的 userInfo 更新状态
 */
@HiltViewModel
class KycViewModel @Inject constructor(
    private val repository: ExchangeRepository,
    @dagger.hilt.android.qualifiers.ApplicationContext
    private val appContext: android.content.Context
) : ViewModel() {

    /**
     * Single source of truth for the screen; every change goes through update so concurrent
     * coroutine writes are applied atomically against the latest value.
     */
    private val _state = MutableStateFlow(KycUiState())
    val state: StateFlow<KycUiState> = _state.asStateFlow()

    init {
        // Loads the user profile as soon as the ViewModel is created, so the screen can show
        // existing KYC status before any submission.
        refreshUserInfo()
    }

    fun refreshUserInfo() {
        viewModelScope.launch {
            // Authentication is awaited first because getUserInfo is only called afterwards; a
            // failed getUserInfo is not handled, so userInfo simply keeps its previous value.
            repository.ensureAuthenticated()
            repository.getUserInfo().onSuccess { info ->
                _state.update { it.copy(userInfo = info) }
            }
        }
    }

    /**
     * Each setter also clears errorMsg so a stale validation message disappears as soon as the
     * user edits a field; the ID is uppercased so a lowercase trailing x is stored as X.
     */
    fun setRealName(v: String) = _state.update { it.copy(realName = v.trim(), errorMsg = null) }
    fun setIdCard(v: String) = _state.update { it.copy(idCard = v.trim().uppercase(), errorMsg = null) }
    fun setPrivacyAgreed(v: Boolean) = _state.update { it.copy(privacyAgreed = v, errorMsg = null) }
    fun clearError() = _state.update { it.copy(errorMsg = null) }

    fun submit() {
        // Snapshot taken before launch: the coroutine submits these values even if the user edits
        // the fields while the request is running.
        val s = _state.value

        // Checks run in order (privacy, name, ID) and stop at the first failure, so only one error
        // is shown at a time.
        if (!s.privacyAgreed) {
            _state.update { it.copy(errorMsg = "请先同意《隐私协议》和《人脸信息处理告知书》") }
            return
        }
        // realName is already trimmed by setRealName, so "  A " fails here with length 1.
        if (s.realName.length < 2) {
            _state.update { it.copy(errorMsg = "请输入真实姓名 / Please enter your real name") }
            return
        }
        if (!isValidIdCard(s.idCard)) {
            _state.update { it.copy(errorMsg = "身份证号格式不正确 / Invalid ID card number") }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, errorMsg = null) }

            // ── 第一段: metaInfos 收敛阿里云独立 SDK 信息 ───────────────
            val metaInfos = AliyunFaceVerifier.getMetaInfos(appContext)

            // ── 第二段: 后端提交实名认证拿 certifyId ────────────────
            val certifyIdResult = repository.submitRealVerify(
                realName = s.realName,
                idCard = s.idCard,
                metaInfo = metaInfos
            )
            // onSuccess is inline, so return@launch exits the whole coroutine when the server
            // returns a blank certifyId and pendingFaceVerify is never set.
            certifyIdResult.onSuccess { certifyId ->
                if (certifyId.isBlank()) {
                    _state.update {
                        it.copy(
                            isSubmitting = false,
                            errorMsg = "服务端返回空 certifyId, 请重试"
                        )
                    }
                    return@launch
                }
                // 暂存 certifyId, 触发 Screen 启动人脸 native SDK
                _state.update {
                    // A non-null pendingFaceVerify is the signal the Screen observes to start the
                    // face SDK; isSubmitting is cleared at the same time.
                    it.copy(
                        isSubmitting = false,
                        pendingFaceVerify = certifyId
                    )
                }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        isSubmitting = false,
                        errorMsg = mapBusinessError(e.message)
                    )
                }
            }
        }
    }

    /**
     * 由 Screen 层在 SDK 结束后调用. 两条分支:
     *   - passed=true: 通知后端确认认证结果, 用返回的 userInfo 更新状态
     *   - passed=false: 清 pendingFaceVerify + 显示错误
     */
    fun onFaceVerifyResult(outcome: FaceVerifyOutcome) {
        // Captured before pendingFaceVerify is cleared, so the confirm call below still uses the
        // name and ID from this snapshot.
        val s = _state.value
        val certifyId = s.pendingFaceVerify
        // Guards against a result arriving with no pending certifyId, such as a second callback
        // after the first one already cleared it.
        if (certifyId == null) {
            android.util.Log.w("KycViewModel", "onFaceVerifyResult called with null pendingFaceVerify")
            return
        }
        // Cleared before branching, so both a failed and a passed outcome consume the certifyId; a
        // retry must go through submit() again to obtain a new one.
        _state.update { it.copy(pendingFaceVerify = null) } // 清掉, 防重复

        if (!outcome.passed) {
            _state.update {
                it.copy(
                    isCheckingVerify = false,
                    errorMsg = outcome.errorMsg ?: "活体检测未通过, 请重新发起"
                )
            }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isCheckingVerify = true, errorMsg = null) }

            // Sends the certifyId together with the name and ID card that were in state when the
            // SDK result arrived.
            val result = repository.confirmCheckVerify(certifyId, s.realName, s.idCard)
            result.onSuccess { info ->
                _state.update {
                    // Form fields are wiped only when the returned info reports KYC as verified;
                    // otherwise they are kept so the user can resubmit without retyping.
                    it.copy(
                        isCheckingVerify = false,
                        userInfo = info,
                        realName = if (info.isKycVerified) "" else it.realName,
                        idCard = if (info.isKycVerified) "" else it.idCard
                    )
                }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        isCheckingVerify = false,
                        errorMsg = mapBusinessError(e.message)
                    )
                }
            }
        }
    }

    /** 把后端错误码 / 异常消息翻成 UI 可读中文. */
    private fun mapBusinessError(raw: String?): String {
        // Null or blank messages get a generic text; otherwise the first matching branch wins, so
        // a message containing both "ID Card" and "need_login" maps to the ID format error.
        if (raw.isNullOrBlank()) return "提交失败, 请稍后重试 / Submission failed"
        return when {
            raw.contains("kyc verify fail", ignoreCase = true) ->
                "活体检测未通过, 请重新发起 / KYC verification failed, please retry"
            raw.contains("账户名称已存在") ->
                "此身份证已绑定其他账户, 请联系客服 / This ID is already bound to another account"
            raw.contains("ID Card", ignoreCase = true) ->
                "身份证号格式错误 / Invalid ID card format"
            raw.contains("need_login", ignoreCase = true) ||
                raw.contains("9999") || raw.contains("9998") ->
                "登录已失效, 请重新登录 / Session expired, please login again"
            // Face-related messages and any unmatched message are shown to the user unchanged.
            raw.contains("人脸") || raw.contains("活体") || raw.contains("face", ignoreCase = true) ->
                raw
            else -> raw
        }
    }

    /** Basic 18-character ID card format check (no checksum verification). */
    private fun isValidIdCard(idCard: String): Boolean {
        // Example: "12345678901234567X" passes (17 digits plus X), while a 17-character input
        // fails here before any character check.
        if (idCard.length != 18) return false
        // First 17 must be digits
        val firstPart = idCard.dropLast(1)
        // dropLast(1) leaves the first 17 characters, all of which must be digits.
        if (!firstPart.all { it.isDigit() }) return false
        // Last char must be digit or 'X'
        val last = idCard.last().uppercaseChar()
        return last.isDigit() || last == 'X'
    }
}
