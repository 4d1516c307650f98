/*
 * Holds a user's leverage and margin mode for one futures symbol.
 */
package org.callavia.phoneos.exchange.model

data class FuturesUserConfig(
    val symbol: String = "",
    val leverage: Int = 20,
    val marginMode: String = "ISOLATED"
)
