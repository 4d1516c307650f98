/*
 * Holds a coin's deposit address with its optional chain type and memo.
 */
package org.callavia.phoneos.exchange.model

data class DepositAddress(
    val coinName: String = "",
    val address: String = "",
    val chainType: String? = null,
    val memo: String? = null,
)
