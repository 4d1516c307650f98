/*
 * Holds the price, size and total of one level; nothing here checks how they relate.
 */
package org.callavia.phoneos.dex.data

data class OrderbookLevel(
    val price: Double,
    val size: Double,
    val total: Double
)
