package org.callavia.phoneos.dex

/**
 * A token choice for a transfer: its symbol, balance and display icon.
 */
data class TransferToken(val sym: String, val balance: Double, val icon: String)
