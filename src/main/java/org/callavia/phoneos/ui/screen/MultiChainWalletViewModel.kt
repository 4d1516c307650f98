/*
 * Holds the wallet home screen's whole state in one StateFlow and keeps it current for whichever
 * account the view shows. Changes to the view mode or imported index flow through
 * ModeSelectionLambda into ReloadCollector. reloadForView rebuilds the screen in stages: first the
 * address and loading flags, then receive and legacy addresses, then chain balances from a forced
 * cache snapshot read off the main thread, then the priced portfolio, and finally the legacy
 * balances. Every send goes through send(), which blocks overlapping sends, runs the transfer on
 * the IO dispatcher, then invalidates the portfolio cache and reloads. Creating, importing and
 * sweeping also invalidate the cache before the view refreshes.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.math.BigDecimal
import java.math.RoundingMode
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.callavia.phoneos.R
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.core.CurrencyPreferences
import org.callavia.phoneos.wallet.BitcoinTransactionSigner
import org.callavia.phoneos.wallet.EcoViewMode
import org.callavia.phoneos.wallet.MultichainQueryService
import org.callavia.phoneos.wallet.PortfolioMath
import org.callavia.phoneos.wallet.PortfolioSnapshot
import org.callavia.phoneos.wallet.PortfolioToken
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.SolanaTransactionSigner
import org.callavia.phoneos.wallet.TransactionSigner
import org.callavia.phoneos.wallet.TronTransactionSigner
import org.callavia.phoneos.wallet.WalletCreationResult
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.WalletPortfolioCache
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.callavia.phoneos.wallet.WalletSweepService
import org.callavia.phoneos.wallet.WalletViewContext
import org.callavia.phoneos.wallet.nft.NftRepository
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry

/**
 * Multi-chain wallet home: the address of the viewed account, its per-chain balances, the
 * portfolio total in the display currency, legacy balances to sweep, and the send actions of
 * every chain family.
 */
@HiltViewModel
class MultiChainWalletViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    val walletManager: WalletManager,
    private val multichainQuery: MultichainQueryService,
    val baseHttpClient: OkHttpClient,
    private val tronSigner: TronTransactionSigner,
    private val priceApi: PriceApiService,
    val sweepService: WalletSweepService,
    private val bitcoinSigner: BitcoinTransactionSigner,
    private val standardizationManager: WalletStandardizationManager,
    private val portfolioCache: WalletPortfolioCache,
    private val solanaSigner: SolanaTransactionSigner,
    private val tokenRegistry: TokenRegistry,
    private val walletViewContext: WalletViewContext,
    private val nftRepository: NftRepository,
) : ViewModel() {

    /**
     * Only update { copy(...) } writes this state, so concurrent stages of a reload each change
     * just their own fields.
     */
    private val _uiState = MutableStateFlow(MultiChainWalletUiState())
    val uiState: StateFlow<MultiChainWalletUiState> = _uiState.asStateFlow()

    /**
     * Two independent coroutines in viewModelScope, cancelled together when the ViewModel is
     * cleared.
     */
    init {
        viewModelScope.launch {
            // combine emits only after every source has emitted once. flowOf emits a single
            // address read at construction and then completes, so later emissions come from mode
            // or index changes paired with that same address. A null imported index becomes -1 so
            // the lambda gets a plain Int.
            combine(
                walletViewContext.mode,
                walletViewContext.importedIndex.map { it ?: -1 },
                flowOf(walletManager.getWalletAddress(walletManager.getActiveAccountIndex()).orEmpty()),
            ) { mode, index, address -> ModeSelectionLambda()(mode, index, address) }
                .collect(ReloadCollector(this@MultiChainWalletViewModel))
        }
        // The list of supported currencies is fetched once for the ViewModel's lifetime.
        viewModelScope.launch {
            val codes = priceApi.fetchCurrencies()
            _uiState.update { it.copy(supportedCurrencies = codes) }
        }
    }

    /** Stores [code] as the display currency, then reloads the prices and the total in it. */
    fun selectCurrency(code: String) {
        // Written before the reload because reloadForView and loadPortfolio both read
        // CurrencyPreferences.current().
        CurrencyPreferences.set(appContext, code)
        viewModelScope.launch { reloadForView() }
    }

    /** The account index the current view shows, or null in the imported view with none picked. */
    internal fun viewIndex(): Int? = when (walletViewContext.mode.value) {
        // The identity view always follows whichever account is currently active.
        EcoViewMode.IDENTITY -> walletManager.getActiveAccountIndex()
        // Null here makes reloadForView take its empty branch.
        EcoViewMode.IMPORTED -> walletViewContext.importedIndex.value
    }

    fun setViewMode(mode: EcoViewMode) {
        // Any mode other than IDENTITY switches to the imported view.
        if (mode == EcoViewMode.IDENTITY) walletViewContext.showIdentity() else walletViewContext.showImported()
    }

    /** Reloads address, receive addresses, balances, portfolio and legacy balances of the viewed account. */
    suspend fun reloadForView() {
        // Mode and index are read once, so one reload works on a single consistent view even if
        // the user switches mid-way.
        val mode = walletViewContext.mode.value
        val idx = viewIndex()
        val address = idx?.let { walletManager.getWalletAddress(it) }
        // This first update shows the address and a spinner before any network work.
        // isLoadingPortfolio is true only when there is an address to load.
        _uiState.update {
            it.copy(
                hasWallet = walletManager.hasWallet(),
                address = address.orEmpty(),
                ecoMode = mode,
                ecoEmptyImported = mode == EcoViewMode.IMPORTED && address == null,
                currency = CurrencyPreferences.current(),
                isLoadingPortfolio = address != null,
            )
        }
        // Nothing to show: balances are cleared and the total reads "--". isLoadingPortfolio is
        // already false, because address is null.
        if (idx == null || address == null) {
            _uiState.update { it.copy(chainBalances = emptyMap(), totalPortfolioDisplay = "--", portfolio = null) }
            return
        }
        // Insertion order is kept: EVM chains in ALL_CHAINS order, then Tron, Bitcoin and Solana.
        // Every EVM chain shares the one account address.
        val receive = LinkedHashMap<String, String>()
        ChainConfig.ALL_CHAINS.filter { it.isEvm }.forEach { receive[it.key] = address }
        // Each derivation is wrapped in runCatching, so a failure leaves that chain out instead of
        // aborting the reload.
        runCatching { tronSigner.getTronAddressStandard(idx) }.getOrNull()?.let { receive[ChainConfig.TRON.key] = it }
        runCatching { bitcoinSigner.getBitcoinAddressStandard(idx) }.getOrNull()?.let { receive[ChainConfig.BITCOIN.key] = it }
        runCatching { walletManager.getStandardSolanaAddress(idx) }.getOrNull()?.let { receive[ChainConfig.SOLANA.key] = it }
        // Legacy addresses come from the non-Standard Tron and Bitcoin derivations. Solana has no
        // legacy entry.
        val legacy = LinkedHashMap<String, String>()
        runCatching { tronSigner.getTronAddress(idx) }.getOrNull()?.let { legacy[ChainConfig.TRON.key] = it }
        runCatching { bitcoinSigner.getBitcoinAddress(idx) }.getOrNull()?.let { legacy[ChainConfig.BITCOIN.key] = it }
        _uiState.update { it.copy(receiveAddresses = receive, legacyReceiveAddresses = legacy) }

        // The chain queries block on their sockets: they run off the main thread.
        val snapshot = withContext(Dispatchers.IO) { portfolioCache.rawSnapshot(idx, force = true) }
        // If the snapshot is null, the previous chainBalances stay on screen.
        // isLoadingPortfolioApi is true only while prices are loading.
        if (snapshot != null) {
            _uiState.update { it.copy(chainBalances = chainBalancesOf(snapshot), isLoadingPortfolioApi = true) }
            loadPortfolio(snapshot)
        }
        // A failed detection yields no legacy balances. This last update clears both loading flags
        // on every path that reaches it.
        val legacyBalances = runCatching { sweepService.detectLegacyBalances(idx) }.getOrDefault(emptyList())
        _uiState.update { it.copy(isLoadingPortfolio = false, isLoadingPortfolioApi = false, legacyBalances = legacyBalances) }
    }

    /**
     * Builds the map keyed by chain key, in order: EVM chains first, then Tron, Bitcoin and
     * Solana. Token lists are sorted with TokenBalanceComparator.
     */
    private fun chainBalancesOf(snapshot: MultichainQueryService.PortfolioSnapshot): Map<String, ChainBalanceItem> {
        val out = LinkedHashMap<String, ChainBalanceItem>()
        for (evm in snapshot.evmBalances) {
            // EVM results whose chainId is not in ChainConfig are skipped.
            val chain = ChainConfig.findByChainId(evm.chainId) ?: continue
            out[chain.key] = ChainBalanceItem(
                chain = chain,
                nativeBalance = evm.nativeAmount.plain(),
                nativeSymbol = evm.nativeSymbol,
                tokenBalances = evm.tokenBalances.map { it.item() }.sortedWith(TokenBalanceComparator()),
                error = evm.failReason.takeIf { evm.failed },
            )
        }
        // Tron, Bitcoin and Solana appear only when the snapshot has them. Bitcoin carries no
        // token list, and only EVM and Solana entries carry an error, set only when their failed
        // flag is true.
        snapshot.tronBalance?.let { tron ->
            out[ChainConfig.TRON.key] = ChainBalanceItem(
                ChainConfig.TRON, tron.trxAmount.plain(), ChainConfig.TRON.nativeCurrency.symbol,
                tron.trc20Balances.map { it.item() }.sortedWith(TokenBalanceComparator()),
            )
        }
        snapshot.bitcoinBalance?.let { btc ->
            out[ChainConfig.BITCOIN.key] = ChainBalanceItem(ChainConfig.BITCOIN, btc.btcAmount.plain(), ChainConfig.BITCOIN.nativeCurrency.symbol)
        }
        snapshot.solanaBalance?.let { sol ->
            out[ChainConfig.SOLANA.key] = ChainBalanceItem(
                ChainConfig.SOLANA, sol.solAmount.plain(), ChainConfig.SOLANA.nativeCurrency.symbol,
                sol.splTokens.map { it.item() }.sortedWith(TokenBalanceComparator()),
                error = sol.failReason.takeIf { sol.failed },
            )
        }
        return out
    }

    /** Prices every holding in the display currency and folds them into the portfolio total. */
    private suspend fun loadPortfolio(snapshot: MultichainQueryService.PortfolioSnapshot) {
        // Holdings may repeat a symbol across chains. Prices are requested once per distinct
        // symbol.
        val holdings = PortfolioMath.collectHoldings(snapshot)
        val currency = CurrencyPreferences.current()
        // A thrown fetch becomes an empty result in the requested currency, which the check below
        // treats as unknown.
        val prices = runCatching { priceApi.fetchPrices(holdings.map { it.symbol }.toSet(), currency) }
            .getOrElse { PriceApiService.PriceResult.empty(currency) }
        // A failed price fetch answers with no prices: the total is unknown, not zero.
        if (holdings.isNotEmpty() && prices.prices.isEmpty()) {
            _uiState.update { it.copy(portfolio = null, totalPortfolioDisplay = "--") }
            return
        }
        // Rounded half-up to cents, e.g. 12.345 becomes 12.35.
        val total = PortfolioMath.computeTotal(holdings, prices).setScale(2, RoundingMode.HALF_UP)
        // Rows are grouped case-insensitively by the uppercased symbol and their balances summed.
        // For example, USDT rows on two EVM chains and Tron give one token with chains = 3. A
        // symbol with no price shows "--" as its value. The name is the symbol itself.
        val tokens = holdings.groupBy { it.symbol.uppercase() }.map { (symbol, rows) ->
            val amount = rows.fold(BigDecimal.ZERO) { acc, h -> acc.add(h.balance) }
            val value = prices.valueOf(symbol)?.multiply(amount)?.setScale(2, RoundingMode.HALF_UP)
            PortfolioToken(
                symbol = symbol, name = symbol, chains = rows.map { it.chainKey }.distinct().size,
                totalUsd = value?.toPlainString() ?: "--", totalBalance = amount.plain(),
                change24hPct = "", isUp = true, iconKey = symbol.lowercase(),
            )
        }.sortedWith(PortfolioBalanceComparator())
        // toBigInteger drops the fraction, and "%,d" groups digits for the default locale. For
        // 1234.05, the integer part is "1,234"; the remainder 0.05 is moved two places to 5 and
        // padded to ".05". abs keeps the fraction unsigned for a negative total.
        val whole = total.toBigInteger()
        val portfolio = PortfolioSnapshot(
            totalUsd = total.toPlainString(),
            totalUsdInteger = "%,d".format(whole),
            totalUsdFraction = "." + total.remainder(BigDecimal.ONE).movePointRight(2).abs().toBigInteger().toString().padStart(2, '0'),
            todayChangeUsd = "", todayChangePct = "", isUp = true,
            chainPresence = ChainConfig.ALL_CHAINS.associate { c -> c.key to holdings.any { it.chainKey == c.key } },
            tokens = tokens,
        )
        // Display text uses the currency named by the price result, e.g. "USD 1,234.56".
        _uiState.update {
            it.copy(
                portfolio = portfolio,
                currency = prices.currency,
                totalPortfolioDisplay = "${prices.currency} ${portfolio.totalUsdInteger}${portfolio.totalUsdFraction}",
            )
        }
    }

    // ── Create, import, sweep ────────────────────────────────────────────────

    fun createWallet(onCreated: (WalletCreationResult) -> Unit) {
        // On success, onCreated runs first, then the cache is dropped and the view reloads. A
        // failure only shows a toast with the exception message.
        viewModelScope.launch {
            val result = runCatching { CreateWalletLambda(this@MultiChainWalletViewModel)() }
            result.onSuccess { onCreated(it); portfolioCache.invalidate(); reloadForView() }
                .onFailure { toast(it.message) }
        }
    }

    /** Imports a mnemonic (isMnemonic) or a private key; onResult gets the address, or null with an error shown. */
    fun importWallet(secret: String, isMnemonic: Boolean, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // A free slot: the identity account stays, and the Imported view shows the new one.
            val index = walletManager.nextAvailableIndex()
            // The secret is trimmed before either import path.
            val result = runCatching {
                if (isMnemonic) ImportMnemonicAddressLambda(this@MultiChainWalletViewModel, secret.trim(), index)()
                else ImportPrivateKeyAddressLambda(this@MultiChainWalletViewModel, secret.trim(), index)()
            }
            // onResult runs before the toast, and gets null on any failure.
            onResult(result.getOrNull())
            // On success, the new index is selected in the imported view, which changes
            // walletViewContext.importedIndex that init combines on.
            result.onSuccess { portfolioCache.invalidate(); walletViewContext.selectImported(index) }.onFailure {
                // The toast names the input kind, not the exception message.
                val error = if (isMnemonic) R.string.walletvm_err_invalid_mnemonic else R.string.walletvm_err_invalid_pk
                Toast.makeText(appContext, appContext.getString(error), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun buildSweepPlan(balance: WalletSweepService.LegacyBalance, onPlan: (WalletSweepService.SweepPlan) -> Unit) {
        viewModelScope.launch {
            // With no viewed account, error() turns into a failure toast and onPlan is not called.
            runCatching { sweepService.buildSweepPlan(balance, viewIndex() ?: error("No wallet credentials")) }
                .onSuccess(onPlan).onFailure { toast(it.message) }
        }
    }

    fun confirmSweep(plan: WalletSweepService.SweepPlan, onResult: (WalletSweepService.SweepExecResult) -> Unit) {
        viewModelScope.launch {
            // Any exception becomes an unsuccessful, unbroadcast result carrying its message. The
            // view reloads only on success.
            val result = runCatching { ConfirmSweepLambda(this@MultiChainWalletViewModel, plan)() }
                .getOrElse { WalletSweepService.SweepExecResult(success = false, broadcasted = false, message = it.message.orEmpty()) }
            onResult(result)
            if (result.success) reloadForView()
        }
    }

    // ── Sends ────────────────────────────────────────────────────────────────

    /** Native EVM send on the chain of [evmChainKey]. */
    fun sendTransaction(to: String, amount: String, evmChainKey: String, onDone: () -> Unit) = send(onDone) {
        // An unknown key throws inside send(), which turns it into a toast.
        val chain = ChainConfig.findByKey(evmChainKey) ?: error("Unknown chain $evmChainKey")
        val credentials = SendCredentialsLambda(this)() ?: error("No wallet credentials")
        // evmResult throws only on FAILED, so any other status counts as success.
        evmResult(SendTxLambda(this, chain, credentials, to, BigDecimal(amount))())
    }

    /** ERC-20 send: [amount] is scaled by [decimals] into the token's smallest unit. */
    fun sendTokenTransaction(contract: String, to: String, amount: String, decimals: Int, chainKey: String, onDone: () -> Unit) = send(onDone) {
        val chain = ChainConfig.findByKey(chainKey) ?: error("Unknown chain $chainKey")
        val credentials = SendTokenCredentialsLambda(this)() ?: error("No wallet credentials")
        // For example, "1.5" with 6 decimals becomes 1500000. Digits beyond decimals are dropped
        // by toBigInteger.
        evmResult(SendTokenTxLambda(this, chain, credentials, contract, to, BigDecimal(amount).movePointRight(decimals).toBigInteger())())
    }

    fun sendSolanaTransaction(to: String, amount: String, onDone: () -> Unit) = send(onDone) {
        // Nine decimal places, e.g. "0.25" becomes 250000000 lamports. Finer digits are dropped.
        val lamports = BigDecimal(amount).movePointRight(9).toLong()
        // A null transaction is reported as missing credentials.
        val tx = solanaSigner.buildTransferTx(to, lamports, viewIndex() ?: error("No wallet credentials")) ?: error("No wallet credentials")
        val result = solanaSigner.sendRawTransaction(tx)
        if (!result.success) error(result.message)
    }

    fun sendTronTransaction(to: String, amount: String, onDone: () -> Unit) = send(onDone) {
        // Six decimal places, e.g. "2.5" becomes 2500000 sun.
        val sun = BigDecimal(amount).movePointRight(6).toLong()
        val idx = viewIndex() ?: error("No wallet credentials")
        // standardizationManager.enabled chooses the Standard signer path. The Tron token and
        // Bitcoin sends follow the same rule.
        val result = if (standardizationManager.enabled) tronSigner.sendTrxStandard(to, sun, idx) else tronSigner.sendTrx(to, sun, idx)
        if (!result.success) error(result.message)
    }

    fun sendTronToken(contract: String, to: String, amount: String, decimals: Int, onDone: () -> Unit) = send(onDone) {
        // Same scaling as the EVM token send, into the TRC-20 token's smallest unit.
        val units = BigDecimal(amount).movePointRight(decimals).toBigInteger()
        val idx = viewIndex() ?: error("No wallet credentials")
        val result = if (standardizationManager.enabled) tronSigner.sendTrc20Standard(contract, to, units, idx)
        else tronSigner.sendTrc20(contract, to, units, idx)
        if (!result.success) error(result.message)
    }

    fun sendBitcoinTransaction(to: String, amount: String, onDone: () -> Unit) = send(onDone) {
        // Eight decimal places, e.g. "0.001" becomes 100000 sat.
        val sat = BigDecimal(amount).movePointRight(8).toLong()
        val idx = viewIndex() ?: error("No wallet credentials")
        val result = if (standardizationManager.enabled) bitcoinSigner.sendBitcoinStandard(to, sat, idx) else bitcoinSigner.sendBitcoin(to, sat, idx)
        if (!result.success) error(result.message)
    }

    /** Runs one send with isSending set; on success reloads the balances and calls onDone. */
    private fun send(onDone: () -> Unit, block: suspend () -> Unit) {
        // Checked and set on the calling thread before the launch, so a second tap while a send
        // runs returns without calling onDone.
        if (_uiState.value.isSending) return
        _uiState.update { it.copy(isSending = true) }
        viewModelScope.launch {
            // The whole block runs on the IO dispatcher. Thrown errors, including error() calls in
            // the send bodies, become the failure case.
            val result = runCatching { withContext(Dispatchers.IO) { block() } }
            // Cleared before the outcome is handled, on both success and failure.
            _uiState.update { it.copy(isSending = false) }
            result.onSuccess {
                // The cache is dropped before the reload so the new balances come from a fresh
                // query.
                portfolioCache.invalidate()
                onDone()
                reloadForView()
            }.onFailure { toast(it.message) }
        }
    }

    private fun evmResult(result: TransactionSigner.TxResult) {
        // The hash field doubles as the failure text. If it is blank, a fixed message is used
        // instead.
        if (result.status == TransactionSigner.TxStatus.FAILED) error(result.hash.ifBlank { "Transaction failed" })
    }

    private fun toast(message: String?) {
        // The tx-failed string is prefixed to every toast from this ViewModel, with ": message"
        // appended when a message exists. Create and sweep failures use it too.
        Toast.makeText(appContext, appContext.getString(R.string.walletvm_err_tx_failed) + (message?.let { ": $it" } ?: ""), Toast.LENGTH_LONG).show()
    }

    /**
     * Drops trailing zeros without exponent form, e.g. 1.500 becomes "1.5" and 1E+3 becomes
     * "1000".
     */
    private fun BigDecimal.plain(): String = stripTrailingZeros().toPlainString()

    /**
     * The symbol fills both the symbol and the name of the row.
     */
    private fun MultichainQueryService.TokenBalance.item() =
        TokenBalanceItem(symbol, symbol, amount.plain(), contractAddress, decimals)
}
