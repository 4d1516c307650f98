/*
 * Runs a spot trading screen. It keeps one immutable UI state in a StateFlow, and every method
 * replaces that state through update and copy, while an exchange repository supplies
 * authentication, symbol configs, balances, orders and WebSocket streams. Construction runs
 * initialize, which authenticates, loads the symbol list and picks the first symbol, and also
 * starts five long-lived stream collectors in viewModelScope. Selecting a symbol clears the local
 * timeline, swaps the WebSocket subscriptions, reloads balances and orders, and starts the one
 * kline refresh job kept in symbolJob. Interval changes replace that job. The socket is
 * disconnected when the view model is cleared.
 */
package org.callavia.phoneos.exchange.ui.spot

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.BuildConfig
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.SymbolConfig
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.ui.components.ChartIndicator
import org.callavia.phoneos.exchange.ui.components.PricePoint
import javax.inject.Inject

@HiltViewModel
class SpotTradingViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: ExchangeRepository,
) : ViewModel() {

    /**
     * Internal rather than private, so code elsewhere in the module can write it; state is the
     * read-only view for observers.
     */
    internal val _state = MutableStateFlow(SpotTradingUiState())
    val state: StateFlow<SpotTradingUiState> = _state.asStateFlow()

    /**
     * Holds the single kline refresh or retry coroutine. selectSymbol and changeKlineInterval
     * cancel it before launching a replacement, so at most one such loop runs at a time.
     */
    private var symbolJob: Job? = null

    // Time-based timeline accumulator (fixed 5-min window)
    private val timelineAggregated = mutableListOf<PricePoint>()
    /**
     * With a 5-minute window and 30-second buckets, bucketed points alone fill at most about 10
     * slots. Seeded points are 5 s apart and not bucketed, so up to 60 can fall inside the window,
     * and then the cap of 20 applies.
     */
    private val bucketMs = 30_000L   // 30-second buckets
    private val timelineWindowMs = 5 * 60 * 1000L  // 5-minute window
    private val maxTimelinePoints = 20  // cap on timeline points

    /** Debounce: prevent rapid order placement (minimum 1.5s between orders) */
    private var lastOrderTime = 0L

    /**
     * Both calls only launch coroutines, so the stream collectors start at once and do not wait
     * for authentication or symbol loading.
     */
    init {
        initialize()
        collectWebSocketData()
    }

    private fun initialize() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }

            // When authentication fails, userId is 0 and isLoggedIn stays false. isLoggedIn needs
            // both a successful auth and a positive id.
            val authenticated = repository.ensureAuthenticated()
            val userId = if (authenticated) {
                repository.getUserId()
            } else {
                0L
            }
            _state.update {
                it.copy(
                    isLoggedIn = authenticated && userId > 0,
                    userId = userId,
                )
            }

            repository.getSymbolConfigs().onSuccess { symbols ->
                val filtered = if (symbols.any { it.phoneVisible != null }) {
                    symbols.filter { it.phoneVisible == true }
                        .sortedWith(SymbolThenByComparator(SymbolSortNumComparator()))
                } else {
                    // Fallback when no config carries phoneVisible: use the popular pairs list
                    val onPhoneDex = listOf("TCO/SHKD", "SUSD/SHKD", "SO/SHKD", "SLI/SHKD", "SFE/SHKD", "SP/SHKD")
                    onPhoneDex.mapNotNull { pair ->
                        symbols.firstOrNull { it.symbol == pair }
                    }
                }

                // An empty filter result with a non-empty server list falls back to the first
                // server symbol as the only entry. Both lists empty leaves no selection and shows
                // an error.
                if (filtered.isEmpty()) {
                    if (symbols.isNotEmpty()) {
                        val firstSymbol = symbols.first()
                        _state.update {
                            it.copy(
                                symbols = listOf(firstSymbol),
                                selectedSymbol = firstSymbol,
                            )
                        }
                        // isLoading is cleared only after selectSymbol returns. Balances and
                        // orders load in their own coroutines, so they may arrive after loading
                        // ends.
                        selectSymbol(firstSymbol)
                        _state.update { it.copy(isLoading = false) }
                    } else {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                error = appContext.getString(R.string.biz_no_trading_pairs_available),
                            )
                        }
                    }
                } else {
                    val firstSymbol = filtered.first()
                    _state.update {
                        it.copy(
                            symbols = filtered,
                            selectedSymbol = firstSymbol,
                        )
                    }
                    selectSymbol(firstSymbol)
                    _state.update { it.copy(isLoading = false) }
                }
            }.onFailure { e ->
                _state.update {
                    // A null exception message is formatted as an empty string.
                    it.copy(isLoading = false, error = appContext.getString(R.string.biz_err_load_failed, e.message ?: ""))
                }
            }
        }
    }

    private fun collectWebSocketData() {
        // Each stream collects in its own coroutine, so one never-ending collect cannot block the
        // others. All of them end when viewModelScope is cancelled.
        viewModelScope.launch {
            // Only update orderBook, never timeline (chart has its own independent data)
            repository.getOrderBook().collect(OrderBookCollector(this@SpotTradingViewModel))
        }

        viewModelScope.launch {
            repository.getMarketTicker().collect(TickerCollector(this@SpotTradingViewModel))
        }

        // Global ticker updates for pair selector dialog live data
        viewModelScope.launch {
            repository.getAllMarketTickers().collect(MatchedTickerCollector(this@SpotTradingViewModel))
        }

        viewModelScope.launch {
            repository.getRecentTrades().collect(TradesCollector(this@SpotTradingViewModel))
        }

        // Use local accumulated timeline for time-based display
        viewModelScope.launch {
            // Empty emissions are ignored entirely, leaving both klines and timelineBars as they
            // were.
            repository.getKlineData().collect { bars ->
                if (bars.isNotEmpty()) {
                    // Seed the timeline only once; later points come from trades
                    if (timelineAggregated.isEmpty()) {
                        // Only close prices are used; bar times are replaced by synthetic times 5
                        // s apart that end just before now. With 3 bars, the points sit at
                        // now-15000, now-10000 and now-5000.
                        val seeded = bars.mapIndexed { i, bar ->
                            PricePoint(
                                timestamp = System.currentTimeMillis() - (bars.size - i) * 5000L,
                                price = bar.close,
                            )
                        }
                        timelineAggregated.addAll(seeded)
                    }
                    // klines is replaced on every emission. timelineBars is copied with toList, so
                    // the state never shares the mutable list.
                    _state.update {
                        it.copy(klines = bars, timelineBars = timelineAggregated.toList())
                    }
                }
            }
        }
    }

    /** User selects a symbol */
    fun selectSymbol(config: SymbolConfig) {
        // The old symbol is read before the state update overwrites it, so its kline subscription
        // can still be dropped.
        val previous = _state.value.selectedSymbol?.symbol
        // Clearing makes the next non-empty kline emission reseed the timeline for the new symbol.
        timelineAggregated.clear()
        _state.update {
            it.copy(
                selectedSymbol = config,
                klines = emptyList(),
                timelineBars = emptyList(),
                showPairSelector = false,
            )
        }
        if (previous != null) repository.unsubscribeKline(previous)
        repository.connectWebSocket()
        repository.subscribeSymbol(config.symbol, previous)
        // The chosen kline interval carries over across symbol changes.
        val interval = _state.value.selectedKlineInterval
        repository.subscribeKline(config.symbol, interval)
        loadBalances(config)
        loadOrders(config.symbol)

        // Refresh kline: resubscribe at 1.5s, then every 30s while a symbol is selected
        symbolJob?.cancel()
        // Resubscribes once after 1.5 s and then every 30 s. Each tick reads the currently
        // selected symbol and interval, not the captured config. The loop ends if the selection
        // becomes null; otherwise it runs until cancelled.
        symbolJob = viewModelScope.launch {
            delay(1500)
            repository.subscribeKline(config.symbol, _state.value.selectedKlineInterval)
            // Periodic resubscribe every 30s
            while (true) {
                delay(30_000)
                val sym = _state.value.selectedSymbol?.symbol ?: return@launch
                repository.subscribeKline(sym, _state.value.selectedKlineInterval)
            }
        }
    }

    /**
     * Coin names are matched ignoring case. A coin missing from the asset list counts as 0.0. On
     * failure the previous balances stay in place.
     */
    private fun loadBalances(config: SymbolConfig) {
        viewModelScope.launch {
            repository.getUserAssets().onSuccess { assets ->
                val baseAvailable = assets.firstOrNull { it.coinName.equals(config.base, ignoreCase = true) }?.available ?: 0.0
                val quoteAvailable = assets.firstOrNull { it.coinName.equals(config.quote, ignoreCase = true) }?.available ?: 0.0
                _state.update {
                    it.copy(baseBalance = baseAvailable, quoteBalance = quoteAvailable)
                }
            }
        }
    }

    /** Load open orders + order history */
    fun loadOrders(symbol: String? = null) {
        // With no argument and no selection, sym is null and is passed to the repository as is.
        // Open orders and history load in parallel, and each failure leaves its old list.
        val sym = symbol ?: _state.value.selectedSymbol?.symbol
        viewModelScope.launch {
            repository.getOpenOrders(sym).onSuccess { orders ->
                _state.update { it.copy(openOrders = orders) }
            }
        }
        viewModelScope.launch {
            repository.getOrderHistory(sym).onSuccess { history ->
                _state.update { it.copy(orderHistory = history) }
            }
        }
    }

    /** Place a buy order (market or limit) for the selected symbol */
    fun placeBuyOrder(price: Double, amount: Double, isMarket: Boolean) {
        val now = System.currentTimeMillis()
        // lastOrderTime is shared by buy and sell, so a sell at t=11 200 after a buy at t=10 000
        // (1 200 ms apart) is dropped. The stamp is set before the symbol check, so a call with no
        // selection still starts the 1.5 s window.
        if (now - lastOrderTime < 1500) {
            if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "⛔ DEBOUNCE blocked, wait 1.5s")
            return
        }
        lastOrderTime = now
        val symbol = _state.value.selectedSymbol?.symbol ?: run {
            if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "⛔ NO SYMBOL selected")
            return
        }
        if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "▶▶▶ placeBuyOrder: symbol=$symbol price=$price amount=$amount isMarket=$isMarket")
        viewModelScope.launch {
            _state.update { it.copy(isPlacingOrder = true, error = null) }
            val type = if (isMarket) "MARKET" else "LIMIT"
            // isPlacingOrder is set back to false on both success and failure, and error is
            // cleared at the start of each attempt.
            repository.placeBuyOrder(symbol, price, amount, type).onSuccess {
                _state.update {
                    it.copy(
                        isPlacingOrder = false,
                        successMessage = appContext.getString(R.string.biz_buy_order_placed),
                    )
                }
                // Refresh orders + balances after placing order
                loadOrders()
                loadBalances(_state.value.selectedSymbol!!)
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        isPlacingOrder = false,
                        error = e.message,
                    )
                }
            }
        }
    }

    /** Place a sell order (market or limit) for the selected symbol */
    fun placeSellOrder(price: Double, amount: Double, isMarket: Boolean) {
        val now = System.currentTimeMillis()
        // Same shared 1.5 s window as placeBuyOrder, without debug logging.
        if (now - lastOrderTime < 1500) return // debounce
        lastOrderTime = now
        val symbol = _state.value.selectedSymbol?.symbol ?: return
        viewModelScope.launch {
            _state.update { it.copy(isPlacingOrder = true, error = null) }
            val type = if (isMarket) "MARKET" else "LIMIT"
            repository.placeSellOrder(symbol, price, amount, type).onSuccess {
                _state.update {
                    it.copy(
                        isPlacingOrder = false,
                        successMessage = appContext.getString(R.string.biz_sell_order_placed),
                    )
                }
                loadOrders()
                loadBalances(_state.value.selectedSymbol!!)
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        isPlacingOrder = false,
                        error = e.message,
                    )
                }
            }
        }
    }

    /** Cancel an open order and refresh */
    fun cancelOrder(orderId: String) {
        viewModelScope.launch {
            // Without a selected symbol the coroutine returns and nothing happens. A failure sets
            // error, and a success reloads orders only.
            repository.cancelSpotOrder(orderId, _state.value.selectedSymbol?.symbol ?: return@launch).onSuccess {
                loadOrders()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    /**
     * Aggregate price points into time-windowed buckets.
     * Timeline covers last 5 minutes, aggregated into 30-second buckets (~10 points).
     */
    internal fun updateTimeline(newPoints: List<PricePoint>) {
        val now = System.currentTimeMillis()
        val windowStart = now - timelineWindowMs

        for (p in newPoints) {
            // Points older than 5 minutes are skipped before bucketing.
            if (p.timestamp < windowStart) continue

            // Floors the timestamp to its 30 s bucket: 1 000 045 000 becomes 1 000 020 000. The
            // stored time is the bucket midpoint, 1 000 035 000, which floors back to the same
            // key, so later points find it.
            val key = (p.timestamp / bucketMs) * bucketMs
            // Seeded points are matched by bucket too. Only the first point in a matching bucket
            // is merged; any others in that bucket stay.
            val idx = timelineAggregated.indexOfFirst { (it.timestamp / bucketMs) * bucketMs == key }
            if (idx >= 0) {
                // Average the existing bucket with the new price
                val current = timelineAggregated[idx]
                // This is a running pairwise average that favors recent prices, not a true mean.
                // Prices 100, 110 and 120 give 105 and then 112.5.
                val avgPrice = (current.price + p.price) / 2.0
                timelineAggregated[idx] = PricePoint(
                    timestamp = key + bucketMs / 2,
                    price = avgPrice,
                )
            } else {
                timelineAggregated.add(
                    PricePoint(
                        timestamp = key + bucketMs / 2,
                        price = p.price,
                    )
                )
            }
        }

        // Remove points outside time window
        timelineAggregated.removeAll { it.timestamp < windowStart }
        // Sorting comes before the cap, so the trimming below removes the oldest points.
        if (timelineAggregated.size > 1) timelineAggregated.sortWith(PricePointTimestampComparator())
        // Cap at max points
        while (timelineAggregated.size > maxTimelinePoints) {
            timelineAggregated.removeAt(0)
        }

        // The list is published as a copy, the same way the kline collector does it.
        _state.update { it.copy(timelineBars = timelineAggregated.toList()) }
    }

    /** Load kline for specified symbol + interval */
    fun loadKline(symbol: String, interval: String) {
        // The interval is stored as selectedKlineInterval, so the periodic resubscribe keeps using
        // it.
        _state.update { it.copy(klines = emptyList(), selectedKlineInterval = interval) }
        // Resubscribes whichever symbol is passed, which need not be the selected one, and leaves
        // symbolJob running.
        repository.unsubscribeKline(symbol)
        repository.subscribeKline(symbol, interval)
    }

    /** Change K-line interval — also resets retry state */
    fun changeKlineInterval(interval: String) {
        // With no selection the call returns and the interval stays unchanged.
        val symbol = _state.value.selectedSymbol?.symbol ?: return
        _state.update {
            it.copy(
                klines = emptyList(),
                selectedKlineInterval = interval,
            )
        }
        // Unsubscribe old interval, subscribe new one
        repository.unsubscribeKline(symbol)
        repository.subscribeKline(symbol, interval)
        // Retry logic: at 1.5s and 4s if no data
        symbolJob?.cancel()
        // Retries at 1.5 s and again 2.5 s later (4 s in total), only while klines is still empty.
        // After that it falls into the same 30 s resubscribe loop that selectSymbol uses.
        symbolJob = viewModelScope.launch {
            delay(1500)
            if (_state.value.klines.isEmpty()) {
                repository.subscribeKline(symbol, _state.value.selectedKlineInterval)
            }
            delay(2500)
            if (_state.value.klines.isEmpty()) {
                repository.subscribeKline(symbol, _state.value.selectedKlineInterval)
            }
            // Periodic resubscribe every 30s while a symbol is selected
            while (true) {
                delay(30_000)
                val sym = _state.value.selectedSymbol?.symbol ?: return@launch
                repository.subscribeKline(sym, _state.value.selectedKlineInterval)
            }
        }
    }

    /** Change chart indicator */
    fun changeIndicator(indicator: ChartIndicator) {
        _state.update { it.copy(selectedIndicator = indicator) }
    }

    fun showPairSelector() {
        _state.update { it.copy(showPairSelector = true) }
    }

    fun hidePairSelector() {
        _state.update { it.copy(showPairSelector = false) }
    }

    fun setTab(tab: Int) {
        _state.update { it.copy(selectedTab = tab) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun clearSuccess() {
        _state.update { it.copy(successMessage = null) }
    }

    /** Retry login after auth failure (e.g. wallet not yet linked) */
    fun retryLogin() {
        viewModelScope.launch {
            // A failed binding check counts as unbound and opens the bind choice instead of
            // authenticating.
            val binding = repository.checkWalletBinding().getOrNull()
            val isBound = binding != null && binding.bound
            if (!isBound) {
                _state.update { it.copy(needChooseBind = true) }
                return@launch
            }
            // Exceptions count as not authenticated. On success, initialize reruns the whole load,
            // including selectSymbol, which restarts symbolJob.
            val authenticated = runCatching { repository.ensureAuthenticated() }.getOrDefault(false)
            if (authenticated) {
                initialize()
            }
        }
    }

    /** Close the bind choice, authenticate and reload on success */
    fun createNewExchangeAccount() {
        // The dialog closes before the auth attempt, whatever its outcome. A failed attempt
        // changes nothing else in the state.
        _state.update { it.copy(needChooseBind = false) }
        viewModelScope.launch {
            val authenticated = runCatching { repository.ensureAuthenticated() }.getOrDefault(false)
            if (authenticated) {
                initialize()
            }
        }
    }

    /** User dismisses the ChooseBind dialog (no action) */
    fun dismissChooseBindDialog() {
        _state.update { it.copy(needChooseBind = false) }
    }

    override fun onCleared() {
        // Only the socket is closed here; the framework cancels the viewModelScope coroutines,
        // including the collectors and symbolJob.
        repository.disconnectWebSocket()
        super.onCleared()
    }
}
