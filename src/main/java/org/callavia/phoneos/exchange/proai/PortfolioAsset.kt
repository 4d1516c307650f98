/*
 * Holds one coin's balance, with available and frozen amounts defaulting to the string zero.
 */
package org.callavia.phoneos.exchange.proai

data class PortfolioAsset(
    val coin: String = "",
    val coinName: String? = null,
    val available: String = "0",
    val frozen: String = "0",
    val usdValue: String? = null
)
