/*
 * Lists the states a transaction result can report: pending, confirmed or failed.
 */
package org.callavia.phoneos.blockchain.domain.model

/**
 * Transaction status
 */
enum class TransactionStatus {
    PENDING,
    CONFIRMED,
    FAILED
}
