package org.callavia.phoneos.wallet

import java.math.BigDecimal

import org.callavia.phoneos.core.ChainConfig

/**
 * Pure helpers for folding multichain balance responses into holdings and
 * a USD total.
 *
 * • collectHoldings: flattens every chain's native + token balances,
 *   skipping zero rows and EVM chains returned with `failed=true`.
 * • computeTotal: walks the holdings, looks up the USD price for each
 *   symbol via [PriceApiService.PriceResult.valueOf], and sums
 *   `balance * price`. Symbols without a price contribute 0.
 */
object PortfolioMath {

    /**
     * One non-zero holding from a single chain.
     */
    data class Holding(
        val chainKey: String,
        val symbol: String,
        val balance: BigDecimal,
    )

    /**
     * Walk every chain in the snapshot and emit a flat list of non-zero
     * holdings. Failed EVM chains contribute nothing; a failed Solana read
     * skips only the native SOL amount.
     */
    fun collectHoldings(snapshot: MultichainQueryService.PortfolioSnapshot): List<Holding> {
        val out = mutableListOf<Holding>()

        for (evm in snapshot.evmBalances) {
            // A failed EVM chain is skipped whole, so its token balances are dropped along with
            // the native amount.
            if (evm.failed) continue
            val chainKey = ChainConfig.findByChainId(evm.chainId)?.key
                ?: evm.chainName.lowercase() // unknown chain id: fall back to the chain's name
            // Strict comparison drops zero and negative amounts alike.
            if (evm.nativeAmount > BigDecimal.ZERO) {
                out.add(Holding(chainKey, evm.nativeSymbol, evm.nativeAmount))
            }
            for (token in evm.tokenBalances) {
                if (token.amount > BigDecimal.ZERO) {
                    out.add(Holding(chainKey, token.symbol, token.amount))
                }
            }
        }

        /**
         * A null Tron, Bitcoin or Solana balance adds no rows.
         */
        snapshot.tronBalance?.let { tron ->
            if (tron.trxAmount > BigDecimal.ZERO) {
                out.add(Holding("tron", "TRX", tron.trxAmount))
            }
            for (trc20 in tron.trc20Balances) {
                if (trc20.amount > BigDecimal.ZERO) {
                    out.add(Holding("tron", trc20.symbol, trc20.amount))
                }
            }
        }

        snapshot.bitcoinBalance?.let { btc ->
            if (btc.btcAmount > BigDecimal.ZERO) {
                out.add(Holding("bitcoin", "BTC", btc.btcAmount))
            }
        }

        snapshot.solanaBalance?.let { solana ->
            if (!solana.failed && solana.solAmount > BigDecimal.ZERO) {
                out.add(Holding("solana", "SOL", solana.solAmount))
            }
            for (spl in solana.splTokens) {
                if (spl.amount > BigDecimal.ZERO) {
                    out.add(Holding("solana", spl.symbol, spl.amount))
                }
            }
        }

        return out
    }

    /**
     * USD total = Σ (balance × priceForSymbol). Symbols the price result
     * doesn't know about contribute zero.
     */
    fun computeTotal(holdings: List<Holding>, priceResult: PriceApiService.PriceResult): BigDecimal {
        // An empty holdings list, or one where no symbol is priced, yields BigDecimal.ZERO.
        var total = BigDecimal.ZERO
        for (h in holdings) {
            // Prices are looked up by symbol alone, so the same symbol on different chains uses
            // one price.
            val price = priceResult.valueOf(h.symbol) ?: continue
            // BigDecimal multiply adds the operand scales, e.g. 1.5 × 2.00 = 3.000, so the total's
            // scale can grow.
            total = total.add(h.balance.multiply(price))
        }
        return total
    }
}
