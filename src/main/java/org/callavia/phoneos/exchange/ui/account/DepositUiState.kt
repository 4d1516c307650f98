/*
 * Deposit screen state whose getters pick the selected coin's networks and that network's minimum,
 * recomputing on every read.
 */
package org.callavia.phoneos.exchange.ui.account

import org.callavia.phoneos.exchange.model.TransactionRecord

data class DepositUiState(
    val depositAddress: String = "",
    val selectedCoin: String = "USDT",
    val selectedChain: Int = 5,
    val coins: List<DepositCoinInfo> = emptyList(),
    val selectedIcon: String? = null,
    val history: List<TransactionRecord> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
) {
    val currentChains: List<DepositChainInfo> get() {
        // Names match case-insensitively, so "usdt" finds a "USDT" entry, and the first duplicate
        // wins.
        val coin = coins.firstOrNull { it.coinName.equals(selectedCoin, ignoreCase = true) }
        if (coin != null) return coin.chains
        // Fall back to the default deposit networks
        return DEPOSIT_NETWORKS.map { (chainId, name) -> DepositChainInfo(chainId, name.first, name.second, 0.0) }
    }

    val currentMinDeposit: Double get() {
        // If the selected chain is missing, or comes from the fallback list, the minimum is 0.0.
        val chain = currentChains.firstOrNull { it.chainId == selectedChain }
        return chain?.minDeposit ?: 0.0
    }
}
