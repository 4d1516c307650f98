package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Every callback defaults to a no-op, so the screen can be shown without any navigation wired up.
 */
@Composable
fun NodeScreen(
    onNavigateToAgentDetail: (String) -> Unit = {},
    onNavigateToSwap: () -> Unit = {},
    onNavigateToBridge: () -> Unit = {},
    onNavigateToAssetDetail: (String) -> Unit = {},
    onNavigateToReceive: () -> Unit = {},
    onNavigateToDApp: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this Box all height the Column has left; as the only child, that is the
        // whole screen.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The callbacks are passed through unchanged.
            WalletTabScreen(
                onNavigateToSwap = onNavigateToSwap,
                onNavigateToBridge = onNavigateToBridge,
                onNavigateToAssetDetail = onNavigateToAssetDetail,
                onNavigateToReceive = onNavigateToReceive,
                onNavigateToDApp = onNavigateToDApp
            )
        }
    }
}
