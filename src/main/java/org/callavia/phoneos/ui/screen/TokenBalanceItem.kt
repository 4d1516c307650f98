/*
 * Describes one token's symbol, name, balance text, contract address and decimal count.
 */
package org.callavia.phoneos.ui.screen

data class TokenBalanceItem(
    val symbol: String,
    val name: String,
    val balance: String,
    val contractAddress: String,
    val decimals: Int
)
