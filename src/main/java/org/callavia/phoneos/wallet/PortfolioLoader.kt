package org.callavia.phoneos.wallet

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads an account's cross-chain portfolio in one coroutine scope.
 *
 * The EVM, TRON, Bitcoin and Solana queries run concurrently; the EVM query is
 * skipped when [skipEvm] is set, leaving the EVM part of the snapshot empty.
 */
suspend fun MultichainQueryService.getPortfolio(
    accountIndex: Int,
    evmChains: List<MultichainQueryService.EvmChain>,
    evmErc20Tokens: Map<Long, Map<String, Pair<String, Int>>>,
    trc20Tokens: Map<String, Pair<String, Int>>,
    skipEvm: Boolean,
): MultichainQueryService.PortfolioSnapshot = coroutineScope {
    // When skipped, no coroutine starts and the EVM list is empty.
    val evmDeferred = if (!skipEvm) async { queryEvmChains(accountIndex, evmChains, evmErc20Tokens) } else null
    val tronDeferred = async { queryTron(accountIndex, trc20Tokens) }
    val bitcoinDeferred = async { queryBitcoin(accountIndex) }
    val solanaDeferred = async { querySolana(accountIndex) }
    // All queries start before the first await so they overlap; if one throws, coroutineScope
    // cancels the rest and no partial snapshot is returned.
    MultichainQueryService.PortfolioSnapshot(
        evmDeferred?.await() ?: emptyList(),
        tronDeferred.await(),
        bitcoinDeferred.await(),
        solanaDeferred.await(),
    )
}
