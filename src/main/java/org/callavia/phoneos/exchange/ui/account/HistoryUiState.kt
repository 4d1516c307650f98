/*
 * Groups deposit, withdrawal and extract record lists with a loading flag and an error message,
 * defaulting to empty lists, false and null.
 */
package org.callavia.phoneos.exchange.ui.account

import org.callavia.phoneos.exchange.model.ShkdExtractRecord
import org.callavia.phoneos.exchange.model.TransactionRecord

data class HistoryUiState(
    val deposits: List<TransactionRecord> = emptyList(),
    val withdrawals: List<TransactionRecord> = emptyList(),
    val shkdExtracts: List<ShkdExtractRecord> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)
