/*
 * Wraps macdValToY as a Double-to-Float function, fixing h, minVal and range at construction.
 */
package org.callavia.phoneos.exchange.ui.components

internal class MacdValToY2(
    private val h: Float,
    private val minVal: Double,
    private val range: Double
) : Function1<Double, Float> {
    override fun invoke(v: Double): Float {
        return macdValToY(h, minVal, range, v)
    }
}
