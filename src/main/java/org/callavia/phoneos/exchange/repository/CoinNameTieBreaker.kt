package org.callavia.phoneos.exchange.repository

import org.callavia.phoneos.exchange.model.UserAsset

/** Tie breaker for assets sorted by the provided comparator by coin name ascending. */
class CoinNameTieBreaker(private val thenBy: Comparator<UserAsset>) : Comparator<UserAsset> {

    /**
     * Compares the given objects.
     *
     * @param a The first object to compare.
     * @param b The second object to compare.
     */
    override fun compare(a: UserAsset, b: UserAsset): Int {
        // The wrapped comparator decides first. Coin names only break its ties, in ascending,
        // case-sensitive string order.
        val previousCompare = thenBy.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.coinName, b.coinName)
    }
}
