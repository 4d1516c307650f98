/*
 * Binds chartHeight, paddedMin and paddedRange so priceToY can be called with only a price.
 */
package org.callavia.phoneos.exchange.ui.components

internal class PriceToY9_5(
    private val chartHeight: Float,
    private val paddedMin: Double,
    private val paddedRange: Double
) : Function1<Double, Float> {
    override fun invoke(price: Double): Float {
        return priceToY(chartHeight, paddedMin, paddedRange, price)
    }
}
