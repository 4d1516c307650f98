/*
 * Display row for one token, holding preformatted USD, balance and change strings plus a chain
 * count.
 */
package org.callavia.phoneos.wallet

data class PortfolioToken(
    val symbol: String,
    val name: String,
    val chains: Int,
    val totalUsd: String,
    val totalBalance: String,
    val change24hPct: String,
    val isUp: Boolean,
    val iconKey: String,
)
