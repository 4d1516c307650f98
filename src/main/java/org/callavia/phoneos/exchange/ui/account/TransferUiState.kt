package org.callavia.phoneos.exchange.ui.account

/**
 * 内部转账 UI 状态
 */
data class TransferUiState(
    val isLoading: Boolean = false,
    val success: String? = null,
    val error: String? = null,
)
