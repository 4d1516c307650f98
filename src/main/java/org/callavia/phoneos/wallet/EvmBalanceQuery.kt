package org.callavia.phoneos.wallet

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.web3j.protocol.Web3j

/**
 * Query all EVM balances concurrently with per-token sequential retry.
 *
 * Uses [Semaphore(5)] to cap concurrent ERC-20 balance calls.
 * Per-token retry: 3 sequential attempts with 200ms backoff between attempts.
 * Only non-zero balances are returned for ERC-20 tokens.
 *
 * @return Pair of (nativeBalance, erc20TokenBalances)
 */
private suspend fun CoroutineScope.queryEvmBalances(
    erc20Tokens: Map<String, Pair<String, Int>>,  // contract address to (symbol, decimals)
    web3: Web3j,
    address: String,
    service: MultichainQueryService
): Pair<BigDecimal, List<MultichainQueryService.TokenBalance>> {
    val nativeDeferred = async { fetchNativeBalance(web3, address) }
    val erc20Semaphore = Semaphore(5)
    val tokenDeferreds = erc20Tokens.map { (contract, meta) ->
        async {
            val (symbol, decimals) = meta
            // The permit is held through every retry and backoff, so at most five tokens are
            // queried or waiting at once.
            erc20Semaphore.withPermit {
                // Per-token retry: 3 sequential attempts, 200ms between
                var balance: BigInteger? = null
                for (attempt in 0 until 3) {
                    try {
                        balance = service.queryErc20Balance(web3, address, contract)
                        break
                    } catch (e: Exception) {
                        // No wait follows the third failure; a token that fails all three attempts
                        // ends with a null balance and is dropped like a zero balance.
                        if (attempt < 2) delay(200L)
                    }
                }
                if (balance != null && balance > BigInteger.ZERO) {
                    // Scales raw units by decimals, e.g. 1500000 with decimals 6 gives 1.5.
                    val human = BigDecimal(balance).movePointLeft(decimals)
                    MultichainQueryService.TokenBalance(contract, symbol, decimals, human)
                } else {
                    null
                }
            }
        }
    }

    val nativeResult = nativeDeferred.await()
    // Results keep the iteration order of erc20Tokens.
    val erc20Result = tokenDeferreds.mapNotNull { it.await() }
    return Pair(nativeResult, erc20Result)
}
