/*
 * Connects a WalletConnect manager to the UI through a single WcUiState and forwards the manager's
 * one-off events unchanged. The init block collects four manager flows and copies each into its
 * field of the state. When a request arrives, a signing risk analysis is computed at once and the
 * consent flag is reset. Pairing checks the "wc:" prefix before calling manager.pair. The pair
 * callback clears the pairing flag and sets a toast. approveCurrentRequest signs personal_sign and
 * eth_sign in viewModelScope only after the consent gate passes, and it rejects every other method
 * with a reason.
 */
package org.callavia.phoneos.dapp.walletconnect

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.reown.walletkit.client.Wallet
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.callavia.phoneos.R

/**
 * UI 聚合各种事件流:
 *  - sessions / pendingProposal / pendingVerify / pendingRequest 来自 manager, 映射到 WcUiState
 *  - events (瞬时事件) 直接转发 manager.events
 */
class WalletConnectViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val manager: WalletConnectManager,
) : ViewModel() {

    /**
     * Every write goes through update, so each collector changes only its own field and does not
     * overwrite fields set by the others.
     */
    private val _uiState = MutableStateFlow(WcUiState())
    val uiState: StateFlow<WcUiState> = _uiState.asStateFlow()

    /**
     * Events are not kept in uiState, so a UI that collects late sees only what the manager's
     * SharedFlow delivers to it.
     */
    val events: SharedFlow<WcEvent> = manager.events

    init {
        // 订阅 manager 状态流, 映射到 UI 字段
        viewModelScope.launch { manager.sessions.collectLatest { list ->
            _uiState.update { it.copy(sessions = list) }
        } }
        viewModelScope.launch { manager.pendingProposal.collectLatest { p ->
            _uiState.update { it.copy(pendingProposal = p) }
        } }
        viewModelScope.launch { manager.pendingVerify.collectLatest { v ->
            _uiState.update { it.copy(pendingVerify = v) }
        } }
        // This is the only collector that derives extra state. A new request, or null, recomputes
        // the analysis and sets consent back to false, so a checkbox ticked for an earlier request
        // never applies to this one.
        viewModelScope.launch { manager.pendingRequest.collectLatest { r ->
            val sign = if (r != null) analyzeIfPersonalSign(r) else null
            _uiState.update { it.copy(pendingRequest = r, pendingSignAnalysis = sign, signRiskConsented = false) }
        } }
    }

    /** 仅分析 personal_sign / eth_sign 请求 (其它方法返回 null) */
    private fun analyzeIfPersonalSign(req: Wallet.Model.SessionRequest): PersonalSignAnalyzer.Result? {
        // preferIndex is 0 for personal_sign, where the message comes first, and 1 for eth_sign,
        // whose params are [address, message].
        return when (req.request.method) {
            "personal_sign", "eth_sign" -> {
                val hex = extractFirstStringParam(req.request.params, preferIndex = if (req.request.method == "personal_sign") 0 else 1)
                // If no non-empty string is found, there is no analysis, and approveCurrentRequest
                // then skips the consent gate.
                hex?.let { PersonalSignAnalyzer.analyze(it) }
            }
            else -> null
        }
    }

    /** 用户勾选/取消 "我已理解风险" */
    fun setSignRiskConsented(consented: Boolean) {
        _uiState.update { it.copy(signRiskConsented = consented) }
    }

    fun onUriChange(v: String) { _uiState.update { it.copy(pairUriInput = v) } }

    /** 用户手动输入 wc:uri 粘贴复制 / QR 扫描后触发 */
    fun pair() {
        // Trimming lets a pasted " wc:abc " pass the prefix check as "wc:abc".
        val uri = _uiState.value.pairUriInput.trim()
        if (!uri.startsWith("wc:")) {
            _uiState.update { it.copy(toast = context.getString(R.string.wc_toast_format_err)) }
            return
        }
        // The pairing flag stays true until the manager calls back, and only that callback clears
        // it.
        _uiState.update { it.copy(pairing = true) }
        manager.pair(uri) { ok, err ->
            _uiState.update {
                // On failure the typed input is kept so the user can edit it. A null error is
                // shown as "?".
                it.copy(
                    pairing  = false,
                    pairUriInput = if (ok) "" else it.pairUriInput,
                    toast = if (ok) context.getString(R.string.wc_toast_paired)
                            else context.getString(R.string.wc_toast_pair_failed_fmt, err ?: "?"),
                )
            }
        }
    }

    /** 由 QR 扫描结果触发 */
    fun pairFromQr(uri: String) {
        // The URI is stored first because pair() reads it from state, so a failed scan leaves the
        // scanned text in the field.
        _uiState.update { it.copy(pairUriInput = uri) }
        pair()
    }

    fun approveProposal() { manager.approveProposal() }
    fun rejectProposal()  { manager.rejectProposal() }

    /** 用户点 "批准请求".
     *
     *  - personal_sign / eth_sign: 签名后以 hex 返回.
     *  - eth_sendTransaction / eth_signTransaction: 暂不支持, 以本地化原因拒绝.
     *  - eth_signTypedData*: 暂不支持, 拒绝. */
    fun approveCurrentRequest() {
        // With no pending request, the tap does nothing.
        val req = _uiState.value.pendingRequest ?: return
        when (req.request.method) {
            "personal_sign" -> {
                val msg = extractFirstStringParam(req.request.params, preferIndex = 0)
                if (msg == null) {
                    manager.rejectRequest("Invalid params")
                    return
                }
                val msgHex = msg
                // 风险仲裁: 需显式同意的请求必须先勾选
                val analysis = _uiState.value.pendingSignAnalysis
                // The gate returns without rejecting, so the request stays pending until the user
                // ticks consent or rejects it.
                if (analysis != null && analysis.requireExplicitConsent && !_uiState.value.signRiskConsented) {
                    _uiState.update { it.copy(toast = "高风险签名, 请先勾选 \"我已理解风险\"") }
                    return
                }
                // Signing suspends, so it runs in viewModelScope and is cancelled if the ViewModel
                // is cleared first.
                viewModelScope.launch {
                    val sig = manager.signPersonal(msgHex)
                    // A null signature is reported to the dApp as missing credentials.
                    if (sig == null) {
                        manager.rejectRequest("No wallet credentials")
                    } else {
                        manager.approveRequest(sig)
                    }
                }
            }
            "eth_sign" -> {
                // eth_sign(address, message) — params[1] is message
                val msg = extractFirstStringParam(req.request.params, preferIndex = 1)
                // Because of the fallback, params ["0xabc", ""] still yield "0xabc" from index 0.
                if (msg == null) {
                    manager.rejectRequest("Invalid params")
                    return
                }
                val msgHex = msg
                // 同 personal_sign 风险仲裁
                val analysis = _uiState.value.pendingSignAnalysis
                if (analysis != null && analysis.requireExplicitConsent && !_uiState.value.signRiskConsented) {
                    _uiState.update { it.copy(toast = "高风险签名, 请先勾选 \"我已理解风险\"") }
                    return
                }
                viewModelScope.launch {
                    val sig = manager.signPersonal(msgHex)
                    if (sig == null) manager.rejectRequest("No wallet credentials")
                    else manager.approveRequest(sig)
                }
            }
            "eth_signTypedData", "eth_signTypedData_v3", "eth_signTypedData_v4" -> {
                // Typed-data requests are rejected immediately, with no analysis or consent check.
                manager.rejectRequest("Typed data signing 暂未实装")
            }
            "eth_sendTransaction",
            "eth_signTransaction" -> {
                val msg = context.getString(R.string.wc_reject_tx_unimplemented)
                manager.rejectRequest(msg)
            }
            else -> manager.rejectRequest("Unsupported method: ${req.request.method}")
        }
    }

    /**
     * Called without a reason, so the manager's default applies.
     */
    fun rejectCurrentRequest() { manager.rejectRequest() }

    fun disconnect(topic: String) { manager.disconnectSession(topic) }

    /**
     * The UI calls this after showing the toast, so the same message is not shown again.
     */
    fun clearToast() { _uiState.update { it.copy(toast = null) } }

    /** JSON-RPC params 是 array; eth_sign 格式是 [address, message].
     *  先取 preferIndex, 为空则回退到另一项, 都为空或解析失败返回 null. */
    private fun extractFirstStringParam(paramsJson: String, preferIndex: Int = 0): String? {
        return try {
            // Params that are not a JSON array throw here and end up as null. optString returns ""
            // for a missing index, so "[\"0x68\"]" with preferIndex 1 falls back to index 0 and
            // returns "0x68".
            val arr = JSONArray(paramsJson)
            // 先按 preferIndex 取
            arr.optString(preferIndex).takeIf { it.isNotEmpty() }
                ?: arr.optString(1 - preferIndex).takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }
}
