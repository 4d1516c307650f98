/*
 * Bundles a grid's symbol, price bounds, level count and investment; mode defaults to smart.
 */
package org.callavia.phoneos.exchange.model

data class CreateGridRequest(
    val symbol: String,
    val upperPrice: Double,
    val lowerPrice: Double,
    val gridLevels: Int,
    val investmentAmount: Double,
    val mode: String = "smart",
)
