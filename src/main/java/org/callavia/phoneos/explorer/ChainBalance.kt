/*
 * Pairs an address with its balance text on one chain.
 */
package org.callavia.phoneos.explorer

data class ChainBalance(val chain: ChainConfig, val address: String, val balance: String)
