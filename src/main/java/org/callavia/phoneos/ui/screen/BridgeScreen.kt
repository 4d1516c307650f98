/*
 * Renders the bridge form entirely from BridgeViewModel's uiState and sends every edit back
 * through the view model's setters, so the screen keeps no state of its own apart from scroll
 * positions. Chain picks, the amount and the recipient go out through setSourceChain,
 * setSourceAmount, setDestChain and setRecipient. The quote, error and info messages that the view
 * model then publishes are shown here. ChainChips draws one selectable pill per chain and reports
 * taps upward, and the confirm button hands off to confirmAndSubmit once a quote exists.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.R
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** Bridge: source chain and amount, destination chain and recipient, the quote, then confirm. */
@Composable
fun BridgeScreen(
    onBack: () -> Unit,
    viewModel: BridgeViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so updates stop arriving while the screen is below STARTED,
    // and each new state recomposes the whole column.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    // Only chains flagged isEvm are offered, and the same filtered list feeds both the source and
    // destination pickers; it is filtered again on every recomposition.
    val chains = ChainConfig.ALL_CHAINS.filter { it.isEvm }

    // The scroll modifier comes before padding, so the 16 dp inset scrolls with the content rather
    // than staying fixed around it.
    Column(Modifier.fillMaxSize().background(ex.bg).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back), tint = ex.textPrimary) }
            Text(stringResource(R.string.bridge_title), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(stringResource(R.string.bridge_from), color = ex.textSecondary, fontSize = 12.sp)
        // The highlighted chip is matched against ui.sourceChain; a pick is forwarded as is, so
        // any check against the destination chain is left to the view model.
        ChainChips(chains, ui.sourceChain) { viewModel.setSourceChain(it) }
        // Each keystroke is forwarded unchanged; the decimal keyboard only suggests input, so any
        // text can still reach setSourceAmount.
        OutlinedTextField(
            value = ui.sourceAmount, onValueChange = { viewModel.setSourceAmount(it) }, singleLine = true,
            suffix = { Text(ui.sourceSymbol) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        Text(stringResource(R.string.bridge_to), color = ex.textSecondary, fontSize = 12.sp)
        ChainChips(chains, ui.destChain) { viewModel.setDestChain(it) }
        OutlinedTextField(
            value = ui.recipient, onValueChange = { viewModel.setRecipient(it) }, singleLine = true,
            label = { Text(stringResource(R.string.bridge_recipient_label)) }, modifier = Modifier.fillMaxWidth(),
        )
        // The quote card appears only while ui.quote is non-null, and the same null check gates
        // the confirm button below.
        ui.quote?.let { q ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ex.card)
                    .border(1.dp, ex.cardBorder, RoundedCornerShape(14.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(stringResource(R.string.bridge_route_label) + " " + q.routeLabel, color = ex.textPrimary, fontSize = 13.sp)
                Text(stringResource(R.string.bridge_fee_receive) + " " + q.receiveAmountDisplay, color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.bridge_service_fee) + " " + q.serviceFeeDisplay, color = ex.textSecondary, fontSize = 12.sp)
                // The low and high seconds are format arguments to the string resource, so its
                // placeholders must take them in that order.
                Text(stringResource(R.string.bridge_eta_range_seconds, q.etaRangeLow, q.etaRangeHigh), color = ex.textSecondary, fontSize = 12.sp)
            }
        }
        // This line follows isLoading while the button follows isSubmitting; the two flags are
        // read independently.
        if (ui.isLoading) Text(stringResource(R.string.bridge_submitting), color = ex.textSecondary, fontSize = 12.sp)
        ui.errorMessage?.let { Text(it, color = ex.red, fontSize = 12.sp) }
        ui.infoMessage?.let { Text(it, color = ex.orange, fontSize = 13.sp) }
        // The completion callback is empty, so after confirming, the screen changes only through
        // what the view model publishes in uiState. The button needs a quote and no submission in
        // progress, which blocks a second tap while one runs.
        Button(
            onClick = { viewModel.confirmAndSubmit {} },
            enabled = ui.quote != null && !ui.isSubmitting,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ex.orange, contentColor = Color.White),
        ) { Text(stringResource(R.string.bridge_step_confirm)) }
    }
}

/**
 * Lays out one rounded pill per chain in a row that scrolls sideways when the names do not fit.
 */
@Composable
private fun ChainChips(chains: List<ChainConfig.Chain>, selected: ChainConfig.Chain?, onPick: (ChainConfig.Chain) -> Unit) {
    val ex = CallaViaTheme.ex
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        chains.forEach { chain ->
            val active = chain.key == selected?.key
            Text(
                chain.name, fontSize = 12.sp, color = if (active) Color.White else ex.textPrimary,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(if (active) ex.orange else ex.card)
                    .border(1.dp, ex.cardBorder, RoundedCornerShape(50)).clickable { onPick(chain) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}
