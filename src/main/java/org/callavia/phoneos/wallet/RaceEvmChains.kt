package org.callavia.phoneos.wallet

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Race N EVM RPC URLs in parallel, return the first non-null ChainBalance.
 * Cancels the rest. If every URL fails, returns failedChainBalance(chain).
 */
internal suspend fun MultichainQueryService.raceEvmChains(
    candidates: List<String>,
    chain: MultichainQueryService.EvmChain,
    address: String,
    erc20Tokens: Map<String, Pair<String, Int>>,
): MultichainQueryService.ChainBalance = coroutineScope {
    val deferred = CompletableDeferred<MultichainQueryService.ChainBalance?>()
    // Counts failures only. The last failing URL completes with null so the await below resumes.
    val pending = AtomicInteger(candidates.size)
    val jobs = candidates.map { url ->
        launch {
            val result = tryQueryEvmOnce(url, address, chain, erc20Tokens)
            if (result != null) {
                // First success wins and its URL is reported to the registry.
                // Losers get cancelled below.
                web3jRegistry.noteGoodRpc(chain.chainId, url)
                // Only the first complete takes effect. Later results are dropped.
                deferred.complete(result)
            } else if (pending.decrementAndGet() == 0) {
                // Every URL failed — complete with null so the caller
                // falls back to failedChainBalance.
                deferred.complete(null)
            }
        }
    }
    val winner = deferred.await()
    // Cancelling the losers lets coroutineScope return without waiting for slower URLs.
    jobs.forEach { it.cancel() }
    winner ?: failedChainBalance(chain)
}
