/*
 * Orders symbol configs by ascending sortNum; a null sortNum counts as Int.MAX_VALUE, so those
 * configs sort last.
 */
package org.callavia.phoneos.exchange.ui.spot

import org.callavia.phoneos.exchange.model.SymbolConfig

class SymbolSortNumComparator : Comparator<SymbolConfig> {
    override fun compare(a: SymbolConfig, b: SymbolConfig): Int {
        val va = a.sortNum ?: Int.MAX_VALUE
        val vb = b.sortNum ?: Int.MAX_VALUE
        return va.compareTo(vb)
    }
}
