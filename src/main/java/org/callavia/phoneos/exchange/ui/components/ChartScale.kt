package org.callavia.phoneos.exchange.ui.components

/**
 * paddedMin maps to chartHeight and paddedMin + paddedRange maps to 0.
 */
internal fun priceToY(chartHeight: Float, paddedMin: Double, paddedRange: Double, price: Double): Float =
    (chartHeight * (1 - (price - paddedMin) / paddedRange)).toFloat()

/**
 * minVal maps to h and minVal + range maps to 0.
 */
internal fun macdValToY(h: Float, minVal: Double, range: Double, v: Double): Float =
    (h * (1 - (v - minVal) / range)).toFloat()

/**
 * RSI uses a fixed 0..100 scale: 100 maps to 0 and 0 maps to h.
 */
internal fun rsiValToY(h: Float, value: Double): Float = (h * (1 - value / 100.0)).toFloat()
