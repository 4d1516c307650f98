/*
 * Wraps a comparator and adds a tiebreak: when it reports equal, configs are ordered by their
 * symbol strings.
 */
package org.callavia.phoneos.exchange.ui.spot

import org.callavia.phoneos.exchange.model.SymbolConfig

class SymbolThenByComparator(
    private val previous: Comparator<SymbolConfig>,
) : Comparator<SymbolConfig> {
    override fun compare(a: SymbolConfig, b: SymbolConfig): Int {
        val c1 = previous.compare(a, b)
        return if (c1 != 0) c1 else a.symbol.compareTo(b.symbol)
    }
}
