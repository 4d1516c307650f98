package org.callavia.phoneos.exchange.repository

import org.callavia.phoneos.exchange.model.UserAsset

/** Tie breaker for total balance sorted by the provided comparator descending. */
class TotalBalanceDescendingTieBreaker(
    private val thenByDescending: Comparator<UserAsset>,
) : Comparator<UserAsset> {

    /**
     * Compares the given objects.
     *
     * @param a The first object to compare.
     * @param b The second object to compare.
     */
    override fun compare(a: UserAsset, b: UserAsset): Int {
        val previousCompare = thenByDescending.compare(a, b)
        if (previousCompare != 0) return previousCompare

        // The arguments are swapped so that larger balances sort first. For example, 5.0 comes
        // before 2.0.
        return compareValues(b.totalBalance, a.totalBalance)
    }
}
