/*
 * Drives the quant grid screens by keeping one immutable QuantUiState in a StateFlow, which every
 * action replaces through copy. Construction runs bootstrap. It seeds the fixed pair list and
 * default presets and reads the quote balance. Only when the user id is positive and ensureToken
 * returns Ready does it grant access and fetch the dashboard, catalog and legacy strategies. The
 * dashboard, catalog and detail loads return at once without access, and most loads drop their
 * results if the selected symbol changed while they ran. Start, pause/resume and stop report
 * through busy and lastActionOk, and each success triggers a dashboard refresh.
 */
package org.callavia.phoneos.exchange.ui.quant

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.quant.QuantStoreRepository
import org.callavia.phoneos.exchange.quant.QuantTokenResult
import org.callavia.phoneos.exchange.quant.model.QuantBotBean
import org.callavia.phoneos.exchange.quant.model.QuantCurvePoint
import org.callavia.phoneos.exchange.quant.model.QuantEligibilityBean
import org.callavia.phoneos.exchange.quant.model.QuantMyListBean
import org.callavia.phoneos.exchange.quant.model.QuantOverviewBean
import org.callavia.phoneos.exchange.quant.model.QuantPerfBean
import org.callavia.phoneos.exchange.quant.model.QuantPresetBean
import org.callavia.phoneos.exchange.quant.model.QuantRuntimeBean
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * ViewModel for the Quant Grid screens.
 */
@HiltViewModel
class QuantViewModel @Inject constructor(
    private val quantRepo: QuantStoreRepository,
    private val legacyRepo: ExchangeRepository,
    private val authManager: AuthManager,
) : ViewModel() {

    /**
     * Every write goes through update, so coroutines running at the same time apply their changes
     * to the latest value instead of overwriting each other's fields with a stale copy.
     */
    private val _state = MutableStateFlow(QuantUiState())
    val state: StateFlow<QuantUiState> = _state.asStateFlow()

    init {
        // Runs once per ViewModel instance; retryToken is the only other caller of bootstrap shown
        // here.
        bootstrap()
    }

    /** Seeds the static pairs/catalog, then acquires a quant token for the logged-in user. */
    fun bootstrap() {
        viewModelScope.launch {
            // Phase turns Ready before any network call, so pairs and the default catalog show at
            // once. An existing selection survives a rerun; otherwise the first pair, "SP/SHKD",
            // is selected.
            _state.update {
                it.copy(
                    phase = QuantPhase.Ready,
                    selectedSymbol = it.selectedSymbol ?: QUANT_PAIRS.first(),
                    availablePairs = QUANT_PAIRS,
                    presets = DEFAULT_CATALOG
                )
            }
            // The balance read does not depend on access, so it runs even when no token is
            // obtained.
            loadBalance(_state.value.selectedSymbol)
            val userId = authManager.getUserId()
            // A zero or negative id counts as logged out: no token is requested and only hasAccess
            // is cleared.
            if (userId <= 0L) {
                _state.update { it.copy(hasAccess = false) }
                return@launch
            }
            // Any result other than Ready, NeedKyc included, just leaves access off here; the KYC
            // prompt is raised only from requestStart.
            if (quantRepo.ensureToken() is QuantTokenResult.Ready) {
                _state.update { it.copy(hasAccess = true) }
                // hasAccess must be set before these calls, because loadDashboard and loadCatalog
                // return immediately while it is false.
                loadDashboard()
                loadCatalog(_state.value.selectedSymbol)
                checkLegacyStrategies()
            } else {
                _state.update { it.copy(hasAccess = false) }
            }
        }
    }

    /**
     * Reruns the whole bootstrap, re-seeding pairs and presets but keeping the current selection.
     */
    fun retryToken() {
        bootstrap()
    }

    /** Load overview, portfolio curve, my bots and eligibility one after another. */
    fun loadDashboard() {
        // The access check runs synchronously at call time, before any coroutine is launched.
        if (!_state.value.hasAccess) return
        viewModelScope.launch {
            // The four requests below run one after another in one coroutine; refreshing stays
            // true until all have returned.
            _state.update { it.copy(refreshing = true) }
            val overview = quantRepo.overview()
            // A null curve becomes an empty list, so a failed fetch clears the chart, while
            // overview and summary keep their old values on null.
            val curve = quantRepo.portfolioCurve("day") ?: emptyList()
            // Only the first 50 bots are fetched; a null response empties the bot list.
            val my = quantRepo.myBots(limit = 50, offset = 0)
            // Eligibility uses the symbol selected when this call is reached, after the three
            // preceding requests, and is kept only while that symbol stays selected.
            val eligSymbol = _state.value.selectedSymbol
            val elig = quantRepo.eligibility(eligSymbol)
            // Example: if the user switches from SP/SHKD to SO/SHKD during these requests, the
            // SP/SHKD eligibility is discarded and the one loadCatalog set for SO/SHKD stays; a
            // null result also keeps the previous value.
            _state.update {
                it.copy(
                    overview = overview ?: it.overview,
                    curve = curve,
                    bots = my?.items ?: emptyList(),
                    summary = my?.summary ?: it.summary,
                    eligibility = if (it.selectedSymbol == eligSymbol) elig ?: it.eligibility else it.eligibility,
                    refreshing = false
                )
            }
        }
    }

    /** Swap the pivot asset; refreshes catalog, eligibility and quote balance. */
    fun selectSymbol(symbol: String?) {
        // The selection is written first, so the loads launched below compare their results
        // against it. A null symbol makes loadBalance return without fetching, while loadCatalog
        // still runs with null when access is granted.
        _state.update { it.copy(selectedSymbol = symbol) }
        loadCatalog(symbol)
        loadBalance(symbol)
    }

    /** Reads the available balance of the pair's quote coin. */
    private fun loadBalance(symbol: String?) {
        // The quote coin is the trimmed text after the first slash: "SP/SHKD" gives "SHKD". A
        // symbol with no slash or nothing after it returns early and leaves the balance unchanged.
        val quote = symbol?.substringAfter('/', "")?.trim()?.takeIf { it.isNotEmpty() } ?: return
        viewModelScope.launch {
            // A failed asset call is treated as an empty asset list, so the balance then falls to
            // 0.0.
            val assets = legacyRepo.getUserAssets().getOrNull() ?: emptyList()
            val asset = assets.firstOrNull { it.coinName.equals(quote, ignoreCase = true) }
            val bal = asset?.available ?: 0.0
            // Compares against the symbol captured at launch, so a slower response for an older
            // selection cannot overwrite the newer balance.
            _state.update { if (it.selectedSymbol != symbol) it else it.copy(quoteBalance = bal, quoteCoin = quote) }
        }
    }

    /**
     * Fetches recommendations, then eligibility, for the given symbol and applies both only while
     * it is still selected. Here eligibility is replaced even by null, unlike in loadDashboard.
     * Recommended presets are ordered by ascending minimum investment.
     */
    private fun loadCatalog(symbol: String?) {
        if (!_state.value.hasAccess) return
        viewModelScope.launch {
            val rec = quantRepo.recommend(symbol)
            val elig = quantRepo.eligibility(symbol)
            _state.update { st ->
                if (st.selectedSymbol != symbol) st else st.copy(
                    // Keep the current presets when the recommendation is missing or empty.
                    presets = rec?.strategies
                        ?.sortedBy { it.minInvestment }
                        ?.takeIf { it.isNotEmpty() }
                        ?: st.presets,
                    eligibility = elig
                )
            }
        }
    }

    /** Update preset investment amount field. */
    fun updateInvestment(v: String) {
        // Kept as raw text; parsing and validation happen only in doStart.
        _state.update { it.copy(investmentInput = v) }
    }

    /** Launch a new strategy using the currently selected preset & inputs. */
    fun requestStart(preset: QuantPresetBean) {
        // Without access, the token is requested again before starting; with access, doStart runs
        // directly.
        viewModelScope.launch {
            if (!_state.value.hasAccess) {
                when (quantRepo.ensureToken()) {
                    is QuantTokenResult.Ready -> {
                        _state.update { it.copy(hasAccess = true) }
                        // Both calls launch their own coroutines and are not awaited, so doStart
                        // runs alongside these refreshes.
                        loadDashboard()
                        loadCatalog(_state.value.selectedSymbol)
                    }
                    is QuantTokenResult.NeedKyc -> {
                        // Needing KYC only raises the prompt; nothing is started, and
                        // dismissKycPrompt hides it again.
                        _state.update { it.copy(kycPromptVisible = true) }
                        return@launch
                    }
                    is QuantTokenResult.Failed -> {
                        // A token failure reuses the same flag as a failed start, so the UI shows
                        // it as a failed action.
                        _state.update { it.copy(lastActionOk = false) }
                        return@launch
                    }
                }
            }
            doStart(preset)
        }
    }

    private suspend fun doStart(preset: QuantPresetBean) {
        // Example: "abc" parses to null and "0" to 0.0, and both are rejected, while "250" passes.
        // The amount is not compared with minInvestment or quoteBalance here.
        val amount = _state.value.investmentInput.toDoubleOrNull()
        val symbol = _state.value.selectedSymbol
        if (amount == null || amount <= 0.0 || symbol.isNullOrEmpty() || preset.type.isNullOrEmpty()) {
            _state.update { it.copy(lastActionOk = false) }
            return
        }
        // lastActionOk is reset to null so an earlier result is not shown while this start is in
        // flight.
        _state.update { it.copy(busy = true, lastActionOk = null) }
        // thirdBizId combines user id, preset type and symbol, e.g. user 42 with balanced on
        // SP/SHKD gives "phone-42-balanced-SP/SHKD", so repeated starts of the same type and pair
        // by one user carry the same id.
        val body = mapOf(
            "symbol" to symbol,
            "strategyType" to preset.type,
            "investmentAmount" to amount,
            "thirdBizId" to "phone-${authManager.getUserId()}-${preset.type}-$symbol"
        )
        val ok = quantRepo.start(body)
        _state.update { it.copy(busy = false, lastActionOk = ok) }
        // The dashboard refreshes only after success; on failure the lists stay as they were.
        if (ok) loadDashboard()
    }

    fun dismissKycPrompt() {
        _state.update { it.copy(kycPromptVisible = false) }
    }

    /** Pause/resume a running strategy. */
    fun pauseResume(strategyId: String, resume: Boolean) {
        // Unlike the loaders, pause/resume and stop do not check hasAccess. The boolean is mapped
        // to the action string "resume" or "pause".
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val ok = quantRepo.pauseResume(strategyId, if (resume) "resume" else "pause")
            _state.update { it.copy(busy = false, lastActionOk = ok) }
            if (ok) loadDashboard()
        }
    }

    /** Stop a strategy. */
    fun stop(strategyId: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val ok = quantRepo.stop(strategyId, true)
            _state.update { it.copy(busy = false, lastActionOk = ok) }
            if (ok) loadDashboard()
        }
    }

    /** Load live runtime + performance snapshots for the detail screen. */
    fun loadDetail(strategyId: String) {
        if (!_state.value.hasAccess) return
        viewModelScope.launch {
            // Runtime status and the "all" performance snapshot are fetched one after the other,
            // and both detail fields are overwritten, so a failed call clears what was shown
            // before.
            val runtime = quantRepo.status(strategyId)
            val perf = quantRepo.performance(strategyId, "all")
            // Prefers the item whose id matches, falls back to the first item, and is null when
            // the response or its list is missing or empty.
            _state.update {
                it.copy(
                    detailRuntime = runtime?.strategies
                        ?.firstOrNull { item -> item.strategyId == strategyId }
                        ?: runtime?.strategies?.firstOrNull(),
                    detailPerf = perf
                )
            }
        }
    }

    /** Looks for strategies still running on the legacy quant tool. */
    fun checkLegacyStrategies() {
        // Queries each legacy symbol in turn. A call that throws is logged and skipped, so one
        // failing symbol does not stop the others.
        viewModelScope.launch {
            val uid = authManager.getUserId()
            if (uid <= 0L) return@launch
            val found = ArrayList<LegacyStrategy>()
            for (sym in LEGACY_SYMBOLS) {
                val r = try {
                    legacyRepo.callQuantTool("quant_get_status", mapOf("user_id" to uid, "symbol" to sym))
                } catch (e: Exception) {
                    Log.w(TAG, "legacy check $sym error: ${e.message}")
                    null
                }
                // Only an exact "running" status counts as active.
                if (r != null && r["status"] == "running") {
                    // Missing fields get defaults: the queried symbol, an empty id, type
                    // "balanced", and zero for profit and trade count when absent or not numeric.
                    found.add(
                        LegacyStrategy(
                            symbol = r["symbol"]?.toString() ?: sym,
                            strategyId = r["strategy_id"]?.toString() ?: "",
                            strategyType = r["strategy_type"]?.toString() ?: "balanced",
                            pnl = (r["total_pnl"] as? Number)?.toDouble() ?: 0.0,
                            tradeCount = (r["total_trades"] as? Number)?.toInt() ?: 0
                        )
                    )
                }
            }
            // The list is written only when something was found, so an empty scan leaves any
            // earlier list in place.
            if (found.isNotEmpty()) {
                _state.update { it.copy(legacyActive = found) }
            }
        }
    }

    /**
     * Success means the tool call returned a non-null result; a throw counts as failure. The
     * current user id is sent without the positive-id check used in checkLegacyStrategies.
     */
    fun stopLegacy(symbol: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val ok = try {
                legacyRepo.callQuantTool(
                    "quant_stop_strategy",
                    mapOf(
                        "user_id" to authManager.getUserId(),
                        "symbol" to symbol,
                        "cancel_open_orders" to true
                    )
                ) != null
            } catch (e: Exception) {
                Log.e(TAG, "stopLegacy $symbol error: ${e.message}")
                false
            }
            // On failure the entry stays listed, so the user can try stopping it again.
            _state.update { st ->
                st.copy(
                    legacyActive = if (ok) st.legacyActive.filter { it.symbol != symbol } else st.legacyActive,
                    busy = false,
                    lastActionOk = ok
                )
            }
        }
    }

    fun dismissLegacyPrompt() {
        // Only the dismissed flag is set; legacyActive keeps its entries.
        _state.update { it.copy(legacyDismissed = true) }
    }

    fun consumeActionResult() {
        // Clearing the result lets the UI show each outcome once; any later action sets it again.
        _state.update { it.copy(lastActionOk = null) }
    }

    // ---- State models -----------------------------------------------------

    enum class QuantPhase { Loading, Ready, Error }

    /** Semantic error kind. */
    enum class ErrorKind { None, NotLoggedIn }

    /**
     * Snapshot of one running strategy built from the legacy tool's map response in
     * checkLegacyStrategies.
     */
    data class LegacyStrategy(
        val symbol: String,
        val strategyId: String,
        val strategyType: String,
        val pnl: Double,
        val tradeCount: Int
    )

    /**
     * Phase starts as Loading until bootstrap's first update. Fields kept from the previous state
     * on a null response are overview, summary and, in loadDashboard, eligibility.
     */
    data class QuantUiState(
        val phase: QuantPhase = QuantPhase.Loading,
        val errorKind: ErrorKind = ErrorKind.None,
        val hasAccess: Boolean = false,
        val kycPromptVisible: Boolean = false,
        val overview: QuantOverviewBean? = null,
        val curve: List<QuantCurvePoint> = emptyList(),
        val bots: List<QuantBotBean> = emptyList(),
        val summary: QuantMyListBean.Summary? = null,
        val selectedSymbol: String? = null,
        val availablePairs: List<String> = emptyList(),
        val presets: List<QuantPresetBean> = emptyList(),
        val eligibility: QuantEligibilityBean? = null,
        val investmentInput: String = "",
        val quoteBalance: Double = 0.0,
        val quoteCoin: String? = null,
        val detailRuntime: QuantRuntimeBean.Item? = null,
        val detailPerf: QuantPerfBean? = null,
        val legacyActive: List<LegacyStrategy> = emptyList(),
        val legacyDismissed: Boolean = false,
        val refreshing: Boolean = false,
        val busy: Boolean = false,
        val lastActionOk: Boolean? = null,
        val rawError: String? = null
    )

    // --- Static reference data ---------------------------------------------

    companion object {
        private const val TAG = "QuantViewModel"

        /**
         * All four legacy symbols also appear in QUANT_PAIRS.
         */
        private val LEGACY_SYMBOLS = listOf("SLI/SHKD", "SO/SHKD", "SP/SHKD", "SFE/SHKD")

        /**
         * Order matters: the first entry is the default selection in bootstrap.
         */
        private val QUANT_PAIRS = listOf(
            "SP/SHKD", "SFE/SHKD", "SO/SHKD", "SLI/SHKD",
            "GMYD/SCNH", "YDGY/SCNH", "RED/OZ", "KGEN/OZ"
        )

        /** Built-in strategy presets shown until the recommendation endpoint answers. */
        private val DEFAULT_CATALOG = listOf(
            QuantPresetBean(
                type = "micro_grid",
                name = "\u5fae\u7f51\u683c",
                annualizedReturn = "5-12%",
                riskLevel = "low",
                description = "\u5c0f\u533a\u95f4\u9ad8\u9891\u7f51\u683c\uff0c\u9002\u5408\u5c0f\u989d\u8d77\u6b65",
                minInvestment = 100.0
            ),
            QuantPresetBean(
                type = "conservative",
                name = "\u4fdd\u5b88\u7f51\u683c",
                annualizedReturn = "8-15%",
                riskLevel = "low",
                description = "\u7a33\u5065\u533a\u95f4\u7f51\u683c\uff0c\u4e25\u683c\u6b62\u635f",
                minInvestment = 500.0
            ),
            QuantPresetBean(
                type = "balanced",
                name = "\u5747\u8861\u7f51\u683c",
                annualizedReturn = "15-25%",
                riskLevel = "medium",
                description = "\u4e2d\u7b49\u6ce2\u52a8\u5747\u8861\u914d\u7f6e\uff0c\u591a\u6570\u7528\u6237\u63a8\u8350",
                minInvestment = 1000.0,
                recommended = true
            ),
            QuantPresetBean(
                type = "aggressive",
                name = "\u6fc0\u8fdb\u7f51\u683c",
                annualizedReturn = "30-50%",
                riskLevel = "high",
                description = "\u5bbd\u533a\u95f4\u9ad8\u5f39\u6027\uff0c\u6ce2\u52a8\u8f83\u5927",
                minInvestment = 2000.0
            ),
            QuantPresetBean(
                type = "tco_accumulator",
                name = "\u5b9a\u6295\u7d2f\u79ef",
                annualizedReturn = "10-20%",
                riskLevel = "low",
                description = "\u5b9a\u671f\u4f4e\u4e70\u56e4\u5e01\uff0c\u9002\u5408\u6301\u5e01\u7528\u6237",
                minInvestment = 500.0
            ),
            QuantPresetBean(
                type = "dual_momentum",
                name = "\u53cc\u52a8\u91cf",
                annualizedReturn = "20-35%",
                riskLevel = "high",
                description = "\u53cc\u5e01\u6301\u6709\uff0c\u8ffd\u6da8\u6349\u8d8b\u52bf",
                minInvestment = 2000.0
            )
        )
    }
}
