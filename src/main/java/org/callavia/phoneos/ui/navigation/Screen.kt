/*
 * Defines every navigation destination as one object of a sealed hierarchy, each carrying a route
 * string, a title string resource and a pair of icons for the selected and unselected states.
 * Routes containing braces are patterns whose placeholders must be filled before navigating, and
 * the createRoute helpers do that by URL-encoding each argument into its own path segment. Titles
 * and icons are shared widely between objects, so only the route tells two destinations apart. The
 * companion's tabs list picks out the five bottom-bar objects from the rest.
 */
package org.callavia.phoneos.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.ui.graphics.vector.ImageVector

import java.net.URLEncoder

import org.callavia.phoneos.R

/**
 * Sealed class representing all navigation destinations.
 * 5 bottom tabs: Trade, Social, ProAI, Node, Mine
 * Sub-pages for wallet operations, DApp browser, settings, and exchange.
 */
sealed class Screen(
    val route: String,
    val titleRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    // ── 5 Bottom Tabs ──
    data object Trade : Screen("trade", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart)
    /**
     * Each tab object pairs a filled icon for the selected state with the outlined variant of the
     * same glyph for the unselected state.
     */
    data object Social : Screen("social", R.string.nav_social, Icons.Filled.Hub, Icons.Outlined.Hub)
    data object ProAI : Screen("proai", R.string.nav_proai, Icons.Filled.AutoAwesome, Icons.Outlined.AutoAwesome)
    data object Node : Screen("node", R.string.nav_node, Icons.Filled.Dns, Icons.Outlined.Dns)
    data object Mine : Screen("mine", R.string.nav_mine, Icons.Filled.AccountCircle, Icons.Outlined.AccountCircle)

    // Deprecated tabs (not part of the bottom nav)
    @Deprecated("DApp browser merged into other tabs")
    data object DApp : Screen("dapp", R.string.nav_dapp, Icons.Filled.Language, Icons.Outlined.Language)

    /**
     * Dex shares Trade's title resource and both icons, so the two differ only in route, "dex"
     * versus "trade".
     */
    @Deprecated("Renamed to Trade")
    data object Dex : Screen("dex", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart)

    /**
     * Home reuses the Dns icons that the Node tab also uses.
     */
    @Deprecated("Merged into Node tab as sub-tab")
    data object Home : Screen("home", R.string.nav_home, Icons.Filled.Dns, Icons.Outlined.Dns)

    @Deprecated("Merged into Node tab as sub-tab")
    data object Agent : Screen("agent", R.string.nav_agent, Icons.Filled.Psychology, Icons.Outlined.Psychology)

    // ── Sub-pages ──
    data object Wallet : Screen("wallet", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    /**
     * This and most wallet sub-pages below reuse the nav_wallet title, so a title lookup alone
     * cannot say which page is showing.
     */
    data object AddressBinding : Screen("address_binding", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    data object Kyc : Screen("kyc_real_verify", R.string.nav_wallet, Icons.Filled.Verified, Icons.Outlined.Verified)
    data object UnbindWallet : Screen("unbind_wallet", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    /**
     * The {symbol} placeholder has no createRoute helper here, so the caller substitutes it
     * directly, for example "asset_detail/BTC".
     */
    data object AssetDetail : Screen("asset_detail/{symbol}", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    data object Swap : Screen("swap", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    data object Bridge : Screen("bridge", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    data object ExchangeWallet : Screen("exchange_wallet", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    /**
     * The route has a required path segment for the symbol and a query-style chainKey argument
     * after "?", which gives two argument shapes in one pattern.
     */
    data object Send : Screen("send/{symbol}?chainKey={chainKey}", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    data object Receive : Screen("receive", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    data object WalletBackup : Screen("wallet_backup", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    /**
     * Chat has the plain route "chat" and is a separate destination from IMChat further down, even
     * though both use the Chat icons.
     */
    data object Chat : Screen("chat", R.string.nav_chat, Icons.Filled.Chat, Icons.Outlined.Chat)

    /**
     * The four account pages all use the nav_settings title and tell themselves apart only by
     * route and icon.
     */
    data object AccountAssets : Screen("account_assets", R.string.nav_settings, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet)
    data object AccountRewards : Screen("account_rewards", R.string.nav_settings, Icons.Filled.Settings, Icons.Outlined.Settings)
    data object AccountNews : Screen("account_news", R.string.nav_settings, Icons.Filled.Dns, Icons.Outlined.Dns)
    data object AccountInvite : Screen("account_invite", R.string.nav_settings, Icons.Filled.Hub, Icons.Outlined.Hub)

    // DApp
    data object DAppBrowser : Screen("dapp_browser", R.string.nav_wallet, Icons.Filled.Language, Icons.Outlined.Language)
    /**
     * Both placeholders are single path segments, so a value put into them must not carry a bare
     * "/". The createRoute helpers below use URLEncoder for that.
     */
    data object DAppWebView : Screen("dapp_webview/{url}/{title}", R.string.nav_wallet, Icons.Filled.Language, Icons.Outlined.Language)
    data object WalletConnect : Screen("walletconnect", R.string.nav_wallet, Icons.Filled.Hub, Icons.Outlined.Hub)

    // Settings
    data object Settings : Screen("settings", R.string.nav_settings, Icons.Filled.Settings, Icons.Outlined.Settings)

    // Exchange Bridge
    data object ExchangeAccount : Screen("exchange_account", R.string.nav_settings, Icons.Filled.Settings, Icons.Outlined.Settings)

    // Social: User Profile (view any user's profile)
    data object UserProfile : Screen("user_profile/{address}", R.string.nav_social, Icons.Filled.Hub, Icons.Outlined.Hub) {
        /**
         * URLEncoder turns "/" into "%2F" and a space into "+", so "a/b c" becomes
         * "user_profile/a%2Fb+c". The reader of the argument has to decode with the same form
         * rules to get the original address back.
         */
        fun createRoute(address: String): String {
            val safeAddress = URLEncoder.encode(address, "UTF-8")
            return "user_profile/$safeAddress"
        }
    }

    // Social: Friend list
    data object FriendList : Screen("friend_list", R.string.nav_social, Icons.Filled.Hub, Icons.Outlined.Hub)

    // Social: Group detail
    data object GroupDetail : Screen("group_detail/{groupId}", R.string.nav_social, Icons.Filled.Hub, Icons.Outlined.Hub) {
        /**
         * This works the same way as UserProfile: "g 1" yields "group_detail/g+1", so the id
         * always stays a single segment.
         */
        fun createRoute(groupId: String): String {
            val safeId = URLEncoder.encode(groupId, "UTF-8")
            return "group_detail/$safeId"
        }
    }

    // Privacy IM
    data object IMChat : Screen(
        "im_chat/{conversationId}/{groupId}/{userId}/{title}/{convType}",
        R.string.nav_social, Icons.Filled.Chat, Icons.Outlined.Chat
    ) {
        /**
         * All five placeholders are path segments and none may be empty, so every argument is
         * turned into non-empty text before the route is joined.
         */
        fun createRoute(conversationId: String, groupId: String?, userId: String?, title: String, convType: Int): String {
            val safeConvId = URLEncoder.encode(conversationId, "UTF-8")
            // A null group or user id is written as the text "_none_", which passes through
            // URLEncoder unchanged. The reader must map it back to null, and a real id spelled
            // "_none_" reads the same as a null one.
            val safeGroupId = URLEncoder.encode(groupId ?: "_none_", "UTF-8")
            val safeUserId = URLEncoder.encode(userId ?: "_none_", "UTF-8")
            val safeTitle = URLEncoder.encode(title, "UTF-8")
            // convType is an Int, so it is written without encoding. For example, ("c1", null,
            // "u9", "Hi there", 1) gives "im_chat/c1/_none_/u9/Hi+there/1".
            return "im_chat/$safeConvId/$safeGroupId/$safeUserId/$safeTitle/$convType"
        }
    }

    // Quantitative Trading
    data object QuantStrategy : Screen(
        "quant_strategy", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )

    /**
     * The quant and trade-module pages share the nav_trade title and ShowChart icons with the
     * Trade tab.
     */
    data object QuantDashboard : Screen(
        "quant_dashboard", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )

    // ── Trade Module Pages ──
    data object SpotTrading : Screen(
        "spot_trading", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )
    data object FuturesTrading : Screen(
        "futures_trading", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )
    /**
     * Prediction has its own title and Casino icons, and its route "prediction_top" does not match
     * the object name. It is separate from PredictionMarket, whose route is "prediction_market".
     */
    data object Prediction : Screen(
        "prediction_top", R.string.nav_prediction, Icons.Filled.Casino, Icons.Outlined.Casino
    )
    data object P2PTrading : Screen(
        "p2p_trading", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )
    /**
     * PredictionMarket keeps the generic Trade title and icons, unlike Prediction above.
     */
    data object PredictionMarket : Screen(
        "prediction_market", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )
    data object EarnScreen : Screen(
        "earn", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )
    data object GridTrading : Screen(
        "grid_trading", R.string.nav_trade, Icons.Filled.ShowChart, Icons.Outlined.ShowChart
    )
    /**
     * ProAISettings shares the ProAI tab's title and icons and differs from it only by route.
     */
    data object ProAISettings : Screen(
        "proai_settings", R.string.nav_proai, Icons.Filled.AutoAwesome, Icons.Outlined.AutoAwesome
    )

    /**
     * Only the five tab objects go into tabs. The deprecated objects and all sub-pages are left
     * out of it.
     */
    companion object {
        /**
         * The 5 bottom navigation tabs. Built on first use: when a tab object is the first of Screen to be touched,
         * Screen's static setup runs inside that object's own, and an eager list would hold null for it.
         */
        val tabs: List<Screen> by lazy { listOf(Trade, Social, ProAI, Node, Mine) }
    }
}
