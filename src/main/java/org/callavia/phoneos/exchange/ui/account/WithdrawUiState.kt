package org.callavia.phoneos.exchange.ui.account

import org.callavia.phoneos.exchange.model.CoinAddressBean
import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.exchange.model.TransactionRecord

/**
 * Immutable state of the withdraw screen, so a change means building a new instance, such as with
 * copy(). Address and amount are kept as raw text. The defaults form the first state: USDT on BSC,
 * zero balance, a 0.1 fee, and nothing loading or shown.
 */
data class WithdrawUiState(
    /** Selected coin symbol. */
    val selectedCoin: String = "USDT",
    val selectedChain: String = "BSC",
    val address: String = "",
    val amount: String = "",
    /** Available balance of [selectedCoin]. */
    val availableBalance: Double = 0.0,
    val fee: Double = 0.1,
    val history: List<TransactionRecord> = emptyList(),
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val success: String? = null,
    val error: String? = null,
    /** Error code returned when the fund password check fails. */
    val fundPwdErrCode: Int? = null,
    // ── Confirm-before-submit ──
    val showConfirmDialog: Boolean = false,
    /** Tail of the destination address shown in the confirm dialog. */
    val confirmAddressTail: String = "",
    val confirmError: String? = null,
    /** Fund-password verification pending state. */
    val pendingFundPwd: Boolean = false,
    // ── Coin selector data ──
    val withdrawCoins: List<CoinConfig> = emptyList(),
    /** Selected coin id. */
    val coinId: Int = 0,
    // ── Sheets ──
    val showCoinSheet: Boolean = false,
    val showAddressBook: Boolean = false,
    val addressBook: List<CoinAddressBean> = emptyList(),
    val addressBookLoading: Boolean = false,
)
