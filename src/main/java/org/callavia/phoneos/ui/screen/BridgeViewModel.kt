/*
 * Backs a cross-chain bridge screen by keeping one BridgeUiState in a StateFlow and emitting
 * one-shot text messages through a SharedFlow. The init block fills in the wallet address as the
 * recipient, picks the default chains, and requests a first quote. Each setter except setStep
 * changes the state and then calls refreshQuote. That call cancels any earlier quote job, waits
 * briefly, and then stores either the service's quote or an error with a fallback quote.
 * confirmAndSubmit only shows a coming-soon notice.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.callavia.phoneos.R
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.wallet.BridgeService
import org.callavia.phoneos.wallet.BridgeService.BridgeQuote
import org.callavia.phoneos.wallet.BridgeService.BridgeStatus
import org.callavia.phoneos.wallet.WalletManager

class BridgeViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val walletManager: WalletManager,
    private val bridgeService: BridgeService,
) : ViewModel() {

    private fun loadAccessToken(): String {
        val prefs = appContext.getSharedPreferences("proai_auth", Context.MODE_PRIVATE)
        return prefs.getString("access_token", "") ?: ""
    }

    private val _uiState = MutableStateFlow(BridgeUiState())
    val uiState: StateFlow<BridgeUiState> = _uiState.asStateFlow()

    /**
     * Has no replay, so a message emitted while nothing is collecting is dropped rather than
     * delivered later.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Holds the in-flight quote coroutine so that the next refresh can cancel it before starting
     * another.
     */
    private var quoteJob: Job? = null
    private var statusJob: Job? = null

    init {
        val wallet = walletManager.getWalletAddress() ?: ""
        // The source chain falls back to DEFAULT_CHAIN. The destination can stay null if no chain
        // has the key "ethereum" or chainId 1, and refreshQuote then returns without fetching.
        val sourceChain = ChainConfig.ALL_CHAINS.find { it.key == "mainnet" } ?: ChainConfig.DEFAULT_CHAIN
        val destChain = ChainConfig.ALL_CHAINS.find { it.key == "ethereum" }
            ?: ChainConfig.ALL_CHAINS.find { it.chainId == 1L }
        _uiState.update {
            it.copy(
                walletAddress = wallet,
                recipient = wallet, // default: send to self
                recipientLabel = appContext.getString(R.string.bridge_recipient_default),
                sourceChain = sourceChain,
                destChain = destChain,
            )
        }
        // Goes through the same blank checks as every setter, so nothing is fetched until the
        // amount and the recipient are both non-blank.
        refreshQuote()
    }

    fun setSourceChain(chain: ChainConfig.Chain) {
        _uiState.update { it.copy(sourceChain = chain) }
        refreshQuote()
    }

    fun setDestChain(chain: ChainConfig.Chain) {
        _uiState.update { it.copy(destChain = chain) }
        refreshQuote()
    }

    fun setSourceAmount(amount: String) {
        _uiState.update { it.copy(sourceAmount = amount) }
        refreshQuote()
    }

    fun setRecipient(address: String, label: String = appContext.getString(R.string.bridge_recipient_custom)) {
        _uiState.update { it.copy(recipient = address, recipientLabel = label) }
        refreshQuote()
    }

    /**
     * Changes only the step and leaves the current quote in place.
     */
    fun setStep(step: BridgeStep) {
        _uiState.update { it.copy(step = step) }
    }

    fun refreshQuote() {
        // Cancelling first stops a slower, older request from overwriting a newer one. isLoading
        // is reset because the cancelled job may have left it true.
        quoteJob?.cancel()
        _uiState.update { it.copy(isLoading = false) }
        // The snapshot is taken when the call is made, so the request uses these values even if
        // the state changes during the delay.
        val snap = _uiState.value
        val dest = snap.destChain ?: return
        if (snap.sourceAmount.isBlank() || snap.recipient.isBlank()) return

        quoteJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // Typing "1", "12", "123" less than 300 ms apart cancels the first two jobs here, so
            // getQuote runs only once, for "123".
            delay(300) // debounce
            val quote = bridgeService.getQuote(
                sourceChainId = snap.sourceChain.chainId.toInt(),
                destChainId = dest.chainId.toInt(),
                symbol = snap.sourceSymbol,
                amount = snap.sourceAmount,
                recipient = snap.recipient,
            )
            _uiState.update {
                if (quote != null) {
                    it.copy(quote = quote, isLoading = false, errorMessage = null)
                } else {
                    it.copy(
                        isLoading = false,
                        errorMessage = appContext.getString(R.string.bridge_no_route),
                        quote = it.quote ?: fallbackQuote(snap, dest),
                    )
                }
            }
        }
    }

    /** Build a local estimate quote so the UI can still render a route. */
    private fun fallbackQuote(s: BridgeUiState, dest: ChainConfig.Chain): BridgeQuote {
        // An amount that is not numeric counts as 0.0. The "%,.0f" format uses the default locale,
        // so 1234.5 becomes "1,235" in an English locale.
        val send = s.sourceAmount.toDoubleOrNull() ?: 0.0
        return BridgeQuote(
            "stargate",
            "LayerZero V2",
            appContext.getString(R.string.bridge_default_route_name),
            true,
            s.sourceAmount,
            String.format("%,.0f", send),
            "—",
            "—",
            "",
            "",
            "",
            "",
            0,
            0,
            0,
            s.sourceSymbol,
            s.sourceChain.chainId.toInt(),
            dest.chainId.toInt(),
            s.recipient,
            "",
            0L,
        )
    }

    /**
     * Sets the CONFIRM step, the info message, and isSubmitting = false, and emits the same notice
     * as an event.
     */
    fun confirmAndSubmit(onDone: (Boolean) -> Unit) {
        // Shows a "coming soon" notice; no transfer is submitted from here.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    step = BridgeStep.CONFIRM,
                    infoMessage = appContext.getString(R.string.bridge_coming_soon),
                    isSubmitting = false,
                )
            }
            _events.emit(appContext.getString(R.string.bridge_coming_soon))
        }
        // Runs in the calling thread as part of this call, without waiting for the launched
        // coroutine to finish.
        onDone(false)
    }

    private fun startStatusPolling(txHash: String) {
        statusJob?.cancel()
        statusJob = viewModelScope.launch {
            var pollCount = 0
            while (pollCount < 90) { // at most 90 polls, 10s apart
                // a failed lookup waits an extra interval
                val info = bridgeService.getStatus(txHash) ?: run {
                    delay(10_000)
                    pollCount++
                    null
                }
                if (info != null) {
                    _uiState.update { it.copy(statusInfo = info) }
                    if (info.status == BridgeStatus.DELIVERED ||
                        info.status == BridgeStatus.REFUNDED ||
                        info.status == BridgeStatus.FAILED
                    ) return@launch
                }
                delay(10_000)
                pollCount++
            }
        }
    }

    /**
     * Cancels any pending quote or status job when the screen's ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        quoteJob?.cancel()
        statusJob?.cancel()
    }
}
