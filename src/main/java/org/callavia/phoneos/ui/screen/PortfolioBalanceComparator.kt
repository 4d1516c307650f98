/*
 * Orders portfolio tokens by the sign of their total balance: positive first, then zero or
 * unparsable, then negative.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.wallet.PortfolioToken

class PortfolioBalanceComparator : Comparator<PortfolioToken> {
    override fun compare(a: PortfolioToken, b: PortfolioToken): Int {
        val bVal = b.totalBalance.toBigDecimalOrNull()?.signum() ?: 0
        val aVal = a.totalBalance.toBigDecimalOrNull()?.signum() ?: 0
        // Ties return 0, so a stable sort keeps the incoming order within each sign group. For
        // example, "5" against "abc" gives 0.compareTo(1), which is -1, so "5" sorts first.
        return bVal.compareTo(aVal)
    }
}
