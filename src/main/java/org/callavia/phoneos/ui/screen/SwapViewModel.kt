/*
 * Drives a wallet swap screen through one state flow of form, balance and quote fields, filling
 * token balances from a multichain portfolio query priced in the currently selected currency.
 * Construction picks default tokens and then starts the portfolio load on the IO dispatcher, whose
 * results merge into both token lists and the selected tokens. The amount, token, pivot and
 * slippage handlers update state and then call scheduleQuote, which cancels any pending quote,
 * waits briefly and hands the aggregator's answer to applyQuote for formatting. Amounts move
 * between decimal numbers and integer base units through toWei and fromWei, using each token's
 * decimals.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import java.math.BigDecimal
import java.math.BigInteger
import java.text.DecimalFormatSymbols
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.core.CurrencyPreferences
import org.callavia.phoneos.wallet.MultichainQueryService
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.SwapAggregatorService
import org.callavia.phoneos.wallet.WalletManager

/** 钱包内 Swap ViewModel：拉取全链余额 -> 计价 -> 经 SwapAggregatorService 报价与兑换 */
class SwapViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val aggregator: SwapAggregatorService,
    private val walletManager: WalletManager,
    private val multichainQuery: MultichainQueryService,
    private val priceApi: PriceApiService
) : ViewModel() {

    /**
     * Both lists start as separate fresh copies of the default list, so balance merges can replace
     * them independently.
     */
    private val _ui = MutableStateFlow(SwapUiState(
        fromTokenList = defaultTokenList(),
        toTokenList = defaultTokenList()
    ))
    val uiState: StateFlow<SwapUiState> = _ui.asStateFlow()

    /**
     * Holds the pending debounced quote so scheduleQuote can cancel it, which leaves only the
     * latest input to produce a quote.
     */
    private var quoteJob: Job? = null
    /**
     * Cancelled before every reload so that two overlapping portfolio loads never both write
     * balances.
     */
    @Volatile private var portfolioJob: Job? = null

    init {
        // Starts with the enter-amount prompt because the amount input is empty until the user
        // types.
        _ui.update { it.copy(errorMessage = appContext.getString(R.string.swap_enter_amount)) }
        val list = defaultTokenList()
        _ui.update {
            it.copy(
                fromToken = list.firstOrNull { t -> t.symbol == "PROBE" },
                toToken = list.firstOrNull { t -> t.symbol == "USDT" }
            )
        }
        // Runs after the default tokens are chosen, so the balance fields show their "--"
        // placeholder until real balances arrive.
        refreshBalanceDisplay()
        loadPortfolio()
    }

    // ===== 真实余额拉取 =====

    fun loadPortfolio() {
        val addr = walletManager.getWalletAddress()
        // Without a wallet address nothing is fetched, and the lists keep their "--" placeholders.
        if (addr.isNullOrEmpty()) return
        // The currency is read once, before launching, so a change made during the load takes
        // effect only on the next call.
        val currency = CurrencyPreferences.current()

        portfolioJob?.cancel()
        portfolioJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val evmChains = ChainConfig.ALL_CHAINS
                    .filter { c -> c.isEvm }
                    .map { c ->
                        MultichainQueryService.EvmChain(
                            chainId = c.chainId,
                            name = c.name,
                            rpcUrls = c.rpcUrls,
                            nativeSymbol = c.nativeCurrency.symbol
                        )
                    }

                // Maps chainId to a map of contract address to (symbol, decimals), covering only
                // non-native tokens; native balances come through nativeSymbol on each EvmChain.
                val evmErc20Tokens: Map<Long, Map<String, Pair<String, Int>>> =
                    ChainConfig.ALL_CHAINS.filter { it.isEvm }.associate { chain ->
                        chain.chainId to chain.tokens.filter { t -> !t.isNative }
                            .associate { t -> t.address to (t.symbol to t.decimals) }
                    }

                val tron: Map<String, Pair<String, Int>> = ChainConfig.TRON.tokens
                    .filter { t -> !t.isNative }
                    .associate { t -> t.address to (t.symbol to t.decimals) }

                val snapshot = multichainQuery.getPortfolio(
                    evmChains = evmChains,
                    trc20Tokens = tron,
                    evmErc20Tokens = evmErc20Tokens
                )

                // 收集 symbol -> totalAmount
                val bySymbol = collectBalancesBySymbol(snapshot)
                // With no positive balance anywhere, prices are not fetched and the lists stay at
                // their defaults.
                if (bySymbol.isEmpty()) return@launch

                // 一次批量拉取价格
                val symbols = bySymbol.keys
                // A single batch request covers every held symbol; a symbol missing from the
                // result is priced at zero below.
                val priceMap = priceApi.fetchPrices(symbols, currency)

                // 用真实余额 + 真实单价合并进 UI 的 tokenList
                val combined: Map<String, Pair<Double, Double>> = bySymbol.mapValues { (sym, amount) ->
                    val price = priceMap.valueOf(sym) ?: BigDecimal.ZERO
                    // For example, 15 USDT at 1.0 becomes the pair (15.0, 1.0), which
                    // mergeRealBalance later splits into amount and unit price.
                    amount.toDouble() to price.toDouble()
                }
                // Runs on the IO dispatcher; MutableStateFlow.update retries atomically, so
                // concurrent UI edits are not lost.
                applyRealBalances(combined)
            } catch (_: Exception) {
                // 拉取失败保留默认列表，UI 不阻塞
            }
        }
    }

    /** 把多链 portfolio snapshot 折叠成 symbol -> totalAmount（原生 + 代币累加） */
    private fun collectBalancesBySymbol(snap: MultichainQueryService.PortfolioSnapshot): Map<String, Double> {
        // Keeps symbols in first-seen order and sums amounts across chains by symbol alone.
        val out = LinkedHashMap<String, Double>()
        fun add(sym: String, amt: BigDecimal) {
            // Zero balances are skipped, so a symbol held nowhere stays absent and later shows
            // "--" instead of 0.
            if (amt > BigDecimal.ZERO) {
                // Upper-casing merges spellings across chains, for example 10 "usdt" on one EVM
                // chain plus 5 "USDT" on Tron gives USDT = 15.0.
                val key = sym.uppercase()
                out[key] = (out[key] ?: 0.0) + amt.toDouble()
            }
        }
        // EVM
        snap.evmBalances.forEach { ev ->
            if (!ev.failed) {
                // A chain whose query failed contributes neither its native nor its token
                // balances.
                add(ev.nativeSymbol, ev.nativeAmount)
                ev.tokenBalances.forEach { tb -> add(tb.symbol, tb.amount) }
            }
        }
        // Tron
        snap.tronBalance?.let { tr ->
            add("TRX", tr.trxAmount)
            // The Tron entry is added whenever it is present; no failure flag is checked here.
            tr.trc20Balances.forEach { tb -> add(tb.symbol, tb.amount) }
        }
        // BTC
        snap.bitcoinBalance?.let { btc -> add("BTC", btc.btcAmount) }
        // Solana
        snap.solanaBalance?.let { sol ->
            if (!sol.failed) add("SOL", sol.solAmount)
            // The failure flag only suppresses SOL itself; SPL token balances are still added.
            sol.splTokens.forEach { tb -> add(tb.symbol, tb.amount) }
        }
        return out
    }

    /** 把真实余额与单价合并进单个 token；无数据时清零 */
    private fun mergeRealBalance(real: Map<String, Pair<Double, Double>>, t: SwapTokenView): SwapTokenView {
        // Matching is by symbol only, so a USDT entry on any chain receives the USDT total summed
        // across all chains.
        val key = t.symbol.uppercase()
        // Tokens with no positive balance are reset to zero base units, "--" and no price,
        // overwriting any earlier values.
        val info = real[key] ?: return t.copy(
            balanceWei = BigInteger.ZERO,
            balanceDisplay = "--",
            fiatPerUnitUsd = 0.0
        )
        val (amount, priceUsd) = info
        // Formats with grouping and four decimals in the default locale, for example 1234.56789
        // becomes "1,234.5679" in an English locale.
        val display = if (amount > 0) String.format("%,.4f", amount) else "0.0000"
        // Scaled the same way as toWei: the double's decimal value is multiplied by 10^decimals,
        // then truncated.
        val wei = BigDecimal.valueOf(amount).multiply(BigDecimal.TEN.pow(t.decimals)).toBigInteger()
        // Example: 15.0 USDT with 6 decimals stores 15000000 base units.
        return t.copy(
            balanceWei = wei,
            balanceDisplay = display,
            fiatPerUnitUsd = if (priceUsd > 0) priceUsd else 0.0
        )
    }

    /**
     * The selected tokens are looked up again by symbol and chainKey so that they carry the new
     * balances; a selection that cannot be found is kept as it was.
     */
    private fun applyRealBalances(real: Map<String, Pair<Double, Double>>) {
        _ui.update { st ->
            val newFrom = st.fromTokenList.map { mergeRealBalance(real, it) }
            val newTo = st.toTokenList.map { mergeRealBalance(real, it) }
            // 如果当前已选 token 的 symbol 在新列表里有项，同步刷新
            val currentFrom = st.fromToken?.let { cf ->
                newFrom.find { it.symbol == cf.symbol && it.chainKey == cf.chainKey } ?: cf
            }
            val currentTo = st.toToken?.let { ct ->
                newTo.find { it.symbol == ct.symbol && it.chainKey == ct.chainKey } ?: ct
            }
            st.copy(
                fromTokenList = newFrom,
                toTokenList = newTo,
                fromToken = currentFrom,
                toToken = currentTo
            )
        }
        // Must follow the update above, because it copies the refreshed selected tokens' balance
        // text into the displayed fields.
        refreshBalanceDisplay()
    }

    // ===== 表单事件 =====

    fun onFromAmountChange(s: String) {
        // Every keystroke reschedules the quote, and the 220 ms delay in scheduleQuote collapses
        // fast typing into one request.
        _ui.update { it.copy(fromAmountInput = s) }
        scheduleQuote()
    }

    fun onSelectFromToken(t: SwapTokenView) {
        _ui.update { it.copy(fromToken = t) }
        // The balance text is refreshed before quoting so the new token's balance shows at once.
        refreshBalanceDisplay()
        scheduleQuote()
    }

    fun onSelectToToken(t: SwapTokenView) {
        _ui.update { it.copy(toToken = t) }
        refreshBalanceDisplay()
        scheduleQuote()
    }

    fun onPivotSwap() {
        _ui.update {
            val newFrom = it.toToken
            val newTo = it.fromToken
            // The received-amount text becomes the new input, then scheduleQuote re-parses it; the
            // text is formatted in the device's locale, so its grouping and decimal marks are undone.
            val marks = DecimalFormatSymbols.getInstance()
            // For example, "1,234.5678" in an English locale becomes "1234.5678"; an empty
            // received amount gives an empty input, which scheduleQuote treats as no amount.
            val newFromAmt = it.toAmountDisplay.replace(marks.groupingSeparator.toString(), "").replace(marks.decimalSeparator, '.')
            it.copy(
                fromToken = newFrom,
                toToken = newTo,
                fromAmountInput = newFromAmt,
                toAmountDisplay = ""
            )
        }
        refreshBalanceDisplay()
        scheduleQuote()
    }

    fun onSlippageChange(pct: Double) {
        _ui.update { it.copy(slippagePct = pct) }
        scheduleQuote()
    }

    fun onShowAllRoutes() {
        // Only shows a toast; the state holds the single best route and nothing else.
        _ui.update { it.copy(toastMessage = appContext.getString(R.string.swap_routes_only_best)) }
    }

    fun onConfirmSwap() {
        val s = _ui.value
        val from = s.fromToken ?: return
        val to = s.toToken ?: return
        val amount = s.fromAmountInput.toDoubleOrNull() ?: return
        if (amount <= 0) return
        // Setting isSwapping and clearing the error before the call lets the UI show progress
        // while the swap is pending.
        _ui.update { it.copy(isSwapping = true, errorMessage = null) }
        viewModelScope.launch {
            // Uses the slippage from the snapshot taken at tap time, not any value changed while
            // the swap runs.
            val r = aggregator.executeSwap(
                fromChain = from.chainKey,
                fromToken = from.tokenAddress,
                toChain = to.chainKey,
                toToken = to.tokenAddress,
                amountInWei = toWei(amount, from.decimals),
                slippagePct = s.slippagePct
            )
            // Success shows at most the first 10 characters of the transaction hash; failure shows
            // the service's error text or the generic retry message.
            _ui.update {
                it.copy(
                    isSwapping = false,
                    toastMessage = if (r.success) appContext.getString(R.string.swap_submitted, r.txHash?.take(10) ?: "")
                    else r.error ?: appContext.getString(R.string.swap_failed_retry)
                )
            }
        }
    }

    /**
     * Resets the toast message to null.
     */
    fun clearToast() { _ui.update { it.copy(toastMessage = null) } }

    // ===== 内部：报价 =====

    private fun refreshBalanceDisplay() {
        // A missing token shows an empty string, while a token without a balance shows its own
        // "--".
        _ui.update {
            it.copy(
                fromBalanceDisplay = it.fromToken?.balanceDisplay ?: "",
                toBalanceDisplay = it.toToken?.balanceDisplay ?: ""
            )
        }
    }

    private fun scheduleQuote() {
        // Cancelling first means an input that turns invalid also stops any quote still waiting in
        // its delay.
        quoteJob?.cancel()
        val s = _ui.value
        val from = s.fromToken
        val to = s.toToken
        // Unparseable text counts as 0.0, which takes the reset branch below.
        val amount = s.fromAmountInput.toDoubleOrNull() ?: 0.0
        if (from == null || to == null || amount <= 0) {
            _ui.update {
                it.copy(
                    toAmountDisplay = "",
                    fromFiatDisplay = "",
                    rateDisplay = "",
                    alternativeRouteCount = 0,
                    routeView = null,
                    serviceFeeDisplay = "—",
                    gasDisplay = "—",
                    canSwap = false,
                    errorMessage = appContext.getString(R.string.swap_enter_amount)
                )
            }
            return
        }
        quoteJob = viewModelScope.launch {
            // Debounce: typing "1", "12", "123" less than 220 ms apart cancels the first two jobs
            // during this delay, so only "123" is quoted.
            delay(220)
            _ui.update { it.copy(isQuoting = true) }
            val q = aggregator.quote(
                fromChain = from.chainKey,
                fromToken = from.tokenAddress,
                toChain = to.chainKey,
                toToken = to.tokenAddress,
                amountInWei = toWei(amount, from.decimals),
                slippagePct = s.slippagePct
            )
            // Passes the amount parsed at scheduling time, while applyQuote reads the currently
            // selected tokens from state.
            applyQuote(amount, q)
        }
    }

    private fun applyQuote(amountIn: Double, q: SwapAggregatorService.AggregatorQuote?) {
        // A null quote means no route was found, so the result fields are cleared and swapping is
        // disabled.
        if (q == null) {
            _ui.update {
                it.copy(
                    isQuoting = false,
                    canSwap = false,
                    toAmountDisplay = "",
                    rateDisplay = "",
                    alternativeRouteCount = 0,
                    routeView = null,
                    serviceFeeDisplay = "—",
                    gasDisplay = "—",
                    errorMessage = appContext.getString(R.string.swap_no_route)
                )
            }
            return
        }
        val s = _ui.value
        val from = s.fromToken!!
        val to = s.toToken!!
        // For example, 2500000 base units with 6 decimals gives 2.5.
        val outAmount = fromWei(q.amountOutWei, to.decimals)
        val outDisplay = String.format("%,.4f", outAmount)
        // With 1.0 in and 2.5 out the rate text reads "1 <from> = 2.5000 <to>".
        val rate = if (amountIn > 0) outAmount / amountIn else 0.0
        val rateText = String.format("1 %s = %.4f %s", from.symbol, rate, to.symbol)
        val hasFromPrice = from.fiatPerUnitUsd > 0
        val fiatIn = amountIn * from.fiatPerUnitUsd
        val fiatInText = if (hasFromPrice) "≈ $" + String.format("%.2f", fiatIn) else "--"
        // The fee is the fiat input scaled by basis points: 30 bps on a $100 input gives 0.003 ×
        // 100 = $0.30, shown as "$0.30 · 0.30%", or just "0.30%" when the input token has no
        // price.
        val feeUsd = q.feeBps / 10_000.0 * fiatIn
        val feeText = if (hasFromPrice) {
            String.format("$%.2f · %.2f%%", feeUsd, q.feeBps / 100.0)
        } else {
            String.format("%.2f%%", q.feeBps / 100.0)
        }
        val gasUsd = q.estGasUsd
        // One hop per protocol tag in quote order; only the tag matching the given name, ignoring
        // case, is marked primary.
        val hops = q.routeProtocols.map { tag ->
            RouteHop(
                tag = tag,
                isPrimary = tag.equals("ProSwap", true)
            )
        }
        val badge = appContext.getString(R.string.swap_route_aggregated, hops.size)
        val route = SwapRouteView(
            hops = hops,
            aggregationBadge = badge,
            expectedReceive = outDisplay,
            isBest = true
        )
        // The route count adds one for the best route itself, so 2 alternatives shows 3, and the
        // count never drops below 1.
        _ui.update {
            it.copy(
                isQuoting = false,
                canSwap = true,
                errorMessage = null,
                toAmountDisplay = outDisplay,
                fromFiatDisplay = fiatInText,
                rateDisplay = rateText,
                alternativeRouteCount = (q.alternativeRouteCount + 1).coerceAtLeast(1),
                routeView = route,
                serviceFeeDisplay = feeText,
                gasDisplay = String.format("$%.3f · %s", gasUsd, prettyChain(q.gasChain)),
                etaSeconds = q.etaSeconds
            )
        }
    }

    /**
     * BigDecimal.valueOf takes the double's shortest decimal form, so 0.1 is exactly 0.1, and
     * toBigInteger truncates toward zero. For example, 1.5 with 6 decimals gives 1500000.
     */
    private fun toWei(amount: Double, decimals: Int): BigInteger =
        BigDecimal.valueOf(amount).multiply(BigDecimal.TEN.pow(decimals)).toBigInteger()

    /**
     * Zero returns early; otherwise the quotient keeps 20 significant digits rounded half-up, for
     * example 1234567 with 6 decimals gives 1.234567.
     */
    private fun fromWei(wei: BigInteger, decimals: Int): Double {
        if (wei == BigInteger.ZERO) return 0.0
        val divisor = BigDecimal.TEN.pow(decimals)
        return BigDecimal(wei).divide(divisor, java.math.MathContext(20, java.math.RoundingMode.HALF_UP)).toDouble()
    }

    /**
     * Known chain keys map to display names ignoring case; any other key is shown with its first
     * letter upper-cased, for example "fantom" becomes "Fantom".
     */
    private fun prettyChain(k: String): String = when (k.lowercase()) {
        "eth", "ethereum" -> "Ethereum"
        "bsc", "bnb"      -> "BNB Chain"
        "polygon", "matic"-> "Polygon"
        "arb", "arbitrum" -> "Arbitrum"
        "op", "optimism"  -> "Optimism"
        "base"            -> "Base"
        "avax", "avalanche" -> "Avalanche"
        "probe", "callavia" -> "CallaVia"
        else -> k.replaceFirstChar { c -> c.uppercase() }
    }

    /**
     * Builds a new list on every call; each entry starts with zero base units, "--" and no price
     * until real balances are merged, and its decimals drive toWei and fromWei.
     */
    private fun defaultTokenList(): List<SwapTokenView> = listOf(
        SwapTokenView("PROBE", "probe", "CallaVia", "0x0000000000000000000000000000000000000000", 18, BigInteger.ZERO, "--", 0.0),
        SwapTokenView("USDT", "eth", "Ethereum", "0xdAC17F958D2ee523a2206206994597C13D831ec7", 6, BigInteger.ZERO, "--", 0.0),
        SwapTokenView("USDC", "eth", "Ethereum", "0xa0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", 6, BigInteger.ZERO, "--", 0.0),
        SwapTokenView("ETH",  "eth", "Ethereum", "0xeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", 18, BigInteger.ZERO, "--", 0.0),
        SwapTokenView("BNB",  "bsc", "BNB Chain", "0xeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", 18, BigInteger.ZERO, "--", 0.0),
        SwapTokenView("MATIC","polygon","Polygon","0xeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", 18, BigInteger.ZERO, "--", 0.0),
        SwapTokenView("ARB",  "arbitrum","Arbitrum","0x912CE59144191C1204E64559FE8253a0e49E6548", 18, BigInteger.ZERO, "--", 0.0),
        SwapTokenView("OP",   "optimism","Optimism","0x4200000000000000000000000000000000000042", 18, BigInteger.ZERO, "--", 0.0)
    )
}
