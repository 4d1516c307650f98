/*
 * Keeps the navigation graph's composable content as top-level values, so each lambda is built
 * once and the same instance is reused wherever it is passed. The route values share one shape, an
 * AnimatedContentScope extension taking a NavBackStackEntry, and each renders a single screen
 * without arguments.
 */
package org.callavia.phoneos.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import org.callavia.phoneos.exchange.ui.earn.EarnScreen
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingScreen
import org.callavia.phoneos.exchange.ui.grid.GridScreen
import org.callavia.phoneos.exchange.ui.p2p.P2PScreen
import org.callavia.phoneos.exchange.ui.spot.SpotTradingScreen
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletScreen
import org.callavia.phoneos.ui.screen.ChatScreen

// Composable content used by the app's navigation graph.

internal val appMainContentLambda: @Composable () -> Unit = {
    AppMainContent()
}

/**
 * The back stack entry is never read, so the spot trading screen receives no route arguments from
 * navigation.
 */
internal val spotTradingRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SpotTradingScreen()
}

internal val futuresTradingRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    FuturesTradingScreen()
}

internal val exchangeWalletRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ExchangeWalletScreen()
}

internal val p2pRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    P2PScreen()
}

internal val gridRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    GridScreen()
}

internal val earnRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    EarnScreen()
}

/**
 * Chat comes from the general screen package, unlike the exchange screens above, but is wired the
 * same way.
 */
internal val chatRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ChatScreen()
}
