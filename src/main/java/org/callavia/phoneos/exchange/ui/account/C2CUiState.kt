/*
 * Immutable state for a P2P transfer screen, with balance kept as display text, optional success
 * or error messages and a records flag.
 */
package org.callavia.phoneos.exchange.ui.account

import org.callavia.phoneos.exchange.model.P2pRecord

data class C2CUiState(
    val isLoading: Boolean = false,
    val availableBalance: String = "0",
    val success: String? = null,
    val error: String? = null,
    val records: List<P2pRecord> = emptyList(),
    val showRecords: Boolean = false,
)
