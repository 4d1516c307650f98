/*
 * Holds the multi-chain wallet screen's state as one immutable value, whose defaults describe a
 * screen with no wallet yet: no address, empty balance maps and a "--" portfolio total.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.wallet.EcoViewMode
import org.callavia.phoneos.wallet.PortfolioSnapshot
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.WalletSweepService

/**
 * As a data class, it is changed by copy() with only the altered fields, and equality compares
 * every field; selectedChainKey and selectedChain are separate fields that nothing here ties
 * together.
 */
data class MultiChainWalletUiState(
    val hasWallet: Boolean = false,
    val address: String = "",
    val receiveAddresses: Map<String, String> = emptyMap(),
    val legacyReceiveAddresses: Map<String, String> = emptyMap(),
    val selectedChainKey: String = "rydberg",
    val selectedChain: ChainConfig.Chain = ChainConfig.DEFAULT_CHAIN,
    val chainBalances: Map<String, ChainBalanceItem> = emptyMap(),
    val isLoadingPortfolio: Boolean = false,
    val isSending: Boolean = false,
    // Portfolio
    val totalPortfolioDisplay: String = "--",
    val portfolio: PortfolioSnapshot? = null,
    val isLoadingPortfolioApi: Boolean = false,
    val currency: String = "USD",  // 当前法币代码
    val supportedCurrencies: List<String> = PriceApiService.FALLBACK_CURRENCIES,
    // Legacy sweep
    val legacyBalances: List<WalletSweepService.LegacyBalance> = emptyList(),
    // Receive view
    val viewLabel: String = "",
    val viewIsAsset: Boolean = false,
    val viewIsSol: Boolean = false,
    val ecoMode: EcoViewMode = EcoViewMode.IDENTITY,
    val ecoEmptyImported: Boolean = false,
    val importSelectedChainKey: String = ""
)
