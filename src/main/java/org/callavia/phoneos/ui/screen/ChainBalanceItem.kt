package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.core.ChainConfig

/**
 * Balance of a single chain: native balance plus its token balances.
 */
data class ChainBalanceItem(
    val chain: ChainConfig.Chain,
    val nativeBalance: String,
    val nativeSymbol: String,
    val tokenBalances: List<TokenBalanceItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
