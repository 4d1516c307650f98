/*
 * Orders token balance items by the sign of their balance: positive, then zero or unparsable, then
 * negative.
 */
package org.callavia.phoneos.ui.screen

class TokenBalanceComparator : Comparator<TokenBalanceItem> {
    override fun compare(a: TokenBalanceItem, b: TokenBalanceItem): Int {
        val bVal = b.balance.toBigDecimalOrNull()?.signum() ?: 0
        val aVal = a.balance.toBigDecimalOrNull()?.signum() ?: 0
        return bVal.compareTo(aVal)
    }
}
