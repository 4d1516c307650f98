/*
 * Orders items by QuantPresetBean.complexityRank, lowest first. Both arguments are cast to
 * QuantPresetBean, so any other element type throws ClassCastException during sorting.
 */
package org.callavia.phoneos.exchange.ui.quant

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.callavia.phoneos.exchange.quant.model.QuantPresetBean

internal class QuantViewModelLoadCatalogComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val x = a as QuantPresetBean
        val y = b as QuantPresetBean
        return compareValues(x.complexityRank(), y.complexityRank())
    }
}
