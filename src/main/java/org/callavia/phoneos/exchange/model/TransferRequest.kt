/*
 * Holds one transfer: a coin, an amount, a source and destination account.
 */
package org.callavia.phoneos.exchange.model

data class TransferRequest(
    val coinName: String,
    val amount: Double,
    val fromAccount: String,
    val toAccount: String
)
