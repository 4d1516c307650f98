package org.callavia.phoneos.wallet

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry

/**
 * Wallet portfolio cache.
 *
 * One portfolio query whose result is shared by all readers. Within [TTL_MS]
 * further calls for the same account return the cached snapshot without re-querying.
 *
 * Failures are absorbed to `null` while holding the [Mutex] — readers never
 * receive a thrown failure, only the cached snapshot or `null`.
 */
@Singleton
class WalletPortfolioCache @Inject constructor(
    private val multichainQuery: MultichainQueryService,
    private val walletManager: WalletManager,
    private val tokenRegistry: TokenRegistry,
) {

    @Volatile private var cached: MultichainQueryService.PortfolioSnapshot? = null
    @Volatile private var cachedAtMs: Long = 0L
    // Bin the cache by account — switching wallets must not serve the
    // previous account's data (and must force a fresh query on next read).
    @Volatile private var cachedIndex: Int = -1
    private val mutex = Mutex()

    /** Snapshot for the currently active account. */
    suspend fun rawSnapshot(
        force: Boolean = false,
    ): MultichainQueryService.PortfolioSnapshot? =
        rawSnapshot(walletManager.getActiveAccountIndex(), force)

    suspend fun rawSnapshot(
        idx: Int,
        force: Boolean = false,
    ): MultichainQueryService.PortfolioSnapshot? {
        // The unlocked fast path lets fresh reads skip the mutex. The same check is repeated under
        // the lock, so callers that queued behind a running query reuse its result instead of
        // querying again.
        val snap = cached
        if (!force && isFresh(idx) && cached === snap) return snap
        return mutex.withLock {
            if (!force && isFresh(idx)) return@withLock cached
            // A failed query yields null and leaves the previous snapshot and timestamp untouched,
            // so the next call retries.
            runCatching { queryRaw(idx) }.getOrNull()?.also {
                cachedIndex = -1
                cached = it
                cachedAtMs = System.currentTimeMillis()
                cachedIndex = idx
            }
        }
    }

    /**
     * Example: stored at 1_000 ms, a read at 60_999 ms is fresh and one at 61_000 ms re-queries. A
     * different account index is never fresh.
     */
    private fun isFresh(currentIdx: Int): Boolean =
        cached != null && cachedIndex == currentIdx &&
            (System.currentTimeMillis() - cachedAtMs) < TTL_MS

    private suspend fun queryRaw(idx: Int): MultichainQueryService.PortfolioSnapshot {
        val evmChains = ChainConfig.ALL_CHAINS.filter { it.isEvm }.map {
            MultichainQueryService.EvmChain(it.chainId, it.name, it.rpcUrls, it.nativeCurrency.symbol)
        }
        val erc20s = ChainConfig.ALL_CHAINS.filter { it.isEvm }.associate { chain ->
            chain.chainId to tokenRegistry.tokensFor(chain.chainId)
                .filter { !it.isNative }
                .associate { it.address to (it.symbol to it.decimals) }
        }
        val tronIds = tokenRegistry.tokensFor(ChainConfig.TRON.chainId)
            .filter { !it.isNative }
            .associate { it.address to (it.symbol to it.decimals) }

        // The force flag is left at getPortfolio's default.
        return multichainQuery.getPortfolio(idx, evmChains, tronIds, evmErc20Tokens = erc20s)
    }

    /**
     * Setting the index to -1 makes isFresh false for every real account index, even before the
     * null check.
     */
    fun invalidate() {
        cached = null
        cachedAtMs = 0L
        cachedIndex = -1
    }

    companion object {
        private const val TTL_MS = 60_000L
    }
}
