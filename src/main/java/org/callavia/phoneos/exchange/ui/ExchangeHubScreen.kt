/*
 * Shows the exchange section as a swipeable set of six pages under a scrollable row of labelled
 * tabs. A single pager state drives both halves: swiping changes its current page, which restyles
 * the tabs and moves the indicator, and tapping a tab animates the pager to that page. The screen
 * performs no navigation itself. The assets, prediction and quant pages turn their actions into
 * route strings and pass them to the caller through onNavigate.
 */
package org.callavia.phoneos.exchange.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ui.account.AccountAssetsScreen
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingScreen
import org.callavia.phoneos.exchange.ui.prediction.PredictionTopScreen
import org.callavia.phoneos.exchange.ui.quant.QuantScreen
import org.callavia.phoneos.exchange.ui.spot.SpotTradingScreen
import org.callavia.phoneos.exchange.ui.wind.WindScreen
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 交易所主入口：顶部可横滚 Tab 栏 + HorizontalPager，共 6 页。
 *
 * - index 0 资产：[AccountAssetsScreen]，各资金入口通过 [onNavigate] 路由
 * - index 1 预测：[PredictionTopScreen]
 * - index 2 现货：[SpotTradingScreen]
 * - index 3 跟单：[WindScreen]
 * - index 4 量化：[QuantScreen]
 * - index 5 合约：[FuturesTradingScreen]
 */
@Composable
fun ExchangeHubScreen(
    onNavigate: (String) -> Unit = {},
) {
    // The page count is fixed at 6. It must stay equal to the size of tabLabels and to the number
    // of when branches below, or tabs and pages will no longer line up.
    val pagerState = rememberPagerState(pageCount = { 6 })
    // The scope is needed because animateScrollToPage is a suspend function and the tab onClick is
    // not. The scope is tied to this composition, so a scroll still running is cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    // Tab 顺序「资产 / 预测 / 现货 / 跟单 / 量化 / 合约」，与 HorizontalPager 页序一致
    val tabLabels = listOf(
        stringResource(R.string.exchange_tab_assets),
        stringResource(R.string.exchange_tab_prediction),
        stringResource(R.string.exchange_tab_spot),
        stringResource(R.string.exchange_tab_wind),
        stringResource(R.string.exchange_tab_quant),
        stringResource(R.string.exchange_tab_futures),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
    ) {
        ScrollableTabRow(
            selectedTabIndex = pagerState.currentPage,
            containerColor = CallaViaTheme.ex.card,
            contentColor = CallaViaTheme.ex.orange,
            edgePadding = ExchangeStyle.Spacing.md,
            indicator = { tabPositions ->
                if (pagerState.currentPage < tabPositions.size) {
                    // The indicator is drawn only when the current page has a matching tab
                    // position, so tabPositions is never indexed past its end.
                    TabRowDefaults.SecondaryIndicator(
                        Modifier.tabIndicatorOffset(tabPositions[pagerState.currentPage]),
                        height = 2.dp,
                        color = CallaViaTheme.ex.orange,
                    )
                }
            },
            divider = {},
        ) {
            // Each tab's list index is also the page index given to animateScrollToPage, so
            // reordering tabLabels means reordering the pager branches too.
            tabLabels.forEachIndexed { index, label ->
                val selected = pagerState.currentPage == index
                Tab(
                    selected = selected,
                    // 点击 Tab 时动画滚动到对应页
                    onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                ) {
                    // Weight and colour repeat the selected test: with currentPage 2, the third
                    // label is bold orange and all the others are normal and secondary.
                    Text(
                        text = label,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = ExchangeStyle.Spacing.md),
                        fontSize = ExchangeStyle.Type.bodySmall,
                        fontWeight = if (pagerState.currentPage == index) FontWeight.Bold else FontWeight.Normal,
                        color = if (pagerState.currentPage == index) {
                            CallaViaTheme.ex.orange
                        } else {
                            CallaViaTheme.ex.textSecondary
                        },
                    )
                }
            }
        }

        // The when has no else branch, so a page number outside 0 to 5 would render an empty page.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            when (page) {
                // Each route is a fixed prefix, a slash and the coin, so depositing coin "BTC"
                // produces "deposit/BTC". The back button is hidden and onBack does nothing
                // because the page sits inline in the pager.
                0 -> {
                    // 资产：各资金入口的路由交给父级 onNavigate
                    AccountAssetsScreen(
                        onBack = { /* 作为 Tab 页内联时无返回 */ },
                        onNavigateDeposit = { coin -> onNavigate("deposit/$coin") },
                        onNavigateWithdraw = { coin -> onNavigate("withdraw/$coin") },
                        onNavigateInternalTransfer = { coin -> onNavigate("internal_transfer/$coin") },
                        onNavigateFiatTransfer = { coin -> onNavigate("fiat_transfer/$coin") },
                        onNavigateC2CTransfer = { coin -> onNavigate("c2c_transfer/$coin") },
                        onNavigateTxHistory = { coin -> onNavigate("tx_history/$coin") },
                        showBackButton = false,
                    )
                }
                // Opening the World Cup view sends the fixed route "world_cup" with no parameter.
                1 -> {
                    // 预测
                    PredictionTopScreen(onOpenWorldCup = { onNavigate("world_cup") })
                }
                // The spot, copy-trading and futures pages get no callbacks, so they cannot
                // trigger navigation through onNavigate.
                2 -> {
                    // 现货
                    SpotTradingScreen()
                }
                3 -> {
                    // 跟单
                    WindScreen()
                }
                // The KYC request is forwarded as the fixed route "kyc_real_verify".
                4 -> {
                    // 量化
                    QuantScreen(
                        onNavigateToKyc = { onNavigate("kyc_real_verify") },
                    )
                }
                5 -> {
                    // 合约
                    FuturesTradingScreen()
                }
            }
        }
    }
}
