/*
 * Builds a dark screen with a scrollable tab row on top and, below it, the one tab screen matching
 * a remembered selected index. The tab titles, four or five depending on includeWallet, map by
 * position to the branches of the when block, so both lists must stay in the same order. Three
 * callbacks (summon, human detail, vault detail) are built once per context and shared by several
 * tabs; each starts an activity with an id extra. The wallet tab only forwards the caller's
 * navigation callbacks, and a private modifier places the selection indicator under the chosen
 * tab.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.data.MarketRow
import org.callavia.phoneos.dex.tabs.DigitalHumanHubScreen
import org.callavia.phoneos.dex.tabs.MarketScreen
import org.callavia.phoneos.dex.tabs.TradingScreen
import org.callavia.phoneos.dex.tabs.VaultScreen
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.ui.screen.WalletTabScreen

@Composable
fun ProbeDexTabScreen(
    onNavigateToSwap: () -> Unit = {},
    onNavigateToBridge: () -> Unit = {},
    onNavigateToAssetDetail: (String) -> Unit = {},
    onNavigateToReceive: () -> Unit = {},
    onNavigateToDApp: () -> Unit = {},
    onSummonDigitalHuman: ((String?) -> Unit)? = null,
    includeWallet: Boolean = true,
) {
    // Index into tabs, starting at the first tab; it changes on a tab click and also when a market
    // row is clicked, which jumps to index 2.
    var selectedTab by remember { mutableStateOf(0) }
    val context = LocalContext.current

    // Index 4 can be selected by a tab click only when includeWallet adds the fifth title.
    val tabs = if (includeWallet)
        listOf("数字人", "行情", "交易", "Vault", "钱包")
    else
        listOf("数字人", "行情", "交易", "Vault")

    // A caller-supplied callback is used as given; otherwise the default opens the picker for a
    // null or blank id, and the trading room with that id as "human_id" for any other id.
    // remember(context) keeps the same lambda until the context changes.
    val onSummon: (String?) -> Unit = onSummonDigitalHuman ?: remember(context) {
        { humanId: String? ->
            if (humanId.isNullOrBlank()) {
                context.startActivity(Intent(context, SummonPickerActivity::class.java))
            } else {
                context.startActivity(
                    Intent(context, TradingRoomActivity::class.java)
                        .putExtra("human_id", humanId),
                )
            }
        }
    }
    // Shared by the hub and vault tabs, so both open the same detail activity for a given human
    // id.
    val onOpenHumanDetail = remember(context) {
        { humanId: String ->
            context.startActivity(
                Intent(context, HumanDetailActivity::class.java)
                    .putExtra("human_id", humanId),
            )
        }
    }
    // Used both as the hub's onOpenVault and as the vault tab's onFollow, so following a vault
    // opens its detail activity.
    val onOpenVault = remember(context) {
        { vaultId: String ->
            context.startActivity(
                Intent(context, VaultDetailActivity::class.java)
                    .putExtra("vault_id", vaultId),
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProbeDexTokens.bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScrollableTabRow(
            selectedTabIndex = selectedTab,
            // Long-pressing the tab row opens the DEX showcase.
            modifier = Modifier.pointerInput(Unit) {
                // The long-press detector is attached to the whole row, not to single tabs.
                detectTapGestures(
                    onLongPress = {
                        context.startActivity(Intent(context, DexShowcaseActivity::class.java))
                    },
                )
            },
            containerColor = ProbeDexTokens.bgDark,
            contentColor = ProbeDexTokens.orange,
            edgePadding = 16.dp,
            indicator = { tabPositions ->
                if (selectedTab < tabPositions.size) {
                    // Drawn only when selectedTab is within the measured tab positions, so an
                    // index beyond them draws no indicator instead of failing the list lookup.
                    Box(
                        Modifier
                            .tabIndicatorOffset(tabPositions[selectedTab])
                            .height(3.dp)
                            .background(ProbeDexTokens.orange, RoundedCornerShape(2.dp)),
                    )
                }
            },
            divider = {},
        ) {
            // Each title's list index is the value written to selectedTab when its tab is clicked.
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    selectedContentColor = ProbeDexTokens.orange,
                    unselectedContentColor = Color.White.copy(alpha = 0.5f),
                ) {
                    // The selected title is drawn ExtraBold and the others Medium, on top of the
                    // color change that Tab applies.
                    Text(
                        text = title,
                        modifier = Modifier.padding(vertical = 12.dp),
                        fontSize = 14.sp,
                        fontWeight = if (selectedTab == index) FontWeight.ExtraBold else FontWeight.Medium,
                    )
                }
            }
        }

        // weight(1f) gives the content area all the height left after the tab row.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            when (selectedTab) {
                0 -> DigitalHumanHubScreen(
                    onSummon = onSummon,
                    onOpenVault = onOpenVault,
                    onOpenHumanDetail = onOpenHumanDetail,
                    dark = true,
                )
                // A row click does not pass the row along; it only switches to the trading tab.
                // Asking a human opens the trading room with both the human id and the symbol, and
                // summoning passes null, which opens the picker under the default callback.
                1 -> MarketScreen(
                    onSummon = { onSummon(null) },
                    onRowClick = { _: MarketRow -> selectedTab = 2 },
                    onAskHuman = { humanId, symbol ->
                        context.startActivity(
                            Intent(context, TradingRoomActivity::class.java)
                                .putExtra("human_id", humanId)
                                .putExtra("symbol", symbol),
                        )
                    },
                    onWatch = {
                        context.startActivity(
                            Intent(context, WatchAlertActivity::class.java),
                        )
                    },
                    dark = true,
                )
                // Passes a fixed, non-blank id, so the default callback goes straight to the
                // trading room rather than the picker.
                2 -> TradingScreen(
                    onGoAdopt = { onSummon("xiaocheng") },
                    embedded = true,
                )
                3 -> VaultScreen(
                    onFollow = onOpenVault,
                    onOpenHuman = onOpenHumanDetail,
                    dark = true,
                )
                4 -> WalletTabScreen(
                    onNavigateToSwap = onNavigateToSwap,
                    onNavigateToBridge = onNavigateToBridge,
                    onNavigateToAssetDetail = onNavigateToAssetDetail,
                    onNavigateToReceive = onNavigateToReceive,
                    onNavigateToDApp = onNavigateToDApp,
                )
            }
        }
    }
}

/**
 * Fills the row width, then wrapContentSize lets the indicator keep its own size pinned
 * bottom-left, and the offset and width line it up with the tab. For a tab at left 120dp and width
 * 80dp, the bar spans 120dp to 200dp along the row's bottom edge.
 */
@Composable
private fun Modifier.tabIndicatorOffset(position: TabPosition): Modifier =
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = position.left)
        .width(position.width)
