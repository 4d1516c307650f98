package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.Composable

/**
 * Wallet tab. Renders the multi-chain wallet (MultiChainWalletScreen)
 * and passes through the Swap / Bridge / asset detail / Receive / dApp navigation callbacks.
 */
@Composable
fun WalletTabScreen(
    onNavigateToSwap: () -> Unit = {},
    onNavigateToBridge: () -> Unit = {},
    onNavigateToAssetDetail: (String) -> Unit = {},
    onNavigateToReceive: () -> Unit = {},
    onNavigateToDApp: () -> Unit = {},
) {
    // Callbacks pass through unchanged; each defaults to a no-op lambda, so any navigation the
    // caller leaves unset does nothing when triggered.
    MultiChainWalletScreen(
        onNavigateToSwap = onNavigateToSwap,
        onNavigateToBridge = onNavigateToBridge,
        onNavigateToAssetDetail = onNavigateToAssetDetail,
        onNavigateToReceive = onNavigateToReceive,
        onNavigateToDApp = onNavigateToDApp,
    )
}
