/*
 * Shows one agent with two tabs whose selection lives in AgentDetailViewModel's state: index 0 is
 * the overview and index 1 the chat. The agent is loaded into that view model whenever agentId
 * changes. The chat tab renders AgentChatViewModel's messages and input, and sending passes
 * agentId to the chat view model. Both view models come from viewModel() without Hilt, so they
 * belong to the surrounding ViewModelStoreOwner and outlive recomposition.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** One agent (route `agent_detail/{id}`): its overview, and the chat tab that streams the agent's reply. */
@Composable
fun AgentDetailScreen(agentId: String, onBack: () -> Unit) {
    // Both view models are resolved from the same owner, so detail and chat state survive together
    // and are cleared together.
    val detail: AgentDetailViewModel = viewModel()
    val chat: AgentChatViewModel = viewModel()
    val state by detail.state.collectAsStateWithLifecycle()
    val chatState by chat.state.collectAsStateWithLifecycle()
    // Keyed on agentId, so loadAgent runs again only when the id changes, not on each
    // recomposition.
    LaunchedEffect(agentId) { detail.loadAgent(agentId) }
    val ex = CallaViaTheme.ex

    Column(Modifier.fillMaxSize().background(ex.bg).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.agentchat_back), tint = ex.textPrimary) }
            Text(stringResource(R.string.agent_detail_title), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // The selected tab is read from view-model state, and tapping a tab only calls selectTab;
        // the row changes when that state changes.
        TabRow(selectedTabIndex = state.selectedTab, containerColor = ex.bg, contentColor = ex.orange) {
            listOf(R.string.agent_tab_overview, R.string.agent_tab_chat).forEachIndexed { i, label ->
                Tab(selected = state.selectedTab == i, onClick = { detail.selectTab(i) }, text = { Text(stringResource(label)) })
            }
        }
        val agent = state.agent
        if (state.selectedTab == 0) {
            // The error line shows above the agent. When the agent is null, only the error (if
            // any) appears on the overview.
            state.error?.let { Text(it, color = ex.red) }
            if (agent != null) {
                Text("${agent.icon} ${agent.name}", color = ex.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("${agent.category} · PoB ${agent.pobScore}", color = ex.textSecondary)
                Text(agent.description, color = ex.textPrimary)
                // Starting a chat simply switches to tab 1; no navigation is involved.
                TextButton(onClick = { detail.selectTab(1) }) { Text(stringResource(R.string.agent_start_chat), color = ex.orange) }
            }
            // Returning from the Column lambda early means the chat list and the input row are
            // never composed on the overview tab.
            return@Column
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying rows by message id keeps each row's identity while the reply streams in. A
            // message with empty content shows the thinking placeholder until text arrives.
            items(chatState.messages, key = { it.id }) { message ->
                Text(
                    message.content.ifEmpty { stringResource(R.string.agentchat_thinking) },
                    color = if (message.isUser) ex.orange else ex.textPrimary,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The input text lives in the chat view model, and every keystroke goes through
            // setInput.
            OutlinedTextField(
                chatState.inputText, chat::setInput, modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.agentchat_input_placeholder)) },
            )
            // The button is disabled while a send is in progress, so a second message cannot start
            // while the reply is still streaming.
            TextButton(onClick = { chat.sendMessage(agentId) }, enabled = !chatState.isSending) {
                Text(stringResource(R.string.agentchat_send), color = ex.orange)
            }
        }
    }
}
