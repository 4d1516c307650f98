/*
 * One trade record holding its price, amount, timestamp and a buy flag.
 */
package org.callavia.phoneos.exchange.model

data class RecentTrade(
    val price: Double,
    val amount: Double,
    val timestamp: Long,
    val isBuy: Boolean
)
