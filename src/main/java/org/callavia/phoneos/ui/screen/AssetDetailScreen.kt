/*
 * Renders AssetDetailViewModel's uiState for one symbol. load runs when the symbol changes, and
 * the bookmark star and time-window chips call back into the view model, which publishes new
 * state. Of the four action buttons, only send needs a chain: it uses the breakdown row with the
 * largest pct, and sendChainKey maps that row's slug to the send route's chain key. The chain
 * breakdown and the activity list are plain rows inside one vertically scrolling Column, so every
 * row is composed at once.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.R
import org.callavia.phoneos.dex.components.Sparkline
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.wallet.AssetDetailViewModel

/**
 * One asset of the wallet (route `asset_detail/{symbol}`): its total over all chains, 24 h change
 * and 7-day line, the send/receive/swap/bridge actions, its share per chain and recent activity.
 */
@Composable
fun AssetDetailScreen(
    symbol: String,
    onBack: () -> Unit,
    onNavigateToSend: (symbol: String, chainKey: String) -> Unit,
    onNavigateToSwap: () -> Unit,
    onNavigateToBridge: () -> Unit,
    onNavigateToReceive: () -> Unit,
    viewModel: AssetDetailViewModel = hiltViewModel(),
) {
    // Keyed on symbol, so the asset loads again only when a different symbol is shown.
    LaunchedEffect(symbol) { viewModel.load(symbol) }
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    // Send goes out on the chain that holds the largest share of the asset.
    val sendChain = ui.chains.maxByOrNull { it.pct }?.chainSlug

    // sendChain is null when the breakdown is empty, and maxByOrNull keeps the first row when two
    // rows tie on pct.
    Column(Modifier.fillMaxSize().background(ex.bg).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.action_back), tint = ex.textPrimary) }
            // The uppercase symbol is only for display. load and the send route receive the symbol
            // as passed in.
            Text("${ui.name} (${symbol.uppercase()})", color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IconButton(onClick = viewModel::toggleBookmark) {
                Icon(if (ui.bookmarked) Icons.Filled.Star else Icons.Outlined.StarBorder, null, tint = if (ui.bookmarked) ex.orange else ex.textSecondary)
            }
        }
        // While loading, a placeholder replaces the balance, but the 24 h change line below is
        // still drawn.
        if (ui.loading) Text(stringResource(R.string.assetdetail_loading_balance), color = ex.textSecondary, fontSize = 13.sp)
        else Text("${ui.displayBalance} ${symbol.uppercase()}", color = ex.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(ui.change24hLabel, color = if (ui.changePositive) ex.green else ex.red, fontSize = 13.sp)
        // The sparkline is drawn only with at least two points, which a line needs. The 7-day
        // values are converted to Float for it.
        if (ui.sparkline7d.size > 1) Sparkline(ui.sparkline7d.map { it.toFloat() }, width = 320.dp, height = 80.dp, up = ui.changePositive)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is active when its key equals ui.timeWindow. Tapping "1w", for example, calls
            // setTimeWindow("1w").
            TIME_WINDOWS.forEach { (window, label) ->
                val active = window == ui.timeWindow
                Text(
                    stringResource(label), fontSize = 12.sp, color = if (active) Color.White else ex.textPrimary,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (active) ex.orange else ex.card)
                        .clickable { viewModel.setTimeWindow(window) }.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Send does nothing when sendChain is null. Example: rows eth at 60 and probe at 40
            // pick "eth", which sendChainKey turns into "ethereum".
            val actions = listOf(
                R.string.assetdetail_action_send to { if (sendChain != null) onNavigateToSend(symbol, sendChainKey(sendChain)) },
                R.string.assetdetail_action_receive to onNavigateToReceive,
                R.string.assetdetail_action_swap to onNavigateToSwap,
                R.string.assetdetail_action_bridge to onNavigateToBridge,
            )
            // Equal weights split the row width between the four buttons, and maxLines keeps each
            // label on one line.
            actions.forEach { (label, action) ->
                Button(
                    onClick = action, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = ex.orange, contentColor = Color.White),
                ) { Text(stringResource(label), fontSize = 12.sp, maxLines = 1) }
            }
        }
        // The network count is the number of breakdown rows.
        Text(
            stringResource(R.string.assetdetail_chain_breakdown) + " · " + stringResource(R.string.assetdetail_network_count_fmt, ui.chains.size),
            color = ex.textSecondary, fontSize = 12.sp,
        )
        // Rows appear in the order the view model lists them, each with a coloured badge holding
        // the chain's native symbol.
        ui.chains.forEach { chain ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ex.card).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(28.dp).clip(CircleShape).background(chain.color), contentAlignment = Alignment.Center) {
                    Text(chain.nativeSymbol, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(chain.chainLabel, color = ex.textPrimary, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(chain.amount, color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    // pct is shown as it is with "%" appended, so a value of 60 reads "60%".
                    Text("${chain.pct}%", color = ex.textSecondary, fontSize = 11.sp)
                }
            }
        }
        // The activity heading appears only when there is at least one item.
        if (ui.activity.isNotEmpty()) Text(stringResource(R.string.assetdetail_recent_activity), color = ex.textSecondary, fontSize = 12.sp)
        ui.activity.forEach { item ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ex.card).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.title, color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text("${item.chainSymbol} · ${item.counterparty} · ${item.whenLabel}", color = ex.textSecondary, fontSize = 11.sp)
                }
                // The amount is green when the item is marked positive and red otherwise.
                Text(item.amountLabel, color = if (item.positive) ex.green else ex.red, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Each pair is the key passed to setTimeWindow and the label resource for its chip. List order is
 * chip order.
 */
private val TIME_WINDOWS = listOf(
    "1d" to R.string.assetdetail_window_1d,
    "1w" to R.string.assetdetail_window_1w,
    "1m" to R.string.assetdetail_window_1m,
    "6m" to R.string.assetdetail_window_6m,
    "all" to R.string.assetdetail_window_all,
)

/** The send route's chain key (a ChainConfig key) for a chain slug of the breakdown. */
private fun sendChainKey(slug: String): String = when (slug) {
    "probe" -> "mainnet"
    "eth" -> "ethereum"
    "btc" -> "bitcoin"
    else -> slug
}
