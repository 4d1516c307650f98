/*
 * Holds the futures trading screen's state in one StateFlow of FuturesUiState and feeds it from
 * two sources: one-shot repository calls that return Result, and websocket flows collected for the
 * view model's lifetime. On creation it authenticates, loads the symbols, picks a default and
 * calls selectSymbol. selectSymbol resubscribes the socket and fetches config, balance, funding
 * rate, positions and orders for that pair. Most async replies check that their symbol is still
 * selected before writing, so late replies for an earlier pair are dropped. Trading actions call
 * the repository, then either refresh positions and orders or put the failure message into error.
 */
package org.callavia.phoneos.exchange.ui.futures

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.FuturesOrderRequest
import org.callavia.phoneos.exchange.model.FuturesSymbolConfig
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class FuturesTradingViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: ExchangeRepository
) : ViewModel() {

    /**
     * Every writer goes through update on this one flow, so coroutines finishing in any order each
     * apply their change to the latest copy.
     */
    private val _state = MutableStateFlow(FuturesUiState())
    val state: StateFlow<FuturesUiState> = _state.asStateFlow()

    /**
     * Both calls only launch coroutines, so the socket collectors start before symbols load; while
     * selectedSymbol is null the orderbook and ticker collectors accept any symbol.
     */
    init {
        initialize()
        collectWsData()
    }

    private fun initialize() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }

            // On failed authentication the method stops with an error and nothing is selected, so
            // no subscription or per-symbol loading happens.
            val authOk = repository.ensureAuthenticated()
            if (!authOk) {
                _state.update { it.copy(
                    isLoading = false,
                    error = appContext.getString(R.string.biz_err_auth_failed_create_wallet)
                ) }
                return@launch
            }

            // Load symbols
            repository.getFuturesSymbols()
                .onSuccess { symbols ->
                    if (symbols.isNotEmpty()) {
                        // Prefer GMYD/SCNH, then any GMYD pair, else the first symbol
                        val default = symbols.find { it.symbol == "GMYD/SCNH" }
                            ?: symbols.find { it.symbol.contains("GMYD", true) }
                            ?: symbols.first()
                        // selectSymbol reads the previous symbol from state, so after this write
                        // it sees the default as both old and new pair on this first call.
                        _state.update { it.copy(symbols = symbols, selectedSymbol = default) }
                        selectSymbol(default)
                        // selectSymbol only launches its loads, so isLoading clears before config,
                        // balance and positions arrive.
                        _state.update { it.copy(isLoading = false) }
                    } else {
                        _state.update { it.copy(
                            isLoading = false,
                            error = appContext.getString(R.string.biz_no_futures_pairs)
                        ) }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(
                        isLoading = false,
                        error = appContext.getString(R.string.biz_err_load_failed, e.message ?: "")
                    ) }
                }
        }
    }

    /**
     * Each stream runs in its own viewModelScope coroutine, so all four are cancelled when the
     * view model is cleared.
     */
    private fun collectWsData() {
        // Orderbook
        viewModelScope.launch {
            repository.getOrderBook().collect { ob ->
                val currentSymbol = _state.value.selectedSymbol?.symbol
                // The selection is read when each message arrives, so an orderbook for the
                // previous pair arriving after a switch is discarded.
                if (currentSymbol == null || ob.symbol == currentSymbol) {
                    _state.update { it.copy(orderBook = ob) }
                }
            }
        }
        // Market ticker (single symbol)
        viewModelScope.launch {
            repository.getMarketTicker().collect { t ->
                val currentSymbol = _state.value.selectedSymbol?.symbol
                if (currentSymbol == null || t.symbol == currentSymbol) {
                    _state.update { it.copy(ticker = t) }
                }
            }
        }
        // Broadcast ticker (all symbols, has lastPrice)
        viewModelScope.launch {
            // This broadcast carries every symbol and is ignored until one is selected. An entry
            // with lastPrice of 0 or less leaves the ticker as it was. It writes the same ticker
            // field as the single-symbol stream, so whichever arrives last wins.
            repository.getAllMarketTickers().collect { tickers ->
                val currentSymbol = _state.value.selectedSymbol?.symbol ?: return@collect
                val t = tickers.find { it.symbol == currentSymbol }
                if (t != null && t.lastPrice > 0) {
                    _state.update { it.copy(ticker = t) }
                }
            }
        }
        // Klines
        viewModelScope.launch {
            // Klines are not filtered by symbol; each emission replaces the whole list.
            repository.getKlineData().collect { k ->
                _state.update { it.copy(klines = k) }
            }
        }
    }

    /**
     * Closes the pair selector, then connects the socket and moves the subscription from oldSymbol
     * to the new pair, with klines at the "60min" interval. Fields from the previous pair stay in
     * state until the new fetches land.
     */
    fun selectSymbol(config: FuturesSymbolConfig) {
        val oldSymbol = _state.value.selectedSymbol?.symbol
        _state.update { it.copy(selectedSymbol = config, showPairSelector = false) }

        // Subscribe WS
        repository.connectFuturesWebSocket()
        repository.subscribeFuturesSymbol(config.symbol, oldSymbol)
        repository.subscribeFuturesKline(config.symbol, "60min")

        // Load per-symbol data
        loadSymbolData(config.symbol)
    }

    private fun loadSymbolData(symbol: String) {
        // Config
        viewModelScope.launch {
            // Leverage and margin mode for the order form come from the server config of this
            // symbol; the guard drops the reply if the user has switched pairs meanwhile.
            repository.getFuturesUserConfig(symbol).onSuccess { config ->
                if (_state.value.selectedSymbol?.symbol != symbol) return@onSuccess
                _state.update { it.copy(
                    userConfig = config,
                    leverage = config.leverage,
                    marginMode = config.marginMode
                ) }
            }
        }

        // Balance
        viewModelScope.launch {
            repository.getFuturesBalance(symbol).onSuccess { b ->
                if (_state.value.selectedSymbol?.symbol != symbol) return@onSuccess
                _state.update { it.copy(balance = b) }
            }
        }

        // Funding rate
        viewModelScope.launch {
            repository.getFundingRate(symbol).onSuccess { fr ->
                if (_state.value.selectedSymbol?.symbol != symbol) return@onSuccess
                _state.update { it.copy(fundingRate = fr) }
            }
        }

        // Positions & orders
        loadPositionsAndOrders(symbol)
    }

    /**
     * With no argument the current selection is used, as after an order or cancel. If nothing is
     * selected, sym is null and is passed on as is; its replies are then written only while the
     * selection is still null. Account health has no symbol guard.
     */
    fun loadPositionsAndOrders(symbol: String? = null) {
        val sym = symbol ?: _state.value.selectedSymbol?.symbol

        viewModelScope.launch {
            repository.getFuturesPositions(sym).onSuccess { positions ->
                if (_state.value.selectedSymbol?.symbol != sym) return@onSuccess
                _state.update { it.copy(positions = positions) }
            }
        }

        viewModelScope.launch {
            repository.getFuturesOpenOrders(sym).onSuccess { orders ->
                if (_state.value.selectedSymbol?.symbol != sym) return@onSuccess
                _state.update { it.copy(openOrders = orders) }
            }
        }

        viewModelScope.launch {
            repository.getAccountHealth().onSuccess { h ->
                _state.update { it.copy(accountHealth = h) }
            }
        }
    }

    // =========================================================================
    // Trading actions
    // =========================================================================

    fun setLeverage(leverage: Int) {
        // Actions that need a symbol return silently when none is selected.
        val symbol = _state.value.selectedSymbol?.symbol ?: return
        viewModelScope.launch {
            // The current margin mode is sent along with the new leverage. Local leverage changes
            // and the modal closes only after the server accepts, so on failure the old value
            // stays and the modal remains open.
            repository.updateFuturesConfig(symbol, leverage, _state.value.marginMode)
                .onSuccess {
                    _state.update { it.copy(leverage = leverage, showLeverageModal = false) }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun setMarginMode(mode: String) {
        val symbol = _state.value.selectedSymbol?.symbol ?: return
        viewModelScope.launch {
            // Resends the current leverage unchanged, paired with the new mode.
            repository.updateFuturesConfig(symbol, _state.value.leverage, mode)
                .onSuccess {
                    _state.update { it.copy(marginMode = mode) }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun placeOrder(
        price: Double,
        quantity: Double,
        isMarket: Boolean,
        isOpen: Boolean = true,
    ) {
        val symbol = _state.value.selectedSymbol?.symbol ?: return
        // s is captured before launching, so the request uses direction, leverage and margin mode
        // as they were at tap time, and the success text uses the same isLong. Example: isMarket
        // true and isLong true give type MARKET, price null, positionSide LONG.
        val s = _state.value
        viewModelScope.launch {
            _state.update { it.copy(orderLoading = true, error = null) }

            val request = FuturesOrderRequest(
                symbol = symbol,
                type = if (isMarket) "MARKET" else "LIMIT",
                price = if (isMarket) null else price,
                quantity = quantity,
                positionEffect = if (isOpen) "OPEN" else "CLOSE",
                positionSide = if (s.isLong) "LONG" else "SHORT",
                leverage = s.leverage,
                marginMode = s.marginMode,
            )

            repository.placeFuturesOrder(request)
                .onSuccess {
                    _state.update { it.copy(
                        orderSuccess = if (s.isLong)
                            appContext.getString(R.string.biz_long_opened)
                        else
                            appContext.getString(R.string.biz_short_opened),
                        orderLoading = false
                    ) }
                    // Called without a symbol, so it refreshes whichever pair is selected when the
                    // reply lands.
                    loadPositionsAndOrders()
                }
                .onFailure { e ->
                    _state.update { it.copy(orderLoading = false, error = e.message) }
                }
        }
    }

    /**
     * Unlike placeOrder, this does not set orderLoading; failures show only through error, and
     * success triggers a refresh of the current pair.
     */
    fun cancelOrder(orderId: String) {
        viewModelScope.launch {
            repository.cancelFuturesOrder(orderId)
                .onSuccess { loadPositionsAndOrders() }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun setTpSl(positionId: String, tp: Double?, sl: Double?) {
        viewModelScope.launch {
            repository.setTpSl(positionId, tp, sl)
                .onSuccess { loadPositionsAndOrders() }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    // UI state helpers
    fun toggleDirection() { _state.update { it.copy(isLong = !it.isLong) } }
    fun showLeverage() { _state.update { it.copy(showLeverageModal = true) } }
    fun hideLeverage() { _state.update { it.copy(showLeverageModal = false) } }
    fun showPairSelector() { _state.update { it.copy(showPairSelector = true) } }
    fun hidePairSelector() { _state.update { it.copy(showPairSelector = false) } }
    fun clearError() { _state.update { it.copy(error = null) } }
    fun clearSuccess() { _state.update { it.copy(orderSuccess = null) } }

    /**
     * Closes the socket that selectSymbol opened; the collectors end when viewModelScope is
     * cancelled.
     */
    override fun onCleared() {
        repository.disconnectWebSocket()
        super.onCleared()
    }
}
