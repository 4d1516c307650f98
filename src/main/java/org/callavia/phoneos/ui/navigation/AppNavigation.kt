/*
 * Hosts the whole app in one NavHost that starts on the trade tab, inside a Scaffold whose bottom
 * bar appears only while a tab route is on top. Each destination is registered as a route pattern,
 * and its {name} parts come back as Bundle arguments. Missing strings become empty, and the social
 * routes' values are URL-decoded. Most screens never see the controller: they get lambdas that pop
 * (back), push a route string (go), or build a chat route (toChat). AccountPage and DAppDiscovery
 * take the controller itself. BindingFlowSignal's emissions are collected against the same
 * controller, so navigation can also start outside the graph.
 */
package org.callavia.phoneos.ui.navigation

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.net.URLDecoder
import org.callavia.phoneos.announcement.AnnouncementDetailScreen
import org.callavia.phoneos.announcement.AnnouncementListScreen
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.dapp.DAppDiscoveryScreen
import org.callavia.phoneos.dapp.ui.DAppWebViewScreen
import org.callavia.phoneos.dapp.walletconnect.WalletConnectScreen
import org.callavia.phoneos.dex.ProbeDexTabScreen
import org.callavia.phoneos.exchange.ui.ExchangeHubScreen
import org.callavia.phoneos.exchange.ui.account.AccountAssetsScreen
import org.callavia.phoneos.exchange.ui.account.AccountInviteScreen
import org.callavia.phoneos.exchange.ui.account.AccountNewsScreen
import org.callavia.phoneos.exchange.ui.account.AccountRewardsScreen
import org.callavia.phoneos.exchange.ui.account.C2CTransferScreen
import org.callavia.phoneos.exchange.ui.account.DepositScreen
import org.callavia.phoneos.exchange.ui.account.ExchangeAccountScreen
import org.callavia.phoneos.exchange.ui.account.FiatTransferScreen
import org.callavia.phoneos.exchange.ui.account.InternalTransferScreen
import org.callavia.phoneos.exchange.ui.account.TransactionHistoryScreen
import org.callavia.phoneos.exchange.ui.account.WalletBackupScreen
import org.callavia.phoneos.exchange.ui.account.WithdrawScreen
import org.callavia.phoneos.exchange.ui.binding.AddressBindingScreen
import org.callavia.phoneos.exchange.ui.binding.BindingFlowSignal
import org.callavia.phoneos.exchange.ui.binding.UnbindWalletScreen
import org.callavia.phoneos.exchange.ui.earn.EarnScreen
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingScreen
import org.callavia.phoneos.exchange.ui.grid.GridScreen
import org.callavia.phoneos.exchange.ui.kyc.KycScreen
import org.callavia.phoneos.exchange.ui.p2p.P2PScreen
import org.callavia.phoneos.exchange.ui.prediction.EnhancedPredictionScreen
import org.callavia.phoneos.exchange.ui.prediction.PredictionTopScreen
import org.callavia.phoneos.exchange.ui.prediction.WorldCupPredictionScreen
import org.callavia.phoneos.exchange.ui.quant.QuantDashboardScreen
import org.callavia.phoneos.exchange.ui.quant.QuantScreen
import org.callavia.phoneos.exchange.ui.spot.SpotTradingScreen
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletScreen
import org.callavia.phoneos.ui.screen.AgentDetailScreen
import org.callavia.phoneos.ui.screen.AssetDetailScreen
import org.callavia.phoneos.ui.screen.BridgeScreen
import org.callavia.phoneos.ui.screen.ChatScreen
import org.callavia.phoneos.ui.screen.FeedbackScreen
import org.callavia.phoneos.ui.screen.FriendListScreen
import org.callavia.phoneos.ui.screen.GroupDetailScreen
import org.callavia.phoneos.ui.screen.IMChatScreen
import org.callavia.phoneos.ui.screen.MultiChainWalletViewModel
import org.callavia.phoneos.ui.screen.NodeScreen
import org.callavia.phoneos.ui.screen.ProAIChatScreen
import org.callavia.phoneos.ui.screen.ProAISettingsScreen
import org.callavia.phoneos.ui.screen.ReceiveScreen
import org.callavia.phoneos.ui.screen.SettingsScreen
import org.callavia.phoneos.ui.screen.SocialScreen
import org.callavia.phoneos.ui.screen.SwapScreen
import org.callavia.phoneos.ui.screen.UserProfileScreen
import org.callavia.phoneos.ui.screen.WalletScreen
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** The app's main UI once a language is picked and onboarding was seen (MainActivity). */
@Composable
fun AppNavigation() {
    AppMainContent()
}

/**
 * The five-tab shell: a NavHost over every route of [Screen] and the routes the screens navigate
 * to, with the bottom bar of [Screen.tabs] shown while a tab route is on top.
 */
@Composable
fun AppMainContent() {
    // The remembered controller is also the LaunchedEffect key. Signal collection therefore
    // restarts only if a new controller is created, not on every recomposition.
    val navController = rememberNavController()
    // BindingFlowSignal does not replay, so this collects before the first gate dialog can emit.
    LaunchedEffect(navController) {
        // collect suspends for as long as the effect lives and is cancelled when this composable
        // leaves composition.
        BindingFlowSignal.signals.collect(NavigationSignalCollector(navController))
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's route pattern, for example "asset_detail/{symbol}" rather than
    // "asset_detail/eth". It is null until the graph has a current destination, which hides the
    // bar.
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        bottomBar = {
            if (Screen.tabs.any { it.route == currentRoute }) {
                NavigationBar(containerColor = CallaViaTheme.colors.navBar) {
                    Screen.tabs.forEach { tab ->
                        val selected = tab.route == currentRoute
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navController.navigate(tab.route) {
                                    // Switching tabs pops back to the start destination and saves
                                    // the popped entries. launchSingleTop avoids a duplicate when
                                    // the tab is already on top, and restoreState brings back that
                                    // tab's saved stack. Example: from Trade, going to Social and
                                    // then FriendList and tapping Trade saves [Social,
                                    // FriendList]. Tapping Social later shows FriendList again.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = null)
                            },
                            label = { Text(stringResource(tab.titleRes)) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = CallaViaTheme.colors.navBarSelected,
                                selectedTextColor = CallaViaTheme.colors.navBarSelected,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Trade.route,
            modifier = Modifier.padding(padding),
        ) {
            // The graph's lambdas receive this same controller, so their pushes and pops move the
            // back stack that drives currentRoute and the bar.
            appGraph(navController)
        }
    }
}

/**
 * Registers every destination. Arguments are strings unless a navArgument declares another type,
 * as for chainKey, the announcement id and convType.
 */
@Suppress("DEPRECATION")
private fun NavGraphBuilder.appGraph(nav: NavHostController) {
    // popBackStack returns a Boolean that is dropped here, so every screen gets a plain () ->
    // Unit.
    val back: () -> Unit = { nav.popBackStack() }
    val go: (String) -> Unit = { nav.navigate(it) }
    // A null conversation id falls back to "si_" plus the user id. For example, userId "0xab" with
    // no convId opens conversation "si_0xab". UserProfileScreen's start-chat builds the same form
    // directly, with convType 1.
    val toChat: (String?, String?, String, String, Int) -> Unit = { convId, groupId, userId, title, convType ->
        go(Screen.IMChat.createRoute(convId ?: "si_$userId", groupId, userId, title, convType))
    }

    // ── Tabs ──
    composable(Screen.Trade.route) { ExchangeHubScreen(onNavigate = go) }
    // Group and profile ids go through createRoute, and their destinations decode them with
    // decoded().
    composable(Screen.Social.route) {
        SocialScreen(
            onNavigateToChat = toChat,
            onNavigateToFriendList = { go(Screen.FriendList.route) },
            onNavigateToGroupDetail = { groupId: String -> go(Screen.GroupDetail.createRoute(groupId)) },
            onNavigateToUserProfile = { address: String -> go(Screen.UserProfile.createRoute(address)) },
        )
    }
    composable(Screen.ProAI.route) { ProAIChatScreen(onNavigateToSettings = { go(Screen.ProAISettings.route) }) }
    // The node tab and the older home and agent routes all render the same WalletNodeScreen.
    composable(Screen.Node.route) { WalletNodeScreen(go) }
    // The mine tab and the exchange_account route share AccountPage, so both show the same page
    // with the same callbacks.
    composable(Screen.Mine.route) { AccountPage(nav) }

    // ── Exchange funds, by coin (ExchangeHubScreen / AccountAssetsScreen) ──
    coinRoute("deposit") { coin -> DepositScreen(coinName = coin, onBack = back) }
    // Each coin route registers "<prefix>/{coin}". AccountAssetsScreen builds matching strings
    // such as "withdraw/USDT", and a missing coin reaches the screen as "".
    coinRoute("withdraw") { coin -> WithdrawScreen(coinName = coin, onBack = back) }
    coinRoute("internal_transfer") { coin -> InternalTransferScreen(coinName = coin, onBack = back) }
    coinRoute("fiat_transfer") { coin -> FiatTransferScreen(coinName = coin, onBack = back) }
    coinRoute("c2c_transfer") { coin -> C2CTransferScreen(coinName = coin, onBack = back) }
    coinRoute("tx_history") { coin -> TransactionHistoryScreen(coinName = coin, onBack = back) }

    // ── Wallet ──
    composable(Screen.Wallet.route) { WalletScreen(onBack = back) }
    // A successful bind pops the stack, so the screen closes the same way as pressing back;
    // unbinding below does the same.
    composable(Screen.AddressBinding.route) { AddressBindingScreen(onBack = back, onBindSuccess = back) }
    composable(Screen.Kyc.route) { KycScreen(onBack = back) }
    composable(Screen.UnbindWallet.route) { UnbindWalletScreen(onBack = back, onUnbindSuccess = back) }
    // A missing symbol becomes "" rather than null. The send lambda below builds
    // "send/<symbol>?chainKey=<key>" for the Send destination.
    composable(Screen.AssetDetail.route) { entry ->
        AssetDetailScreen(
            symbol = entry.arguments?.getString("symbol").orEmpty(),
            onBack = back,
            onNavigateToSend = { symbol: String, chainKey: String -> go("send/$symbol?chainKey=$chainKey") },
            onNavigateToSwap = { go(Screen.Swap.route) },
            onNavigateToBridge = { go(Screen.Bridge.route) },
            onNavigateToReceive = { go(Screen.Receive.route) },
        )
    }
    composable(Screen.Swap.route) { SwapScreen(onBack = back) }
    composable(Screen.Bridge.route) { BridgeScreen(onBack = back) }
    composable(Screen.ExchangeWallet.route) { ExchangeWalletScreen() }
    // chainKey is declared with an empty default, so the argument exists even when a route leaves
    // the query out.
    composable(
        Screen.Send.route,
        arguments = listOf(navArgument("chainKey") { type = NavType.StringType; defaultValue = "" }),
    ) { entry ->
        SendRoute(
            symbol = entry.arguments?.getString("symbol").orEmpty(),
            chainKey = entry.arguments?.getString("chainKey").orEmpty(),
            onBack = back,
        )
    }
    composable(Screen.Receive.route) { ReceiveScreen(onBack = back) }
    composable(Screen.WalletBackup.route) { WalletBackupScreen(onBack = back) }
    composable(Screen.Chat.route) { ChatScreen() }
    // WalletNodeScreen Uri-encodes the id, so an id containing "/" stays one path segment and
    // still matches {id}.
    composable("agent_detail/{id}") { entry -> AgentDetailScreen(agentId = entry.arguments?.getString("id").orEmpty(), onBack = back) }

    // ── Exchange account ──
    composable(Screen.AccountAssets.route) {
        // The back button is shown because this page is pushed on top of a tab rather than being a
        // tab itself.
        AccountAssetsScreen(
            onBack = back,
            onNavigateDeposit = { coin: String -> go("deposit/$coin") },
            onNavigateWithdraw = { coin: String -> go("withdraw/$coin") },
            onNavigateInternalTransfer = { coin: String -> go("internal_transfer/$coin") },
            onNavigateFiatTransfer = { coin: String -> go("fiat_transfer/$coin") },
            onNavigateC2CTransfer = { coin: String -> go("c2c_transfer/$coin") },
            onNavigateTxHistory = { coin: String -> go("tx_history/$coin") },
            showBackButton = true,
        )
    }
    composable(Screen.AccountRewards.route) { AccountRewardsScreen(onBack = back) }
    composable(Screen.AccountNews.route) { AccountNewsScreen(onBack = back) }
    composable(Screen.AccountInvite.route) { AccountInviteScreen(onBack = back) }
    // The same AccountPage as the mine tab, reached as a pushed route.
    composable(Screen.ExchangeAccount.route) { AccountPage(nav) }

    // ── DApp ──
    composable(Screen.DAppBrowser.route) { DAppDiscovery(nav) }
    // url and title arrive as the two path segments that DAppDiscovery encodes.
    composable(Screen.DAppWebView.route) { entry ->
        DAppWebViewScreen(
            initialUrl = entry.arguments?.getString("url").orEmpty(),
            initialTitle = entry.arguments?.getString("title").orEmpty(),
            onBack = back,
        )
    }
    composable(Screen.WalletConnect.route) { WalletConnectScreen(onBack = back) }

    // ── Me tab rows ──
    composable("announcements") { AnnouncementListScreen(onBack = back, onItemClick = { id: Long -> go("announcement/$id") }) }
    // The id is typed Long. If the arguments Bundle is missing, the screen gets 0L.
    composable("announcement/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
        AnnouncementDetailScreen(id = entry.arguments?.getLong("id") ?: 0L, onBack = back)
    }
    composable("feedback") {
        // hiltViewModel here is scoped to this back-stack entry, so this page and the settings
        // page each get their own wallet view model.
        val wallet: MultiChainWalletViewModel = hiltViewModel()
        val state by wallet.uiState.collectAsState()
        FeedbackScreen(appVersion = Constants.APP_VERSION_NAME, walletAddress = state.address, rpcEndpoint = Constants.RPC_URL, onBack = back)
    }

    // ── Settings ──
    composable(Screen.Settings.route) {
        // The settings page hosts the feedback page, which reports the wallet's address.
        val wallet: MultiChainWalletViewModel = hiltViewModel()
        val state by wallet.uiState.collectAsState()
        // The address comes from collected state, so it follows later changes to the wallet's
        // uiState.
        SettingsScreen(onBack = back, walletAddress = state.address)
    }

    // ── Social ──
    composable(Screen.UserProfile.route) { entry ->
        UserProfileScreen(
            userAddress = decoded(entry.arguments?.getString("address")),
            onBack = back,
            onStartChat = { userId -> go(Screen.IMChat.createRoute("si_$userId", null, userId, userId, 1)) },
        )
    }
    // The friend list opens chats through the same toChat fallback as the social tab.
    composable(Screen.FriendList.route) { FriendListScreen(onBack = back, onNavigateToChat = toChat) }
    composable(Screen.GroupDetail.route) { entry ->
        GroupDetailScreen(
            groupId = decoded(entry.arguments?.getString("groupId")),
            onBack = back,
            onNavigateToChat = toChat,
        )
    }
    // Only convType is typed Int. Every other IMChat argument is read as a string and decoded.
    composable(
        Screen.IMChat.route,
        arguments = listOf(navArgument("convType") { type = NavType.IntType }),
    ) { entry ->
        val args = entry.arguments
        // Group and user ids equal to NONE become null, so "_none_" reaches the screen as a
        // missing id. Conversation id and title get no such mapping, and convType falls back to 1
        // when the Bundle is absent.
        IMChatScreen(
            conversationId = decoded(args?.getString("conversationId")),
            groupId = decoded(args?.getString("groupId")).takeUnless { it == NONE },
            userId = decoded(args?.getString("userId")).takeUnless { it == NONE },
            title = decoded(args?.getString("title")),
            convType = args?.getInt("convType") ?: 1,
            onBack = back,
            onNavigateToUserProfile = { address: String -> go(Screen.UserProfile.createRoute(address)) },
            onNavigateToGroupDetail = { groupId: String -> go(Screen.GroupDetail.createRoute(groupId)) },
        )
    }

    // ── Trade pages ──
    composable(Screen.QuantStrategy.route) { QuantScreen(onBack = back, onNavigateToKyc = { go(Screen.Kyc.route) }) }
    composable(Screen.QuantDashboard.route) { QuantDashboardScreen(onBack = back) }
    composable(Screen.SpotTrading.route) { SpotTradingScreen() }
    composable(Screen.FuturesTrading.route) { FuturesTradingScreen() }
    // Back from the prediction page calls navigateToTrade instead of popping the stack.
    composable(Screen.Prediction.route) { PredictionTopScreen(onBack = { navigateToTrade(nav) }, onOpenWorldCup = { go("world_cup") }) }
    // Only the prediction page links here, through its world-cup callback.
    composable("world_cup") { WorldCupPredictionScreen() }
    composable(Screen.P2PTrading.route) { P2PScreen() }
    composable(Screen.PredictionMarket.route) { EnhancedPredictionScreen(onBack = back) }
    composable(Screen.EarnScreen.route) { EarnScreen() }
    composable(Screen.GridTrading.route) { GridScreen() }
    composable(Screen.ProAISettings.route) { ProAISettingsScreen(onBack = back) }

    // ── Deprecated routes, still reachable by route ──
    composable(Screen.Dex.route) {
        // The old DEX tab keeps its links. The asset symbol is appended without encoding, unlike
        // the agent id in WalletNodeScreen.
        ProbeDexTabScreen(
            onNavigateToSwap = { go(Screen.Swap.route) },
            onNavigateToBridge = { go(Screen.Bridge.route) },
            onNavigateToAssetDetail = { go("asset_detail/$it") },
            onNavigateToReceive = { go(Screen.Receive.route) },
            onNavigateToDApp = { go(Screen.DAppBrowser.route) },
        )
    }
    // The home and agent routes render the node tab's page, and the dapp route renders the DApp
    // browser's page.
    composable(Screen.Home.route) { WalletNodeScreen(go) }
    composable(Screen.Agent.route) { WalletNodeScreen(go) }
    composable(Screen.DApp.route) { DAppDiscovery(nav) }
}

/** The exchange account page (tab `mine`, route `exchange_account`); receiving and exporting are routes of the graph. */
@Composable
private fun AccountPage(nav: NavHostController) {
    // Exporting the private key and exporting the mnemonic both open the same WalletBackup route.
    // Other destinations are pushed as raw route strings through onNavigate.
    ExchangeAccountScreen(
        onBack = { nav.popBackStack() },
        onNavigateReceive = { nav.navigate(Screen.Receive.route) },
        onExportPrivateKey = { nav.navigate(Screen.WalletBackup.route) },
        onExportMnemonic = { nav.navigate(Screen.WalletBackup.route) },
        onNavigate = { nav.navigate(it) },
    )
}

/** The wallet/node page with its agent and five wallet links (tab `node`, and the merged `home`/`agent`). */
@Composable
private fun WalletNodeScreen(go: (String) -> Unit) {
    // Only the agent id is Uri-encoded. Asset symbols go into "asset_detail/" as they are.
    NodeScreen(
        onNavigateToAgentDetail = { go("agent_detail/${Uri.encode(it)}") },
        onNavigateToSwap = { go(Screen.Swap.route) },
        onNavigateToBridge = { go(Screen.Bridge.route) },
        onNavigateToAssetDetail = { go("asset_detail/$it") },
        onNavigateToReceive = { go(Screen.Receive.route) },
        onNavigateToDApp = { go(Screen.DAppBrowser.route) },
    )
}

/** DApp discovery: an entry opens in the in-app browser, its url and title each one encoded segment. */
@Composable
private fun DAppDiscovery(nav: NavHostController) {
    DAppDiscoveryScreen(
        onBack = { nav.popBackStack() },
        onOpenDApp = { url: String, title: String -> nav.navigate("dapp_webview/${Uri.encode(url)}/${Uri.encode(title)}") },
        onOpenWalletConnect = { nav.navigate(Screen.WalletConnect.route) },
    )
}

/**
 * Registers "<prefix>/{coin}" and passes the coin argument to content, using "" when it is absent.
 */
private fun NavGraphBuilder.coinRoute(prefix: String, content: @Composable (String) -> Unit) {
    composable("$prefix/{coin}") { entry -> content(entry.arguments?.getString("coin").orEmpty()) }
}

/** Undoes the form encoding of Screen's createRoute helpers. */
private fun decoded(value: String?): String = URLDecoder.decode(value.orEmpty(), "UTF-8")

/**
 * The text that stands for an absent group or user id in IMChat route arguments.
 */
private const val NONE = "_none_"
