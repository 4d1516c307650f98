/*
 * Buy order naming a market by id, a side and an amount.
 */
package org.callavia.phoneos.exchange.model

data class WorldCupBuyRequest(
    val marketId: Long,
    val side: String,
    val amount: Double,
)
