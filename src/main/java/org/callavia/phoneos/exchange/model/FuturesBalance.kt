/*
 * Per-coin futures balance record with an id; every field defaults to zero or empty.
 */
package org.callavia.phoneos.exchange.model

data class FuturesBalance(
    val id: Long = 0,
    val coinName: String = "",
    val coinId: Int = 0,
    val available: Double = 0.0,
    val freeze: Double = 0.0,
    val balance: Double = 0.0
)
