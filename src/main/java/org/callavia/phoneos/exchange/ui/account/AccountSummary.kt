package org.callavia.phoneos.exchange.ui.account

// 账户摘要
data class AccountSummary(
    val index: Int,
    val label: String,
    val address: String?,
    val isAsset: Boolean = false,
    val isSol: Boolean = false,
    val isImported: Boolean = false
)
