package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callavia.phoneos.R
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
        // Sub-tabs: wallet, chain and agents.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        TabRow(selectedTabIndex = tab, containerColor = CallaViaTheme.ex.card, contentColor = CallaViaTheme.ex.orange) {
            listOf(R.string.node_tab_wallet, R.string.node_tab_chain, R.string.node_tab_agent).forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(label)) })
            }
        }
        // weight(1f) gives this Box all height the Column has left below the tabs.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            if (tab != 0) {
                NodeAgentsTab(showChain = tab == 1, onNavigateToAgentDetail = onNavigateToAgentDetail)
                return@Box
            }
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

/** The chain tab (network snapshot) or the agents tab (tap opens the agent's detail). */
@Composable
private fun NodeAgentsTab(showChain: Boolean, onNavigateToAgentDetail: (String) -> Unit) {
    val vm: AgentListViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    if (showChain) {
        Column(Modifier.padding(20.dp)) {
            Text(stringResource(R.string.home_chain_title), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
            Text("${state.chainStats.blockHeight}", color = ex.textPrimary)
            Text("${state.chainStats.activeAgents} · ${state.chainStats.totalForged}", color = ex.textSecondary)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(state.agents) { agent ->
            Column(Modifier.fillMaxWidth().clickable { onNavigateToAgentDetail(agent.username) }.padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text("${agent.icon} ${agent.name}", color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                Text("${agent.category} · PoB ${agent.pobScore}", color = ex.textSecondary)
            }
        }
    }
}
