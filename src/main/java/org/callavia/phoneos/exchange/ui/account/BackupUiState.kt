/*
 * Backup screen state: loading flag, last result and error text.
 */
package org.callavia.phoneos.exchange.ui.account

data class BackupUiState(
    val isLoading: Boolean = false,
    val result: BackupResult? = null,
    val error: String? = null
)
