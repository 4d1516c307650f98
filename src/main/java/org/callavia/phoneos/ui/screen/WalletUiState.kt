package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.db.entity.TransactionEntity

/**
 * 钱包界面的 UI 状态：钱包是否存在、地址、余额、加载/发送/领取水龙头状态及交易记录。
 */
data class WalletUiState(
    val hasWallet: Boolean = false,
    val address: String = "",
    val balance: String = "0.000000",
    val isBusy: Boolean = false,
    val isSending: Boolean = false,
    val isClaiming: Boolean = false,
    val transactions: List<TransactionEntity> = emptyList(),
)
