package org.callavia.phoneos.exchange.repository

import org.callavia.phoneos.exchange.model.UserAsset

/** Tie breaker for ranking sorted by the provided comparator descending. */
class CoinRankTieBreaker(private val thenByDescending: Comparator<UserAsset>) :
    Comparator<UserAsset> {

    /**
     * Compares the given objects.
     *
     * @param a The first object to compare.
     * @param b The second object to compare.
     */
    override fun compare(a: UserAsset, b: UserAsset): Int {
        var previousCompare = thenByDescending.compare(a, b)
        if (previousCompare != 0) return previousCompare

        // rankA is read from b and rankB from a, so higher ranks sort first. Matching ignores
        // case, and unlisted coins get 0 and sort last.
        val rankA =
            when (b.coinName.uppercase()) {
                "PROBE" -> 998
                "PROAI" -> 1001
                "USDT" -> 999
                "USDP" -> 999
                "PRO" -> 998
                "SUSD" -> 1000
                "TCO" -> 997
                "OZ" -> 996
                else -> 0
            }
        val rankB =
            when (a.coinName.uppercase()) {
                "PROBE" -> 998
                "PROAI" -> 1001
                "USDT" -> 999
                "USDP" -> 999
                "PRO" -> 998
                "SUSD" -> 1000
                "TCO" -> 997
                "OZ" -> 996
                else -> 0
            }

        // PROAI (1001) precedes SUSD (1000). Equal ranks, such as USDT and USDP, return 0 and keep
        // the order given by other comparators.
        return compareValues(rankA, rankB)
    }
}
