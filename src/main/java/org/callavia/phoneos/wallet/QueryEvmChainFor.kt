package org.callavia.phoneos.wallet

/**
 * Per-chain entry point that looks up the chain's configured ERC-20
 * token set and delegates to queryEvmChain.
 */
internal suspend fun MultichainQueryService.queryEvmChainFor(
    address: String,
    chain: MultichainQueryService.EvmChain,
    erc20TokensByChain: Map<Long, Map<String, Pair<String, Int>>>,
): MultichainQueryService.ChainBalance? {
    // A chain with no entry is still queried, just with no ERC-20 tokens.
    val erc20 = erc20TokensByChain[chain.chainId] ?: emptyMap()
    return queryEvmChain(address, chain, erc20)
}
