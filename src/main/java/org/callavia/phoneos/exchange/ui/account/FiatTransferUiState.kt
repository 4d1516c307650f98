package org.callavia.phoneos.exchange.ui.account

import org.callavia.phoneos.exchange.model.UserAsset

/** 法币划转界面状态。 */
data class FiatTransferUiState(
    val selectedCoin: String = "",
    val coinId: Int = 0,
    val amount: String = "",
    val transType: Int = 2,
    val availableBalance: Double = 0.0,
    val fiatAssets: List<UserAsset> = emptyList(),
    val isSubmitting: Boolean = false,
    val showCoinSheet: Boolean = false,
    val success: String? = null,
    val error: String? = null,
)
