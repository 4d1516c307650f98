/*
 * Drives a quant trading dashboard by keeping one QuantDashboardState in a StateFlow that the UI
 * observes and that every action changes through atomic update calls. On creation it loads the
 * running strategy for the selected symbol and the SHKD balance. Selecting a symbol reloads
 * strategies. Starting, stopping and pausing call the repository's quant tools and then reload
 * strategies, and the balance too after a start or stop. Each action runs in viewModelScope, so
 * its work is cancelled when the ViewModel is cleared, and start and stop clear their success
 * message after three seconds.
 */
package org.callavia.phoneos.exchange.ui.quant

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * Initial availableSymbols, and the fallback when the health reply has no non-empty
 * supported_symbols list.
 */
internal val DEFAULT_SYMBOLS = listOf("SLI/SHKD", "SO/SHKD", "SP/SHKD", "SFE/SHKD")

/**
 * Built-in catalogue shown as availableTypes; loadStrategies looks up a running strategy's
 * strategy_type here to fill in its names, description and risk level.
 */
internal fun defaultStrategyTypes() = listOf(
    QuantStrategy(
        name = "Micro Grid", nameZh = "微网格",
        descriptionZh = "小区间网格, <500 SHKD, 年化5-12%",
        riskLevel = "low", strategyType = "micro_grid",
    ),
    QuantStrategy(
        name = "Conservative", nameZh = "保守策略",
        descriptionZh = "500-5K SHKD, 年化8-15%, 严格止损",
        riskLevel = "low", strategyType = "conservative",
    ),
    QuantStrategy(
        name = "Balanced", nameZh = "均衡策略",
        descriptionZh = "5K-20K SHKD, 年化15-25%, 动态仓位",
        riskLevel = "medium", strategyType = "balanced",
    ),
    QuantStrategy(
        name = "Aggressive", nameZh = "激进策略",
        descriptionZh = ">20K SHKD, 年化30-50%, 高频交易",
        riskLevel = "high", strategyType = "aggressive",
    ),
    QuantStrategy(
        name = "SX Accumulator", nameZh = "SX定投",
        descriptionZh = "长期定投 sX 系列, 年化10-20%, 平滑成本",
        riskLevel = "low", strategyType = "sx_accumulator",
    ),
    QuantStrategy(
        name = "Dual Momentum", nameZh = "双动量",
        descriptionZh = "跟踪动量信号, 年化20-35%, 双币均衡",
        riskLevel = "high", strategyType = "dual_momentum",
    ),
)

/**
 * The application context is used only to resolve string resources for messages.
 */
@HiltViewModel
class QuantDashboardViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: ExchangeRepository,
    private val authManager: AuthManager
) : ViewModel() {

    // Only this class writes the state; the UI sees the read-only view below.
    private val _state = MutableStateFlow(QuantDashboardState())
    val state: StateFlow<QuantDashboardState> = _state.asStateFlow()

    // Two independent coroutines start here, so there is no fixed order in which strategies and
    // balance arrive.
    init {
        loadStrategies()
        loadShkdBalance()
    }

    fun selectSymbol(symbol: String) {
        // Picking the symbol that is already selected does nothing, which avoids a redundant
        // reload.
        if (symbol == _state.value.selectedSymbol) return
        _state.update {
            it.copy(selectedSymbol = symbol, errorMessage = null, warningMessage = null)
        }
        // loadStrategies reads selectedSymbol from state, so the update above must come first.
        loadStrategies()
    }

    // Keeps digits and dots, and keeps only the first dot as the decimal point. For example,
    // "1a2.3.4" filters to "12.3.4", splits into ["12","3","4"] and becomes "12.34". Empty input
    // or a lone "." is kept here and rejected later by startStrategy's parse.
    fun updateInvestmentAmount(input: String) {
        val filtered = input.filter { c -> c.isDigit() || c == '.' }
        // Allow only one decimal point
        val parts = filtered.split('.')
        val sanitized = if (parts.size > 2) {
            parts[0] + "." + parts.drop(1).joinToString("")
        } else {
            filtered
        }
        _state.update { it.copy(investmentAmount = sanitized) }
    }

    // A failed asset call (null from getOrNull) keeps the previous balance. A reply with no SHKD
    // entry sets 0.0. The coin name match ignores case and takes the first hit.
    fun loadShkdBalance() {
        viewModelScope.launch {
            try {
                val assets = repository.getUserAssets().getOrNull() ?: return@launch
                val shkdAsset = assets.firstOrNull { it.coinName.equals("SHKD", ignoreCase = true) }
                _state.update { it.copy(shkdAvailable = shkdAsset?.available ?: 0.0) }
            } catch (e: Exception) {
                Log.w(TAG, "loadShkdBalance error: ${e.message}")
            }
        }
    }

    // Shows the running strategy for the selected symbol, or nothing. Fetches backend health first
    // and then the status for the symbol, and clears old warnings and errors at the start.
    fun loadStrategies() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, warningMessage = null) }
            try {
                val health = repository.getQuantHealth()
                val userId = authManager.getUserId()
                // The symbol is captured now so the result can be matched against the selection
                // when it arrives.
                val symbol = _state.value.selectedSymbol

                // Use backend's supported symbols, falling back to the defaults
                @Suppress("UNCHECKED_CAST")
                val backendSymbols = (health?.get("supported_symbols") as? List<String>)
                    ?.takeIf { it.isNotEmpty() }
                    ?: DEFAULT_SYMBOLS

                // Without health info, show a warning and stop
                if (health == null) {
                    // Without health data the list and total PnL are reset, but the symbol list
                    // still falls back to the defaults.
                    _state.update {
                        it.copy(isLoading = false, strategies = emptyList(),
                                availableSymbols = backendSymbols,
                                warningMessage = appContext.getString(R.string.quant_warn_health),
                                totalActivePnl = 0.0)
                    }
                    return@launch
                }

                // Fetch running quant strategy status for selected symbol
                val statusResult = repository.callQuantTool(
                    "quant_get_status", mapOf(
                        "user_id" to userId,
                        "symbol" to symbol
                    )
                )

                // The status reply describes a single strategy, so this list holds at most one
                // entry.
                val runningList = mutableListOf<QuantStrategy>()
                // A null reply, or any status other than exactly "running", leaves the list empty.
                if (statusResult != null && statusResult["status"] == "running") {
                    // Fallbacks for missing fields are an empty id, type "balanced", 0 trades and
                    // 0.0 PnL. A fractional trade count is truncated, so 12.7 becomes 12.
                    val sId = statusResult["strategy_id"]?.toString() ?: ""
                    val sType = statusResult["strategy_type"]?.toString() ?: "balanced"
                    val totalTrades = (statusResult["total_trades"] as? Number)?.toInt() ?: 0
                    val totalPnl = (statusResult["total_pnl"] as? Number)?.toDouble() ?: 0.0
                    // If the reply omits the symbol, the one that was requested is used.
                    val returnedSymbol = statusResult["symbol"]?.toString() ?: symbol
                    // An unknown type shows its raw type string as both names, with an empty
                    // description and "medium" risk.
                    val matchedType = _state.value.availableTypes.find { strategy ->
                        strategy.strategyType == sType
                    }
                    runningList.add(
                        QuantStrategy(
                            id = sId,
                            name = matchedType?.name ?: sType,
                            nameZh = matchedType?.nameZh ?: sType,
                            descriptionZh = matchedType?.descriptionZh ?: "",
                            status = "running",
                            riskLevel = matchedType?.riskLevel ?: "medium",
                            strategyType = sType,
                            symbol = returnedSymbol,
                            tradeCount = totalTrades,
                            pnl = totalPnl
                        )
                    )
                }

                // With at most one entry this is that entry's PnL, or 0.0 when nothing runs.
                val totalPnl = runningList.sumOf { it.pnl }

                // If the user switched symbols while the request was in flight, the stale result
                // is dropped and the state is left to the newer load.
                _state.update {
                    if (it.selectedSymbol != symbol) it else it.copy(
                        isLoading = false,
                        strategies = runningList,
                        availableSymbols = backendSymbols,
                        totalActivePnl = totalPnl
                    )
                }
            } catch (e: Exception) {
                // On failure the previous strategies and symbols stay, and the warning shows at
                // most the first 50 characters of the exception message.
                Log.e(TAG, "loadStrategies error: ${e.message}")
                _state.update {
                    it.copy(isLoading = false,
                            warningMessage = appContext.getString(
                                R.string.quant_warn_status_load_fmt,
                                e.message?.take(50) ?: appContext.getString(R.string.proai_unknown_error)
                            ))
                }
            }
        }
    }

    // Checks the amount in a fixed order: it must parse, be positive, be no more than the SHKD
    // balance, and be at least 10. For example, "5" with a balance of 100 passes the balance check
    // but fails the minimum check. s is a snapshot, so later state changes do not affect this
    // call.
    fun startStrategy(strategyType: String) {
        viewModelScope.launch {
            val s = _state.value
            val amount = s.investmentAmount.toDoubleOrNull()
            if (amount == null || amount <= 0) {
                _state.update { it.copy(errorMessage = appContext.getString(R.string.quant_err_invalid_amount)) }
                return@launch
            }
            // While the balance is still at its initial 0.0, any positive amount lands here. With
            // a balance of 50 and an amount of 200, the message receives "50.00" and "200.00"
            // (formatted in the default locale).
            if (amount > s.shkdAvailable) {
                _state.update {
                    it.copy(
                        errorMessage = appContext.getString(
                            R.string.quant_err_insufficient_fmt,
                            String.format("%.2f", s.shkdAvailable),
                            String.format("%.2f", amount)
                        )
                    )
                }
                return@launch
            }
            if (amount < 10.0) {
                _state.update { it.copy(errorMessage = appContext.getString(R.string.quant_err_min_amount)) }
                return@launch
            }
            // isStarting stays true until one of the exits below resets it.
            _state.update { it.copy(isStarting = true, errorMessage = null, successMessage = null) }
            try {
                val result = repository.callQuantTool("quant_start_strategy", mapOf(
                    "user_id" to authManager.getUserId(),
                    "strategy_type" to strategyType,
                    "symbol" to s.selectedSymbol,
                    "investment_amount" to amount
                ))

                // A null reply, or any reply carrying an "error" key, counts as failure, and the
                // error value's text is shown.
                if (result == null || result["error"] != null) {
                    val errMsg = result?.get("error")?.toString() ?: appContext.getString(R.string.quant_err_start_failed)
                    _state.update {
                        it.copy(isStarting = false,
                                errorMessage = errMsg)
                    }
                    return@launch
                }

                // takeLast(8) shows the last 8 characters of the id, or all of it when shorter. A
                // missing id shows an empty string.
                val sId = result["strategy_id"]?.toString() ?: ""
                _state.update {
                    it.copy(
                        isStarting = false,
                        successMessage = appContext.getString(
                            R.string.quant_started_fmt,
                            sId.takeLast(8),
                            s.selectedSymbol
                        )
                    )
                }
                // Both reloads launch their own coroutines and are not awaited.
                loadStrategies()
                loadShkdBalance()
                // After 3 seconds this clears whatever success message is present then, even one
                // set by a later action.
                delay(3000)
                _state.update { it.copy(successMessage = null) }
            } catch (e: Exception) {
                Log.e(TAG, "startStrategy error: ${e.message}")
                // isStarting is reset here as well, so the start control is not left disabled
                // after an exception.
                _state.update { it.copy(isStarting = false, errorMessage = e.message ?: appContext.getString(R.string.quant_err_start_exception)) }
            }
        }
    }

    // Asks the backend to stop the selected symbol's strategy and cancel its open orders.
    fun stopStrategy() {
        viewModelScope.launch {
            try {
                _state.update { it.copy(errorMessage = null, successMessage = null) }

                val result = repository.callQuantTool("quant_stop_strategy", mapOf(
                    "user_id" to authManager.getUserId(),
                    "symbol" to _state.value.selectedSymbol,
                    "cancel_open_orders" to true
                ))

                // A null reply ends silently with no message. Any non-null reply is treated as
                // success, even one that carries an "error" key.
                if (result == null) {
                    return@launch
                }

                _state.update {
                    it.copy(successMessage = appContext.getString(R.string.quant_stopped))
                }
                loadStrategies()
                loadShkdBalance()
                delay(3000)
                _state.update { it.copy(successMessage = null) }
            } catch (e: Exception) {
                Log.e(TAG, "stopStrategy error: ${e.message}")
                // If the exception has no message, errorMessage becomes null and nothing is shown.
                _state.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    // The action string goes to the backend unchanged. The reply is ignored and strategies are
    // reloaded either way, but the balance is not.
    fun toggleStrategy(action: String) {
        viewModelScope.launch {
            try {
                repository.callQuantTool("quant_pause_resume", mapOf(
                    "user_id" to authManager.getUserId(),
                    "symbol" to _state.value.selectedSymbol,
                    "action" to action
                ))
                loadStrategies()
            } catch (e: Exception) {
                Log.e(TAG, "toggleStrategy error: ${e.message}")
                _state.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    // Clears all three message kinds at once. Loading and starting flags are left unchanged.
    fun clearMessages() {
        _state.update { it.copy(errorMessage = null, warningMessage = null, successMessage = null) }
    }

    companion object {
        /**
         * Log tag shared by every Log call in this class.
         */
        private const val TAG = "QuantVM"
    }
}
