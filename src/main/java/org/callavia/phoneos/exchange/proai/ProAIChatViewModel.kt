/*
 * Holds the UI state for an AI trading chat screen as StateFlows and drives it from chat, voice
 * and confirmation-card actions. Construction loads saved preferences and fetches a tool count.
 * Once exchangeRepo reports authentication, it also loads the agent card and the latest 20 history
 * records, and starts a 30-second agent refresh loop. Text and voice input both end in
 * sendInternal, which appends a Pending placeholder and collects the repository's reply flow
 * through SendInternalCollector. Confirmation cards are settled the same way each time: the
 * confirmation id is checked with repo first, then proZuulApi is called, and the card is replaced
 * in place by an Assistant message with the outcome.
 */
package org.callavia.phoneos.exchange.proai

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.EarnDepositRequest
import org.callavia.phoneos.exchange.model.EarnRedeemRequest
import org.callavia.phoneos.exchange.model.FuturesOrderRequest
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * Built by Hilt with the application context. repo, ttsPlayer and _autoSpeak are internal, so
 * other code in the same module, such as the collector handed this instance in sendInternal, can
 * reach them.
 */
@HiltViewModel
class ProAIChatViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    internal val repo: ProAIChatRepository,
    private val exchangeRepo: ExchangeRepository,
    private val sttRecorder: SttRecorder,
    internal val ttsPlayer: TtsPlayer,
    private val proZuulApi: ProZuulApi
) : ViewModel() {

    companion object {
        private const val TAG = "ProAIChatViewModel"
        /**
         * Matches "[voice:<digits>]" or "[voice:<digits>:<text>]" in stored user content. Group 1
         * is the digit run and group 2 is everything up to the closing bracket.
         */
        private val VOICE_MARKER = Regex("\\[voice:(\\d+)(?::([^\\]]+))?\\]")
    }

    /**
     * The ordered transcript the UI renders. loadHistory replaces it wholesale; afterwards it
     * changes only through the helpers at the bottom, which each assign a new list.
     */
    private val _messages = MutableStateFlow<List<ProAIUiMessage>>(emptyList())
    val messages: StateFlow<List<ProAIUiMessage>> = _messages.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    /**
     * Wall-clock start of the current recording. It is set only when sttRecorder.start succeeds
     * and is not reset when recording stops or is cancelled.
     */
    private val _recordStartMs = MutableStateFlow(0L)
    val recordStartMs: StateFlow<Long> = _recordStartMs.asStateFlow()

    /**
     * True while a send, a voice upload or a card execution is in flight. Each path clears it in
     * its own finally block or failure branch.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 设置项
    internal val _autoSpeak = MutableStateFlow(true)
    val autoSpeak: StateFlow<Boolean> = _autoSpeak.asStateFlow()
    /**
     * Starts true, and loadPrefs sets it true again without reading KEY_DEFAULT_VOICE_MODE;
     * afterwards only toggleVoiceMode changes it.
     */
    private val _voiceMode = MutableStateFlow(true)
    val voiceMode: StateFlow<Boolean> = _voiceMode.asStateFlow()
    /**
     * Defaults to true when nothing is stored. This class only stores and exposes it and never
     * reads it to decide anything.
     */
    private val _confirmTrades = MutableStateFlow(true)
    val confirmTrades: StateFlow<Boolean> = _confirmTrades.asStateFlow()
    /**
     * Its id is passed as the model argument on every send; AiModel.fromId turns the stored id
     * back into an entry.
     */
    private val _aiModel = MutableStateFlow(AiModel.QWEN)
    val aiModel: StateFlow<AiModel> = _aiModel.asStateFlow()

    // Agent info 数据
    private val _agentInfo = MutableStateFlow<AgentInfo?>(null)
    /**
     * Null until the first getAgentInfo call returns. It is refreshed after authentication, every
     * 30 seconds, after each send and after each spot order.
     */
    val agentInfo: StateFlow<AgentInfo?> = _agentInfo.asStateFlow()
    /**
     * Expanding the card triggers the lazy load of airdrop and invite data in toggleAgentCard.
     */
    private val _agentCardExpanded = MutableStateFlow(false)
    val agentCardExpanded: StateFlow<Boolean> = _agentCardExpanded.asStateFlow()

    // 空投和邀请
    private val _airdropHistory = MutableStateFlow<AirdropBalanceData?>(null)
    /**
     * Stays null until the card is first expanded. If the repository returns null, the next
     * expansion fetches again.
     */
    val airdropHistory: StateFlow<AirdropBalanceData?> = _airdropHistory.asStateFlow()
    private val _inviteStats = MutableStateFlow<InviteStatsData?>(null)
    val inviteStats: StateFlow<InviteStatsData?> = _inviteStats.asStateFlow()

    // DCA 计划
    private val _dcaPlans = MutableStateFlow<List<DcaPlanData>>(emptyList())
    val dcaPlans: StateFlow<List<DcaPlanData>> = _dcaPlans.asStateFlow()

    // 价格预警
    private val _priceAlerts = MutableStateFlow<List<PriceAlertData>>(emptyList())
    val priceAlerts: StateFlow<List<PriceAlertData>> = _priceAlerts.asStateFlow()

    // 用户提示消息
    private val _toast = MutableStateFlow<String?>(null)
    /**
     * A one-shot message for the UI, cleared by consumeToast. A newer message overwrites one that
     * has not been consumed yet.
     */
    val toast: StateFlow<String?> = _toast.asStateFlow()

    // 动态工具数(GET /proai/health 拉真实值,失败回退 88)
    private val _toolCount = MutableStateFlow(88)
    val toolCount: StateFlow<Int> = _toolCount.asStateFlow()

    /**
     * Incremented before use, so the first id ends in _1.
     */
    private var seq = 0L
    /**
     * Two calls in the same millisecond T still differ, for example "u_T_1" and "u_T_2".
     */
    internal fun uid(prefix: String) = "${prefix}_${System.currentTimeMillis()}_${++seq}"

    /**
     * Each of the three calls launches its own coroutine, so preferences, the tool count and the
     * authenticated loads proceed independently of one another.
     */
    init {
        loadPrefs()
        fetchToolCount()
        ensureAuthAndLoad()
    }

    /**
     * Public, so it can be called again to retry. The agent fetch, history load and refresh loop
     * start only when ensureAuthenticated returns true; otherwise nothing is loaded and nothing is
     * shown.
     */
    fun ensureAuthAndLoad() {
        viewModelScope.launch {
            val ok = exchangeRepo.ensureAuthenticated()
            if (ok) {
                // refreshAgentInfo launches its own coroutine, so it runs alongside loadHistory
                // rather than before it.
                refreshAgentInfo()
                loadHistory()
                startAgentRefreshLoop()
            }
        }
    }

    /**
     * 从 GET /proai/health 解析真实工具数填到 _toolCount。
     * 失败保留默认 88。
     */
    private fun fetchToolCount() {
        // Runs on Dispatchers.IO because HttpURLConnection blocks. The connect and read phases are
        // each bounded by the 5-second timeouts set below.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = java.net.URL("https://api.example/proai/health")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 5_000
                conn.readTimeout = 5_000
                // disconnect sits in finally so the connection is released even when reading
                // throws; the exception still reaches the outer catch.
                val text = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                // 简单正则取 total
                val m = Regex("""\"total\"\s*:\s*(\d+)""").find(text)
                m?.groupValues?.get(1)?.toIntOrNull()?.let { _toolCount.value = it }
            } catch (e: Exception) {
                // Any failure, including an error status that makes inputStream throw, is only
                // logged at debug level.
                Log.d(TAG, "fetchToolCount fallback to default: ${e.message}")
            }
        }
    }

    // ===== 设置 =====

    private fun loadPrefs() {
        viewModelScope.launch {
            // first() reads a single snapshot and does not keep observing. The setters below
            // update their flows directly, so later edits do not depend on this read.
            val prefs = appContext.proaiPrefs.data.first()
            _autoSpeak.value = prefs[KEY_AUTO_SPEAK] ?: true
            _voiceMode.value = true // 强制语音模式
            _confirmTrades.value = prefs[KEY_CONFIRM_TRADES] ?: true
            _aiModel.value = AiModel.fromId(prefs[KEY_AI_MODEL])
        }
    }

    /**
     * The flow is updated before the write is persisted, so the next send uses the new model
     * straight away.
     */
    fun setAiModel(model: AiModel) {
        viewModelScope.launch {
            _aiModel.value = model
            appContext.proaiPrefs.edit { it[KEY_AI_MODEL] = model.id }
        }
    }

    /**
     * Turning auto-speak off also stops any playback already under way.
     */
    fun toggleAutoSpeak() {
        viewModelScope.launch {
            val next = !_autoSpeak.value
            _autoSpeak.value = next
            appContext.proaiPrefs.edit { it[KEY_AUTO_SPEAK] = next }
            if (!next) ttsPlayer.stop()
        }
    }

    fun toggleVoiceMode() {
        viewModelScope.launch {
            val next = !_voiceMode.value
            _voiceMode.value = next
            appContext.proaiPrefs.edit { it[KEY_DEFAULT_VOICE_MODE] = next }
        }
    }

    fun setConfirmTrades(value: Boolean) {
        viewModelScope.launch {
            _confirmTrades.value = value
            appContext.proaiPrefs.edit { it[KEY_CONFIRM_TRADES] = value }
        }
    }

    // ===== Agent Info =====

    private fun startAgentRefreshLoop() {
        // Runs until viewModelScope is cancelled. Because delay comes first, the first refresh
        // happens 30 s after start. A round is skipped while repo reports no session.
        viewModelScope.launch {
            while (true) {
                delay(30_000) // 每 30 秒刷新一次
                if (repo.isAuthenticated) {
                    _agentInfo.value = repo.getAgentInfo(true)
                }
            }
        }
    }

    fun refreshAgentInfo() {
        viewModelScope.launch {
            _agentInfo.value = repo.getAgentInfo(true)
        }
    }

    /**
     * The flag flips synchronously, so the UI sees the new state at once; collapsing fetches
     * nothing.
     */
    fun toggleAgentCard() {
        val next = !_agentCardExpanded.value
        _agentCardExpanded.value = next
        if (next) {
            // 展开时拉取额外数据:空投 + 邀请
            viewModelScope.launch {
                // Each field is fetched only while still null, so re-expanding does not refetch.
                // The airdrop call finishes before the invite call starts.
                if (_airdropHistory.value == null) _airdropHistory.value = repo.getAirdropBalance()
                if (_inviteStats.value == null) _inviteStats.value = repo.getInviteStats()
            }
        }
    }

    fun loadDcaAndAlerts() {
        // Sequential: alerts are requested only after the DCA plans have returned.
        viewModelScope.launch {
            _dcaPlans.value = repo.getDcaPlans()
            _priceAlerts.value = repo.getAlertsList()
        }
    }

    fun consumeToast() {
        _toast.value = null
    }

    // ===== 历史 =====

    fun loadHistory() {
        viewModelScope.launch {
            // Loads the latest 20 records and replaces the whole transcript, discarding anything
            // appended earlier in this session.
            val hist = repo.loadHistory(20)
            // Ids are "h" plus the server id, or plus the list index when the server id is null;
            // for example, index 3 gives "h3".
            val uiMsgs = hist.mapIndexed { idx, h ->
                val serverId = h.id ?: idx
                if (h.role == "user") {
                    // "[voice:12:clip] hi" yields duration 12, url "clip" and text "hi".
                    // "[voice:5]" alone has an empty group 2, so the url falls back to h.audioUrl
                    // and the text to the placeholder string.
                    val m = VOICE_MARKER.find(h.content)
                    if (m != null) {
                        // A digit run too long for Int becomes a duration of 0.
                        val dur = m.groupValues[1].toIntOrNull() ?: 0
                        val url = m.groupValues.getOrNull(2)?.takeIf { it.isNotEmpty() }
                        // Only the first marker is stripped. Trimming removes the space a leading
                        // marker leaves behind.
                        val clean = VOICE_MARKER.replaceFirst(h.content, "").trim()
                        ProAIUiMessage.User(
                            id = "h$serverId",
                            text = clean.ifEmpty { appContext.getString(R.string.proai_voice_message_placeholder) },
                            isVoice = true,
                            voiceDurationSec = dur,
                            voiceUrl = url ?: h.audioUrl
                        )
                    } else {
                        ProAIUiMessage.User(id = "h$serverId", text = h.content)
                    }
                } else {
                    // Any role other than "user" is treated as AI output. Every parse result other
                    // than PlainText becomes a Confirmation card carrying the parsed object.
                    when (val parsed = repo.parseAiContent(h.content)) {
                        is ParsedAiResponse.PlainText -> ProAIUiMessage.Assistant(id = "h$serverId", text = parsed.text)
                        else -> ProAIUiMessage.Confirmation(id = "h$serverId", parsed = parsed)
                    }
                }
            }
            _messages.value = uiMsgs
        }
    }

    // ===== 发送文本 =====

    fun sendText(text: String) {
        // A blank input is dropped silently, with no toast.
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        // A send without a session is refused before anything is added to the transcript.
        if (!repo.isAuthenticated) {
            _toast.value = appContext.getString(R.string.proai_err_login_required)
            return
        }
        // The user bubble is added before the network coroutine starts, so it stays visible even
        // if the send later fails.
        appendMessage(ProAIUiMessage.User(id = uid("u"), text = trimmed))
        sendInternal(trimmed)
    }

    /**
     * Shared by sendText and stopAndSubmit. Callers add the user bubble first; this method adds
     * only the Pending placeholder and whatever the collector produces.
     */
    private fun sendInternal(text: String) {
        viewModelScope.launch {
            _isLoading.value = true
            appendMessage(ProAIUiMessage.Pending())
            try {
                // collect suspends until the reply flow completes. Each emitted item goes to a
                // SendInternalCollector built from this ViewModel and the launching coroutine
                // scope.
                repo.sendAndPoll(text, model = _aiModel.value.id).collect(SendInternalCollector(this@ProAIChatViewModel, this))
            } catch (e: Throwable) {
                Log.e(TAG, "sendInternal failed", e)
                // On failure the placeholder is dropped and an error bubble is added at the end.
                // The bubble uses proai_err_network_fmt with the exception message, or an empty
                // string when there is none.
                removePending()
                appendMessage(ProAIUiMessage.Assistant(
                    id = uid("err"),
                    text = appContext.getString(R.string.proai_err_network_fmt, e.message ?: "")
                ))
            } finally {
                // Runs on success and failure alike, so loading is cleared and the agent card
                // refreshed after every send.
                _isLoading.value = false
                refreshAgentInfo()
            }
        }
    }

    // ===== 语音 =====

    fun startRecording() {
        viewModelScope.launch {
            try {
                // start can report failure by returning false or by throwing. Both cases end in a
                // toast, and only success sets the flag and the start time.
                val ok = sttRecorder.start()
                if (ok) {
                    _isRecording.value = true
                    _recordStartMs.value = System.currentTimeMillis()
                } else {
                    _toast.value = appContext.getString(R.string.proai_err_record_init_failed)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "startRecording fatal", t)
                _toast.value = appContext.getString(R.string.proai_err_record_exception_fmt, t.message ?: appContext.getString(R.string.proai_err_record_unknown))
                _isRecording.value = false
            }
        }
    }

    /** 当前录音的最大采样幅度，供 UI 显示波形 */
    fun getVoiceAmplitude(): Float = sttRecorder.getMaxAmplitude()

    /** 取消录音（丢弃本次录音） */
    fun cancelRecording() {
        // Clears the flag without uploading, so a later stopAndSubmit returns early.
        sttRecorder.cancel()
        _isRecording.value = false
    }

    fun stopAndSubmit() {
        // Does nothing when no recording is active.
        if (!_isRecording.value) return
        viewModelScope.launch {
            // The flags flip before the upload suspends, so the UI leaves the recording state and
            // shows loading while stopAndUpload runs.
            _isRecording.value = false
            _isLoading.value = true
            val r = sttRecorder.stopAndUpload()
            // A null result or a blank transcript counts as no speech. The toast is shown and
            // loading is cleared here, because sendInternal is never reached.
            if (r != null && r.text.isNotBlank()) {
                appendMessage(ProAIUiMessage.User(
                    id = uid("u"),
                    text = r.text,
                    isVoice = true,
                    voiceDurationSec = r.durationSec,
                    voiceUrl = r.audioUrl
                ))
                // The transcript text, not the audio, is what gets sent to the AI.
                sendInternal(r.text)
            } else {
                _toast.value = appContext.getString(R.string.proai_err_no_voice)
                _isLoading.value = false
            }
        }
    }

    /**
     * Prefers the stored audio url. With no url it speaks the fallback text, inside a coroutine,
     * and with neither it does nothing.
     */
    fun replayVoice(url: String?, fallbackText: String? = null) {
        if (!url.isNullOrBlank()) {
            ttsPlayer.playUrl(url)
        } else if (!fallbackText.isNullOrBlank()) {
            viewModelScope.launch { ttsPlayer.speak(fallbackText) }
        }
    }

    // ===== 卡片执行 =====

    /**
     * 确认下单 → 验签 → 调 ZuulAPI 现货下单 → 更新卡片消息。
     */
    fun executeTradingConfirmation(confirmationId: String, intent: TradingIntent, msgId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 1. 验签
                val confirmResp = repo.confirmTrade(confirmationId)
                // A null response or any success value other than true counts as expired: the card
                // becomes an order-expired message and no order is placed. return@launch still
                // runs the finally block.
                if (confirmResp?.success != true) {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_order_expired))
                    return@launch
                }

                // 2. 直调 ZuulAPI 现货下单
                val uid = repo.userId()
                val symbol = intent.symbol.uppercase()
                // The limit price comes first, then the estimate, then 0.0; a market intent with
                // no estimate therefore sends a price of 0.0.
                val price = intent.limitPrice ?: intent.estimatedPrice ?: 0.0
                // Any priceType other than "limit" is sent as type "2".
                val orderType = if (intent.priceType == "limit") "1" else "2"
                // The map goes to spotBuy or spotSell unchanged. The symbol is upper-cased first,
                // so "btcusdt" becomes "BTCUSDT".
                val body = mapOf<String, Any>(
                    "userId" to uid,
                    "symbol" to symbol,
                    "volume" to intent.quantity,
                    "price" to price,
                    "source" to "1",
                    "type" to orderType,
                    "_v" to "xh_s_c_1848"
                )
                // Only the exact action "buy" buys; every other action value sells.
                val resp = if (intent.action == "buy") proZuulApi.spotBuy(body)
                           else proZuulApi.spotSell(body)

                // 3. 渲染结果
                if (resp.isSuccess) {
                    val verb = if (intent.action == "buy") appContext.getString(R.string.proai_action_buy) else appContext.getString(R.string.proai_action_sell)
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_spot_filled_fmt, verb, intent.quantity.toString(), symbol))
                } else {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_spot_failed_fmt, resp.message ?: appContext.getString(R.string.proai_unknown_error)))
                }
            } catch (e: Throwable) {
                Log.e(TAG, "executeTradingConfirmation failed", e)
                replaceWithAssistant(msgId, appContext.getString(R.string.proai_spot_failed_fmt, e.message ?: ""))
            } finally {
                _isLoading.value = false
                refreshAgentInfo()
            }
        }
    }

    fun executeFuturesConfirmation(confirmationId: String, intent: FuturesIntent, msgId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val confirmResp = repo.confirmTrade(confirmationId)
                if (confirmResp?.success != true) {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_order_expired))
                    return@launch
                }

                val symbol = intent.symbol.uppercase()
                // Anything other than "limit" becomes MARKET and anything other than "open"
                // becomes CLOSE. The side is upper-cased, so "long" becomes "LONG".
                val orderType = if (intent.priceType == "limit") "LIMIT" else "MARKET"
                val action = if (intent.action == "open") "OPEN" else "CLOSE"
                val side = intent.side.uppercase()
                // price is intent.limitPrice as is, so a market order can carry a null price.
                val req = FuturesOrderRequest(
                    symbol = symbol,
                    type = orderType,
                    price = intent.limitPrice,
                    quantity = intent.quantity,
                    positionEffect = action,
                    positionSide = side,
                    leverage = intent.leverage
                )
                val resp = proZuulApi.placeFuturesOrder(req)
                if (resp.isSuccess) {
                    // The success text uses the intent's original side and symbol, not the
                    // upper-cased forms sent to the API.
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_futures_filled_fmt, intent.side, intent.quantity.toString(), intent.symbol, intent.leverage))
                } else {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_futures_failed_fmt, resp.message ?: ""))
                }
            } catch (e: Throwable) {
                replaceWithAssistant(msgId, appContext.getString(R.string.proai_futures_failed_fmt, e.message ?: ""))
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun executeEarnConfirmation(confirmationId: String, intent: EarnIntent, msgId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val confirmResp = repo.confirmTrade(confirmationId)
                if (confirmResp?.success != true) {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_order_expired))
                    return@launch
                }

                // Only "subscribe" deposits; every other action redeems the same coin and amount.
                val resp = if (intent.action == "subscribe") {
                    proZuulApi.earnDeposit(EarnDepositRequest(intent.coin, intent.amount))
                } else {
                    proZuulApi.earnRedeem(EarnRedeemRequest(intent.coin, intent.amount))
                }
                if (resp.isSuccess) {
                    val verb = if (intent.action == "subscribe") appContext.getString(R.string.proai_earn_verb_subscribe) else appContext.getString(R.string.proai_earn_verb_redeem)
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_earn_filled_fmt, verb, intent.amount.toString(), intent.coin))
                } else {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_earn_failed_fmt, resp.message ?: ""))
                }
            } catch (e: Throwable) {
                replaceWithAssistant(msgId, appContext.getString(R.string.proai_earn_failed_fmt, e.message ?: ""))
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun executeWindConfirmation(confirmationId: String, intent: WindIntent, msgId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val confirmResp = repo.confirmTrade(confirmationId)
                if (confirmResp?.success != true) {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_order_expired))
                    return@launch
                }

                // The success message below shows the intent's quantity and dailyEarnings; neither
                // value is read back from the response.
                val body = mapOf<String, Any>(
                    "userId" to repo.userId(),
                    "productId" to intent.productId,
                    "quantity" to intent.quantity,
                    "totalCost" to intent.totalCost
                )
                val resp = proZuulApi.windPurchase(body)
                if (resp.isSuccess) {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_wind_success_fmt, intent.quantity.toString(), intent.dailyEarnings.toString()))
                } else {
                    replaceWithAssistant(msgId, appContext.getString(R.string.proai_wind_failed_fmt, resp.message ?: ""))
                }
            } catch (e: Throwable) {
                replaceWithAssistant(msgId, appContext.getString(R.string.proai_wind_failed_fmt, e.message ?: ""))
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Replaces the card locally only. No request is sent and the confirmation id is not used.
     */
    fun cancelConfirmation(msgId: String) {
        replaceWithAssistant(msgId, appContext.getString(R.string.proai_cancelled))
    }

    // ===== 工具 =====

    internal fun appendMessage(m: ProAIUiMessage) {
        // Builds a new list rather than changing the old one, so collectors receive a new value.
        _messages.value = _messages.value + m
    }

    internal fun removePending() {
        // Removes every Pending entry, not just the latest.
        _messages.value = _messages.value.filterNot { it is ProAIUiMessage.Pending }
    }

    /**
     * Keeps the card's id and position. An unknown id produces an equal list, which StateFlow does
     * not re-emit.
     */
    private fun replaceWithAssistant(oldMsgId: String, text: String) {
        _messages.value = _messages.value.map { m ->
            if (m.id == oldMsgId) ProAIUiMessage.Assistant(id = oldMsgId, text = text) else m
        }
    }

    /**
     * Cancelling viewModelScope ends the refresh loop and any pending launches. Playback and an
     * active recording are stopped explicitly here.
     */
    override fun onCleared() {
        super.onCleared()
        ttsPlayer.stop()
        if (sttRecorder.isRecording) sttRecorder.cancel()
    }
}
