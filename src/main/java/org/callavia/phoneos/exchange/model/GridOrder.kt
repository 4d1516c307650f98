/*
 * Records one grid order's price, size, type, status, optional profit and timestamp.
 */
package org.callavia.phoneos.exchange.model

data class GridOrder(
    val price: Double = 0.0,
    val quantity: Double = 0.0,
    val type: String = "",
    val status: String = "",
    val profit: Double? = null,
    val timestamp: Long = 0
)
