/*
 * Builds and holds the detail-screen state for one asset symbol. load() starts a coroutine that
 * reads the wallet's portfolio snapshot on the IO dispatcher and turns the matching EVM, Tron,
 * Bitcoin and Solana balances into per-chain rows. It then asks the DApp backend for the name, 24h
 * change, sparkline and activity, and uses local strings when that call fails. Everything is
 * merged into one immutable AssetDetailUiState published through a StateFlow. A new load cancels
 * the previous job, and the private helpers turn doubles and timestamps into display labels.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.callavia.phoneos.R
import org.callavia.phoneos.dapp.DAppApi
import org.callavia.phoneos.dapp.TokenChainDto
import org.callavia.phoneos.ui.screen.ActivityType
import org.callavia.phoneos.wallet.data.WalletRepository

class AssetDetailViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: DAppApi,
    private val walletRepository: WalletRepository,
    private val multichainQuery: MultichainQueryService,
    private val walletViewContext: WalletViewContext,
    private val walletManager: WalletManager,
    private val portfolioCache: WalletPortfolioCache,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through uiState, and every change goes
     * through update with copy.
     */
    private val _uiState = MutableStateFlow(AssetDetailUiState())
    val uiState: StateFlow<AssetDetailUiState> = _uiState.asStateFlow()

    /**
     * viewIndex 跟随全局 [WalletViewContext]。
     *  - IDENTITY: active identity index
     *  - IMPORTED: importedIndex
     */
    private fun viewIndex(): Int? {
        // The mode is read each time this is called, so a load uses whichever identity or imported
        // wallet is current when fetchChainBalances runs.
        return when (walletViewContext.mode.value) {
            EcoViewMode.IDENTITY -> walletManager.getActiveAccountIndex()
            EcoViewMode.IMPORTED -> walletViewContext.importedIndex.value
        }
    }

    /**
     * Keeps the numeric balance unformatted so the total and the per-chain percentages are
     * computed from doubles before anything becomes a string.
     */
    private data class ChainBalanceRaw(
        val chainSlug: String,
        val chainName: String,
        val symbol: String,
        val color: Color,
        val rawBalance: Double,
    )

    /**
     * Remembers the last requested symbol so that repeat calls for the same asset can be ignored.
     */
    private var lastSymbol: String? = null
    private var loadJob: Job? = null

    fun load(symbol: String) {
        // Both checks must match, so a repeat call for the same symbol returns early, even while
        // that load is still running.
        if (lastSymbol == symbol && _uiState.value.symbol == symbol) return
        lastSymbol = symbol

        // The symbol and loading flag are published at once, before any data arrives, so the
        // screen can show the new asset in a loading state.
        _uiState.update { it.copy(symbol = symbol, loading = true) }
        // Cancelling the previous job keeps a slower, older load from overwriting the state for a
        // newer symbol.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // 1. 在 IO 线程拉取各链真实余额
            val rawBalances = withContext(Dispatchers.IO) {
                fetchChainBalances(symbol)
            }
            // The total includes the zero-balance CallaVia placeholder, so an asset with no
            // holdings totals 0.0.
            val totalRaw = rawBalances.sumOf { it.rawBalance }

            // 2. 若 backend 可用，拉详细信息（name/24h 涨跌/7 日走势/活动），失败时使用本地回退值
            val response = runCatching { api.getTokenDetail(symbol) }.getOrNull()
            // runCatching also catches a CancellationException from getTokenDetail and returns
            // null, so this check is what stops a cancelled job before it writes the state.
            ensureActive()

            // usdValue is always set to an empty string here. Activity ids combine the symbol with
            // the list index, e.g. "ETH-0", "ETH-1".
            _uiState.update {
                it.copy(
                    name = response?.name?.takeIf { n -> n.isNotBlank() } ?: humanNameOf(symbol),
                    displayBalance = formatBalance(totalRaw),
                    usdValue = "",
                    change24hLabel = response?.change24h ?: appContext.getString(R.string.asset_change_waiting_oracle),
                    changePositive = response?.changePositive ?: true,
                    sparkline7d = response?.sparkline7d ?: emptyList(),
                    chains = rawBalances.map { raw -> raw.toUiBreakdown(totalRaw) },
                    activity = response?.activity?.mapIndexed { idx, dto ->
                        TokenActivity(
                            id = "$symbol-$idx",
                            type = activityTypeOf(dto.type),
                            title = dto.type,
                            counterparty = dto.counterparty,
                            chainSlug = dto.chain,
                            chainSymbol = chainShort(dto.chain),
                            whenLabel = formatTime(dto.timestamp),
                            amountLabel = dto.amount,
                            positive = dto.positive,
                        )
                    } ?: emptyList(),
                    loading = false,
                )
            }
        }
    }

    /**
     * Only changes the UI state; no data is reloaded for the new window.
     */
    fun setTimeWindow(w: String) {
        _uiState.update { it.copy(timeWindow = w) }
    }

    fun toggleBookmark() {
        _uiState.update { it.copy(bookmarked = !it.bookmarked) }
    }

    /**
     * The share is truncated, not rounded, to one decimal: a balance of 1.0 out of 3.0 gives
     * 33.333…, then 333 after ×10 and toInt, so the result is 33.3. A zero total gives 0.0, not a
     * division by zero.
     */
    private fun ChainBalanceRaw.toUiBreakdown(total: Double): ChainBreakdown {
        val pct = if (total > 0.0) (rawBalance / total * 100.0) else 0.0
        return ChainBreakdown(
            chainSlug = chainSlug,
            chainLabel = chainName,
            nativeSymbol = symbol,
            amount = formatBalance(rawBalance),
            pct = (pct * 10).toInt() / 10.0, // 1 位小数
            color = color,
        )
    }

    /**
     * 列出资产在各链上的实际余额。源数据走 WalletPortfolioCache.rawSnapshot，
     * viewIndex 为空、拉取失败或快照为空时返回空列表。
     *
     * EVM 链上非原生币且余额为 0 的条目不展示；若最终没有任何条目，返回一条 CallaVia 0 余额占位。
     */
    private suspend fun fetchChainBalances(symbol: String): List<ChainBalanceRaw> {
        val idx = viewIndex() ?: return emptyList()
        // Any exception from the cache is swallowed here and ends in the same empty list as a
        // missing snapshot.
        val snapshot = runCatching {
            portfolioCache.rawSnapshot(idx)
        }.getOrNull() ?: return emptyList()
        // Tron, Bitcoin and Solana compare against this with ==, so a lowercase request such as
        // "btc" still matches.
        val symUpper = symbol.uppercase()

        // chainId → (chainSlug, chainShortLabel, color)
        val chainCatalog = mapOf(
            142857L to Triple("probe",     "PR", Color(0xFFF69155)),
            8004L   to Triple("probe",     "PR", Color(0xFFF69155)),
            1L      to Triple("eth",       "ET", Color(0xFF627EEA)),
            56L     to Triple("bsc",       "BS", Color(0xFFF0B90B)),
            137L    to Triple("polygon",   "MA", Color(0xFF8247E5)),
            42161L  to Triple("arbitrum",  "AR", Color(0xFF28A0F0)),
            10L     to Triple("optimism",  "OP", Color(0xFFFF0420)),
            8453L   to Triple("base",      "BA", Color(0xFF0052FF)),
            43114L  to Triple("avalanche", "AV", Color(0xFFE84142)),
        )

        // Rows are appended in the order EVM, Tron, Bitcoin, Solana, and the chain breakdown is
        // shown in that order.
        val rawList = mutableListOf<ChainBalanceRaw>()

        // EVM
        for (evm in snapshot.evmBalances) {
            // Chains missing from the catalog are skipped. Two chain ids map to "probe", so the
            // result can hold two rows with the same slug.
            val meta = chainCatalog[evm.chainId] ?: continue
            val nativeMatch = evm.nativeSymbol.equals(symUpper, ignoreCase = true)
            // For a native match the native amount is used even when it is zero, so the native
            // coin keeps a row on every catalogued chain.
            val amount = if (nativeMatch) evm.nativeAmount.toDouble()
                         else evm.tokenBalances.firstOrNull { it.symbol.equals(symUpper, ignoreCase = true) }
                                ?.amount?.toDouble() ?: 0.0
            if (amount == 0.0 && !nativeMatch) continue
            // The display name comes from the snapshot, while the slug, short label and color come
            // from the catalog.
            rawList += ChainBalanceRaw(meta.first, evm.chainName, meta.second, meta.third, amount)
        }

        // Tron
        snapshot.tronBalance?.let { tron ->
            if (symUpper == "TRX") {
                rawList += ChainBalanceRaw("tron", "Tron", "TR", Color(0xFFED1B25), tron.trxAmount.toDouble())
            }
            // Matches any TRC-20 token whose symbol equals the requested one, not only USDT.
            val usdt = tron.trc20Balances.firstOrNull { it.symbol.equals(symUpper, ignoreCase = true) }
            if (usdt != null) {
                rawList += ChainBalanceRaw("tron", "Tron", "TR", Color(0xFFED1B25), usdt.amount.toDouble())
            }
        }

        // Bitcoin
        snapshot.bitcoinBalance?.let { btc ->
            if (symUpper == "BTC") {
                rawList += ChainBalanceRaw("btc", "Bitcoin", "BT", Color(0xFFF7931A), btc.btcAmount.toDouble())
            }
        }

        // Solana
        snapshot.solanaBalance?.let { sol ->
            if (symUpper == "SOL") {
                rawList += ChainBalanceRaw("solana", "Solana", "SO", Color(0xFF14F195), sol.solAmount.toDouble())
            }
        }

        // The result is never empty once a snapshot loads. With no matches, it holds a single
        // CallaVia row with a 0.0 balance.
        return rawList.ifEmpty {
            listOf(ChainBalanceRaw("probe", "CallaVia", "PR", Color(0xFFF69155), 0.0))
        }
    }

    private fun TokenChainDto.toBreakdown(): ChainBreakdown = ChainBreakdown(
        chainSlug = chain,
        chainLabel = name,
        nativeSymbol = chainShort(chain),
        amount = balance,
        pct = pct,
        color = colorHex?.let { parseHex(it) } ?: Color(0xFF8247E5),
    )

    /**
     * Matching ignores case for the English words. Any unrecognised type becomes CONTRACT, and the
     * raw type string is still used as the title.
     */
    private fun activityTypeOf(s: String): ActivityType = when (s.lowercase()) {
        "send", "发送" -> ActivityType.SEND
        "receive", "收到" -> ActivityType.RECEIVE
        "swap", "兑换" -> ActivityType.SWAP
        "bridge", "跨链" -> ActivityType.BRIDGE
        else -> ActivityType.CONTRACT
    }

    /**
     * Unknown slugs fall back to their first two letters in upper case, e.g. "solana" gives "SO".
     */
    private fun chainShort(slug: String): String = when (slug.lowercase()) {
        "probe" -> "PR"; "eth", "ethereum" -> "ET"; "polygon", "matic" -> "MA"
        "arbitrum" -> "AR"; "optimism" -> "OP"; "base" -> "BA"
        "bsc" -> "BS"; "tron" -> "TR"
        else -> slug.take(2).uppercase()
    }

    private fun parseHex(hex: String): Color {
        val n = hex.removePrefix("#").toLongOrNull(16) ?: return Color(0xFFF69155)
        val r = ((n shr 16) and 0xFF).toInt()
        val g = ((n shr 8) and 0xFF).toInt()
        val b = (n and 0xFF).toInt()
        return Color(r / 255f, g / 255f, b / 255f)
    }

    private fun formatBalance(value: Double): String {
        // 非零且小于 0.0001 的余额用 8 位小数显示，避免被显示成 0.0000
        return when {
            // Negative values also take this branch. For example, 0.00005 gives "0.00005000", 0.5
            // gives "0.5000" and 1234.5 gives "1,234.50". The format uses the default locale, so
            // separators can differ by device.
            value < 0.0001 && value != 0.0 -> java.lang.String.format("%.8f", value)
            value < 1 -> java.lang.String.format("%.4f", value)
            else -> java.lang.String.format("%,.2f", value)
        }
    }

    /**
     * Both "PR" and "PROBE" give "Probe". Any other unknown symbol comes back upper-cased, e.g.
     * "sol" gives "SOL".
     */
    private fun humanNameOf(symbol: String): String = when (symbol.uppercase()) {
        "PR" -> "Probe"; "PROBE" -> "Probe"
        "ETH" -> appContext.getString(R.string.asset_coin_eth)
        "USDT" -> appContext.getString(R.string.asset_coin_usdt)
        "USDC" -> "USD Coin"
        "BTC" -> appContext.getString(R.string.asset_coin_btc)
        else -> symbol.uppercase()
    }

    private fun formatTime(ts: Long): String {
        val now = System.currentTimeMillis()
        // A timestamp in the future gives a negative diff and so shows as "just now".
        val diff = now - ts
        return when {
            diff < 60_000L -> appContext.getString(R.string.asset_time_just_now)
            // Minutes use integer division: a diff of 150,000 ms shows as 2 minutes.
            diff < 3_600_000L -> appContext.getString(R.string.asset_time_minutes_ago_fmt, (diff / 60_000L).toInt())
            // "Today" and "yesterday" are measured by elapsed time, not by calendar day. An event
            // 23 hours ago gets the today prefix even if it happened on the previous date.
            diff < 86_400_000L -> appContext.getString(R.string.asset_time_today_prefix) + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
            diff < 172_800_000L -> appContext.getString(R.string.asset_time_yesterday_prefix) + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
            else -> SimpleDateFormat(appContext.getString(R.string.asset_date_pattern_long), Locale.getDefault()).format(Date(ts))
        }
    }

}
