/*
 * Renders a vertically scrolling quant-trading dashboard driven by one state flow from
 * QuantDashboardViewModel, and forwards every user action back to that view model. From top to
 * bottom it shows status banners, trading-pair chips, the balance and investment amount, cards for
 * strategies running on the selected pair, a selectable list of strategy types, and a start
 * button. The chosen strategy type is the only value held locally in composition; everything else
 * comes from view-model state, so the screen recomposes on each emission. Starting a strategy
 * clears the local choice, which hides the start button again.
 */
package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Builds the full dashboard column from the current view-model state; the default viewModel is
 * obtained through Hilt for the current navigation destination.
 */
@Composable
fun QuantDashboardScreen(
    onBack: () -> Unit = {},
    viewModel: QuantDashboardViewModel = hiltViewModel(),
) {
    // collectAsState subscribes to the view model's state, and each new emission recomposes this
    // whole column.
    val state by viewModel.state.collectAsState()
    // Holds the chosen strategy type as UI-only state. It starts at null, meaning no type is
    // chosen and no start button is shown. Because it is held with remember and not
    // rememberSaveable, it is lost on configuration change.
    var selectedType by remember { mutableStateOf<String?>(null) }

    // The outer column scrolls as one unit. The LazyRow nested inside scrolls horizontally, so
    // there are no nested scrollers in the same direction.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
            .verticalScroll(rememberScrollState()),
    ) {
        // Each of the three banners below renders only when its message is non-null. They do not
        // exclude each other, so success, warning and error can all show at once, stacked in that
        // order.
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // ── Success Message ──
        state.successMessage?.let { msg ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.green.copy(alpha = 0.1f)),
            ) {
                Text(msg, modifier = Modifier.padding(ExchangeStyle.Spacing.md), color = CallaViaTheme.ex.green, fontSize = ExchangeStyle.Type.bodySmall)
            }
        }

        // ── Warning Message ──
        state.warningMessage?.let { msg ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.orange.copy(alpha = 0.1f)),
            ) {
                // The warning banner uses caption size, smaller than the success and error
                // banners, which use bodySmall.
                Text(msg, modifier = Modifier.padding(ExchangeStyle.Spacing.md), color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption)
            }
        }

        // ── Error Message ──
        state.errorMessage?.let { msg ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.red.copy(alpha = 0.1f)),
            ) {
                Text(msg, modifier = Modifier.padding(ExchangeStyle.Spacing.md), color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.bodySmall)
            }
        }

        // ── Pair Selector ──
        Text(
            stringResource(R.string.quant_select_pair),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.bodySmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp),
        )
        // Draws one chip per available symbol and highlights the chip equal to selectedSymbol.
        // Tapping a chip only calls selectSymbol, so the highlight moves once the view model emits
        // the new selection. An empty symbol list yields an empty row.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No key is passed, so items are tracked by position in availableSymbols.
            items(state.availableSymbols) { sym ->
                SymbolChip(sym, sym == state.selectedSymbol) { viewModel.selectSymbol(sym) }
            }
        }

        // ── Available Balance + Investment Amount ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(stringResource(R.string.quant_available_shkd), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
                // String.format uses the default locale and rounds to two decimals: 1234.5 shows
                // as "1234.50", and some locales print a decimal comma.
                Text(
                    String.format("%.2f", state.shkdAvailable),
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The field is fully controlled: it shows state.investmentAmount, and every edit goes
            // through updateInvestmentAmount, so typed text appears only if the view model writes
            // it back. The decimal keyboard is only a hint and does not filter pasted text.
            OutlinedTextField(
                value = state.investmentAmount,
                onValueChange = { viewModel.updateInvestmentAmount(it) },
                modifier = Modifier.width(150.dp),
                label = { Text("Amount") },
                trailingIcon = { Text("SHKD") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
            )
        }

        // ── Running Strategies for Current Pair ──
        if (state.strategies.isNotEmpty()) {
            // This header and the cards below appear only when the strategies list is non-empty.
            Text(
                stringResource(R.string.quant_running_strategies_format, state.selectedSymbol),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp, end = 0.dp, top = 12.dp, bottom = 8.dp),
            )
            // The stop callback calls stopStrategy() with no argument, and pause/resume passes
            // only the action string to toggleStrategy. The card's strategy itself is never handed
            // to the view model.
            state.strategies.forEach { strategy ->
                RunningStrategyCard(
                    strategy = strategy,
                    onStop = { viewModel.stopStrategy() },
                    onPauseResume = { action -> viewModel.toggleStrategy(action) },
                )
            }
        }

        // ── Add Strategy Section ──
        val headerStringRes = if (state.strategies.isNotEmpty()) R.string.quant_add_strategy else R.string.quant_select_strategy
        // The wording switches between "add" and "select" depending on whether any strategy is
        // currently running.
        Text(
            stringResource(headerStringRes),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        )

        // The hint is formatted with the selected symbol, so it changes whenever a different chip
        // is chosen.
        Text(
            stringResource(R.string.quant_engine_hint_format, state.selectedSymbol),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.captionSmall,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        )

        // ── Strategy Types List ──
        state.availableTypes.forEach { type ->
            val isSelected = selectedType == type.strategyType
            // Tapping the selected card clears the choice, and tapping another card replaces it,
            // so at most one type is selected. For example, tapping A gives A, tapping B gives B,
            // and tapping B again gives null.
            StrategyTypeCard(
                type = type,
                isSelected = isSelected,
                onClick = {
                    selectedType = if (isSelected) null else type.strategyType
                },
            )
        }

        // ── Start Strategy Button ──
        if (selectedType != null) {
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            // onClick reads selectedType again through let because it is mutable state, then
            // resets it to null after starting, which removes this button. The button is disabled
            // while isStarting is true, which blocks repeated taps during a start.
            Button(
                onClick = {
                    selectedType?.let { viewModel.startStrategy(it); selectedType = null }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
                enabled = !state.isStarting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.green),
            ) {
                if (!state.isStarting) {
                    // Looks up the display name of the selected type. If that type is no longer in
                    // availableTypes, it falls back to an empty string. The format arguments are,
                    // in order, the name, the symbol and the amount text.
                    val typeName = state.availableTypes.find { it.strategyType == selectedType }?.nameZh ?: ""
                    Text(
                        stringResource(R.string.quant_btn_start_format, typeName, state.selectedSymbol, state.investmentAmount),
                        color = Color.White,
                        fontSize = ExchangeStyle.Type.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // While a start is in progress, a small white spinner replaces the label
                    // inside the button.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                }
            }
        }

        // ── Loading Indicator ──
        if (state.isLoading) {
            // The loading spinner is added after all other content and does not hide any of it.
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = CallaViaTheme.ex.orange)
            }
        }

        // Bottom spacing so the last card or button can scroll clear of the screen edge.
        Spacer(Modifier.height(ExchangeStyle.Spacing.xxl))
    }
}

// ---------- Components ----------

@Composable
private fun SymbolChip(symbol: String, isSelected: Boolean, onClick: () -> Unit) {
    // The selected chip gets an orange background with white text; the others use the card colour
    // with primary text.
    val bg = if (isSelected) CallaViaTheme.ex.orange else CallaViaTheme.ex.card
    val fg = if (isSelected) Color.White else CallaViaTheme.ex.textPrimary
    // Clipping comes before background so the fill is rounded. Clickable comes before padding, so
    // the padded area is also part of the touch target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(symbol, color = fg, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows one running strategy with its names, a status label, PnL, trade count and a shortened id,
 * followed by pause/resume and stop buttons. The exact status "running" decides both the status
 * label and which action the left button sends.
 */
@Composable
private fun RunningStrategyCard(strategy: QuantStrategy, onStop: () -> Unit, onPauseResume: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The green dot is drawn for every status, not only "running".
                    Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(CallaViaTheme.ex.green))
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    Text(strategy.nameZh, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(strategy.name, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                }
                // Running strategies use the localized label; any other status is shown as its raw text.
                if (strategy.status == "running") {
                    Text(stringResource(R.string.quant_status_running), color = CallaViaTheme.ex.green, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.SemiBold)
                } else {
                    Text(strategy.status, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text(stringResource(R.string.quant_label_pnl), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
                    val pnlColor = if (strategy.pnl >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red
                    // Non-negative PnL gets an explicit "+" and four decimals, while negative
                    // values keep the minus sign from format. For example, 0.5 shows as "+0.5000",
                    // 0.0 as "+0.0000" in green, and -1.23456 as "-1.2346" in red.
                    val pnlText = if (strategy.pnl >= 0) "+${String.format("%.4f", strategy.pnl)}" else "${String.format("%.4f", strategy.pnl)}"
                    Text("$pnlText SHKD", color = pnlColor, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.Medium)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.quant_label_trades), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
                    Text("${strategy.tradeCount}", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.Medium)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(stringResource(R.string.quant_label_strategy_id), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
                    // Shows only the last eight characters of the id; an id shorter than eight
                    // characters is shown whole.
                    Text(strategy.id.takeLast(8), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Uses the same status check as the label: "running" sends "pause", and any other
                // status text sends "resume".
                OutlinedButton(
                    onClick = { onPauseResume(if (strategy.status == "running") "pause" else "resume") },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    val labelRes = if (strategy.status == "running") R.string.quant_btn_pause else R.string.quant_btn_resume
                    Text(stringResource(labelRes), fontSize = ExchangeStyle.Type.bodySmall)
                }
                Button(
                    onClick = onStop,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.red),
                ) {
                    Text(stringResource(R.string.quant_btn_stop), fontSize = ExchangeStyle.Type.bodySmall)
                }
            }
        }
    }
}

/**
 * Shows one selectable strategy type with its names, a description of up to two lines, and a risk
 * badge. The levels "low", "medium" and "high" map to a colour and a localized label; any other
 * level gets the secondary text colour and its raw string.
 */
@Composable
private fun StrategyTypeCard(type: QuantStrategy, isSelected: Boolean, onClick: () -> Unit) {
    val riskColor = when (type.riskLevel) {
        "low" -> CallaViaTheme.ex.green
        "medium" -> CallaViaTheme.ex.orange
        "high" -> CallaViaTheme.ex.red
        else -> CallaViaTheme.ex.textSecondary
    }
    val riskStringRes = when (type.riskLevel) {
        "low" -> R.string.quant_risk_low
        "medium" -> R.string.quant_risk_medium
        "high" -> R.string.quant_risk_high
        else -> null
    }
    // If the risk level is unrecognized, the raw value is shown. For example, riskLevel "extreme"
    // is displayed as "extreme".
    val riskLabel = riskStringRes?.let { stringResource(it) } ?: type.riskLevel

    // The orange border appears only when the card is selected. The empty Modifier makes then()
    // add nothing when it is not.
    val borderResult = if (isSelected) Modifier.border(2.dp, CallaViaTheme.ex.orange, RoundedCornerShape(10.dp)) else Modifier
    val bgColor = if (isSelected) CallaViaTheme.ex.orange.copy(alpha = 0.06f) else CallaViaTheme.ex.card

    // The border is chained after the padding, so it follows the card's rounded outline rather
    // than the outer padding. Passing onClick to Card makes the whole card clickable.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 3.dp)
            .then(borderResult),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = bgColor),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all remaining width, which keeps the risk badge
            // pushed to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(type.nameZh, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(type.name, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                }
                Spacer(Modifier.height(2.dp))
                Text(type.descriptionZh, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall, maxLines = 2)
            }
            // The background is drawn before the padding, so the tinted rounded fill covers the
            // padding around the risk label.
            Box(
                modifier = Modifier
                    .background(riskColor.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(riskLabel, color = riskColor, fontSize = ExchangeStyle.Type.micro, fontWeight = FontWeight.Medium)
            }
        }
    }
}
