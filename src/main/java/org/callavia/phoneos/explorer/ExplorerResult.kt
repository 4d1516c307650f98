/*
 * Outcome of one explorer lookup: an address with balance and chain, a block, a transaction, or an
 * error message. Being sealed, it lets when cover all cases.
 */
package org.callavia.phoneos.explorer

sealed class ExplorerResult {
    data class Address(val address: String, val balance: String, val chain: ChainConfig) : ExplorerResult()
    data class Block(val number: String, val hash: String, val timestamp: Long, val txCount: Int) : ExplorerResult()
    data class Transaction(val hash: String, val from: String, val to: String, val value: String, val status: String) : ExplorerResult()
    data class Error(val message: String) : ExplorerResult()
}
