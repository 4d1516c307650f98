/*
 * Binds h so rsiValToY can be passed as a one-argument function.
 */
package org.callavia.phoneos.exchange.ui.components

internal class RsiValToY1(
    private val h: Float
) : Function1<Double, Float> {
    override fun invoke(value: Double): Float {
        return rsiValToY(h, value)
    }
}
