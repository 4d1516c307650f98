/*
 * Plain holder for one transaction, with value and status kept as strings.
 */
package org.callavia.phoneos.explorer

data class ChainTransaction(
    val hash: String,
    val from: String,
    val to: String,
    val value: String,
    val timestamp: Long,
    val status: String,
)
