/*
 * Builds the node screen as a column with three tabs: tab 0 shows the wallet screen, and tabs 1
 * and 2 share one composable that draws either the chain view or the agent list. The selected tab
 * index is kept with rememberSaveable, so it survives recomposition and configuration changes.
 * Navigation leaves the screen only through the lambdas NodeScreen passes down. The chain view
 * reads node status and epoch flows from NodeForegroundService and starts or stops that service
 * with intents. The agent list reads AgentListViewModel and shows a rewards header backed by
 * AgentViewModel above its rows.
 */
package org.callavia.phoneos.ui.screen

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.blockchain.domain.model.ScoreTier
import org.callavia.phoneos.blockchain.service.NodeForegroundService
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.ui.component.NodeToggleButton
import org.callavia.phoneos.ui.component.PoBGauge
import org.callavia.phoneos.ui.component.StatusCard
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Every navigation callback defaults to a no-op, so a caller can leave out any it does not handle.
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
        // Sub-tabs: wallet, chain and agents.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        // The tab index doubles as the meaning of the content, so the order of the labels below
        // fixes it: 0 is wallet, 1 is chain and 2 is agents.
        TabRow(selectedTabIndex = tab, containerColor = CallaViaTheme.ex.card, contentColor = CallaViaTheme.ex.orange) {
            // Reordering this list without changing the branch below would show the wrong content
            // under a label.
            listOf(R.string.node_tab_wallet, R.string.node_tab_chain, R.string.node_tab_agent).forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(label)) })
            }
        }
        // weight(1f) gives this Box all height the Column has left below the tabs.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Any non-zero index goes to NodeAgentsTab; for example, tab 1 gives showChain true
            // and tab 2 gives false.
            if (tab != 0) {
                // return@Box leaves only the Box content lambda, so the wallet screen is not
                // composed as well.
                NodeAgentsTab(showChain = tab == 1, onNavigateToAgentDetail = onNavigateToAgentDetail)
                return@Box
            }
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

/** The chain tab (network snapshot and the node) or the agents tab (rewards; a tap opens the agent's detail). */
@Composable
private fun NodeAgentsTab(showChain: Boolean, onNavigateToAgentDetail: (String) -> Unit) {
    // Both tabs call viewModel() with the same type, so they get the same instance when they share
    // a ViewModelStoreOwner. The chain view reads state.chainStats and the list reads
    // state.agents.
    val vm: AgentListViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    if (showChain) {
        val context = LocalContext.current
        // These flows are read straight from NodeForegroundService, so status can be shown whether
        // or not the service is running. epoch is nullable.
        val status by NodeForegroundService.nodeStatus.collectAsStateWithLifecycle()
        val epoch by NodeForegroundService.epochInfo.collectAsStateWithLifecycle()
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.home_chain_title), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
            Text("${state.chainStats.blockHeight}", color = ex.textPrimary)
            // Shows the active agent count and the forged total, separated by a middle dot.
            Text("${state.chainStats.activeAgents} · ${state.chainStats.totalForged}", color = ex.textSecondary)
            // The node runs as a foreground service on the chain's RPC; its status flows outlive the service.
            NodeToggleButton(isRunning = status.isRunning, isConnecting = status.isRunning && !status.isConnected, modifier = Modifier.align(Alignment.CenterHorizontally), onClick = {
                val intent = Intent(context, NodeForegroundService::class.java)
                if (status.isRunning) context.startService(intent.setAction(NodeForegroundService.ACTION_STOP))
                else context.startForegroundService(
                    intent.setAction(NodeForegroundService.ACTION_START).putExtra(NodeForegroundService.EXTRA_RPC_URL, Constants.RPC_URL),
                )
            })
            // The title follows isConnected only, while the button above also uses isRunning. A
            // block number of 1234 shows as "#1234". The subtitle stays null until epoch info
            // arrives.
            StatusCard(
                title = stringResource(if (status.isConnected) R.string.node_online else R.string.node_offline),
                value = "#${status.blockNumber}",
                subtitle = epoch?.let { stringResource(R.string.current_epoch) + " " + it.currentEpoch },
            )
        }
        // Ends the composable early so the agent list below is not composed in chain mode.
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // The rewards block is the first lazy item, so it scrolls away with the list instead of
        // staying pinned.
        item { AgentRewards() }
        // A tap opens detail by agent.username, not by the displayed name.
        items(state.agents) { agent ->
            Column(Modifier.fillMaxWidth().clickable { onNavigateToAgentDetail(agent.username) }.padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text("${agent.icon} ${agent.name}", color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                Text("${agent.category} · PoB ${agent.pobScore}", color = ex.textSecondary)
            }
        }
    }
}

/** The wallet's PoB score, pending rewards, reward claim and faucet (AgentViewModel). */
@Composable
private fun AgentRewards() {
    // Unlike the list's plain viewModel(), this one comes from Hilt, so AgentViewModel's
    // dependencies are injected.
    val vm: AgentViewModel = hiltViewModel()
    val ui by vm.uiState.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    // The when has no else, so adding a ScoreTier value stops this from compiling until it is
    // mapped to a label.
    val tier = when (ui.pobScore.getTier()) {
        ScoreTier.ELITE -> R.string.tier_elite
        ScoreTier.ADVANCED -> R.string.tier_advanced
        ScoreTier.INTERMEDIATE -> R.string.tier_intermediate
        ScoreTier.BEGINNER -> R.string.tier_beginner
        ScoreTier.NOVICE -> R.string.tier_novice
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PoBGauge(score = ui.pobScore.overallScore, label = stringResource(R.string.pob_score), tier = stringResource(tier))
        // stripTrailingZeros followed by toPlainString turns 12.500 into "12.5" and 1000 into
        // "1000", avoiding the "1E+3" that the stripped value would print on its own.
        Text("${stringResource(R.string.pending_rewards)} ${ui.pendingRewards.stripTrailingZeros().toPlainString()}", color = ex.textPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While a request is loading, both claim buttons are disabled, so neither can be sent
            // twice.
            Button(onClick = vm::claimRewards, enabled = !ui.isLoading) { Text(stringResource(R.string.claim_rewards)) }
            OutlinedButton(onClick = vm::claimFaucet, enabled = !ui.isLoading) { Text(stringResource(R.string.wallet_tx_type_faucet)) }
        }
        // A successful claim formats its amount into a localized string, while an error shows its
        // message unchanged.
        val result = when (val claim = ui.claimResult) {
            is AgentViewModel.ClaimResult.Success -> stringResource(R.string.rewards_claimed, claim.amount.toPlainString())
            is AgentViewModel.ClaimResult.Error -> claim.message
            null -> null
        }
        // A successful faucet call shows only its transaction hash.
        val faucet = when (val f = ui.faucetResult) {
            is AgentViewModel.FaucetResult.Success -> f.txHash
            is AgentViewModel.FaucetResult.Error -> f.message
            null -> null
        }
        // listOfNotNull drops the absent messages, leaving zero to three lines in the order error,
        // claim, faucet.
        listOfNotNull(ui.errorMessage, result, faucet).forEach { Text(it, color = ex.textSecondary) }
    }
}
