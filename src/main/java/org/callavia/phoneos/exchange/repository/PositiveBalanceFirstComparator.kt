package org.callavia.phoneos.exchange.repository

import org.callavia.phoneos.exchange.model.UserAsset

/** Assets with positive balance first. */
class PositiveBalanceFirstComparator : Comparator<UserAsset> {

    /**
     * Compares the given objects. Favors positive total balance over zero (or negative).
     *
     * @param a The first object to compare.
     * @param b The second object to compare.
     */
    override fun compare(a: UserAsset, b: UserAsset): Int =
        compareValues(b.totalBalance > 0, a.totalBalance > 0)
}
