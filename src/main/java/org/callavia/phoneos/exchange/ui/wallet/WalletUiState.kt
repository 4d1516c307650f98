/*
 * Holds, as one immutable value, what the wallet UI displays: asset and futures balances, coin
 * settings, deposit addresses, deposit and withdrawal histories, the current selections and the
 * filter inputs.
 */
package org.callavia.phoneos.exchange.ui.wallet

import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.exchange.model.DepositAddress
import org.callavia.phoneos.exchange.model.FuturesBalance
import org.callavia.phoneos.exchange.model.TransactionRecord
import org.callavia.phoneos.exchange.model.UserAsset

/**
 * Every property has a default, so WalletUiState() gives an empty starting state; as a data class,
 * a new state comes from copy() naming only the changed fields.
 */
data class WalletUiState(
    val assets: List<UserAsset> = emptyList(),
    val futuresBalances: List<FuturesBalance> = emptyList(),
    val coinConfigs: List<CoinConfig> = emptyList(),
    val depositAddresses: List<DepositAddress> = emptyList(),
    val depositHistory: List<TransactionRecord> = emptyList(),
    val withdrawHistory: List<TransactionRecord> = emptyList(),
    val totalUsdtValue: Double = 0.0,
    val selectedTab: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val success: String? = null,
    val selectedDepositCoin: String? = null,
    val selectedWithdrawCoin: String? = null,
    val hideSmallBalances: Boolean = false,
    val searchQuery: String = "",
)
