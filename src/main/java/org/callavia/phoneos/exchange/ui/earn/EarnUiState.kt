package org.callavia.phoneos.exchange.ui.earn

import org.callavia.phoneos.exchange.model.EarnProduct
import org.callavia.phoneos.exchange.model.EarnSummary

/** Earn screen state: the account's summary, the public product list, dialogs and messages. */
data class EarnUiState(
    val isLoading: Boolean = false,
    val summary: EarnSummary? = null,
    val publicProducts: List<EarnProduct> = emptyList(),
    val errorMessage: String? = null,
    val successMsg: String? = null,
    val showDeposit: Boolean = false,
    val showRedeem: Boolean = false,
    val selectedProduct: EarnProduct? = null
)
