/*
 * Renders the grid-trading screen from GridViewModel's state: a spinner while loading, an empty
 * prompt, or a lazy list of strategy cards, with a create dialog drawn on top when
 * state.showCreate is set. Each button only forwards to the view model. The composables keep no
 * strategy data of their own, apart from the dialog's chosen symbol and typed investment. Errors
 * are shown once in a snackbar and then cleared through the view model. Creating a strategy takes
 * two steps in order: fetch smart parameters, then confirm, which reads smartMode at click time.
 */
package org.callavia.phoneos.exchange.ui.grid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.GridStrategy
import org.callavia.phoneos.exchange.model.GridTradingPair
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun GridScreen(viewModel: GridViewModel = hiltViewModel()) {
    // collectAsState recomposes this screen on every new state value, so every branch below always
    // reflects the latest flow emission.
    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect restarts whenever the error text changes. showSnackbar suspends until the
    // snackbar is dismissed or times out, so clearError runs only after the message has been seen.
    // If a different error arrives meanwhile, the running effect is cancelled and the new one
    // takes over.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    // Zero content insets mean the Scaffold adds no system-bar padding here, so the padding passed
    // to the content comes only from the Scaffold's own slots.
    Scaffold(
        snackbarHost = { ExchangeSnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.showCreate() }, containerColor = CallaViaTheme.ex.orange) {
                Icon(Icons.Filled.Add, "Create Grid", tint = Color.White)
            }
        },
        containerColor = CallaViaTheme.ex.card,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Text(
                stringResource(R.string.grid_screen_grid_trading), modifier = Modifier.padding(ExchangeStyle.Spacing.lg),
                fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold,
                color = CallaViaTheme.ex.textPrimary
            )

            // Loading is checked before emptiness, so an empty list during a fetch shows the
            // spinner rather than the "no strategies" prompt.
            if (state.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CallaViaTheme.ex.orange)
                }
            } else if (state.strategies.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.grid_screen_no_strategies), color = CallaViaTheme.ex.textSecondary)
                        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                        Button(
                            onClick = { viewModel.showCreate() },
                            colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
                        ) { Text(stringResource(R.string.grid_screen_create_grid)) }
                    }
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps each card's identity stable as strategies are added,
                    // removed or reordered; ids must be unique, or LazyColumn fails at runtime.
                    items(state.strategies, key = { it.id }) { strategy ->
                        GridStrategyCard(strategy, viewModel)
                    }
                }
            }
        }

        // Placed inside the Scaffold content after the Column, so the dialog composes over the
        // list whenever the flag is set.
        if (state.showCreate) {
            CreateGridDialog(state.tradingPairs, viewModel)
        }
    }
}

@Composable
fun GridStrategyCard(strategy: GridStrategy, viewModel: GridViewModel) {
    // Status strings are matched exactly. "stopped" and any unknown value fall to the secondary
    // text colour, while only running, paused and error get their own colours.
    val statusColor = when (strategy.status) {
        "running" -> CallaViaTheme.ex.green
        "paused" -> CallaViaTheme.ex.yellow
        "error" -> CallaViaTheme.ex.red
        else -> CallaViaTheme.ex.textSecondary
    }
    // Unlike the colour mapping, "stopped" has its own label here; any other status is shown as
    // its raw string.
    val statusText = when (strategy.status) { "running" -> stringResource(R.string.grid_status_running); "paused" -> stringResource(R.string.grid_status_paused); "stopped" -> stringResource(R.string.grid_status_stopped); "error" -> stringResource(R.string.grid_status_error); else -> strategy.status }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
    ) {
        Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(strategy.symbol, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold, color = CallaViaTheme.ex.textPrimary)
                Text(
                    statusText,
                    color = statusColor, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // "%.4f" formats with the default locale, so the decimal separator can differ by
                // device. A profit of exactly 0.0 counts as non-negative and is shown green.
                StatItem(stringResource(R.string.grid_stat_profit), "%.4f".format(strategy.totalProfit),
                    if (strategy.totalProfit >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red)
                StatItem(stringResource(R.string.grid_stat_trades), "${strategy.totalTrades}", CallaViaTheme.ex.textPrimary)
                StatItem(stringResource(R.string.grid_stat_grids), "${strategy.gridLevels}", CallaViaTheme.ex.textPrimary)
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // The bounds are inserted with string templates, so they appear in Kotlin's default
            // number-to-text form, not rounded like the profit.
            Text(stringResource(R.string.grid_range_format, "${strategy.lowerPrice}", "${strategy.upperPrice}"),
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // Buttons follow status: running shows Pause and Stop, paused shows Resume and Stop,
            // stopped shows none, and error or any other status shows only Stop. Each visible
            // button has weight 1, so they split the row width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (strategy.status == "running") {
                    OutlinedButton(onClick = { viewModel.pauseStrategy(strategy.id) }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.grid_screen_pause))
                    }
                }
                if (strategy.status == "paused") {
                    Button(onClick = { viewModel.resumeStrategy(strategy.id) }, modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.green)) {
                        Text(stringResource(R.string.grid_screen_resume))
                    }
                }
                if (strategy.status != "stopped") {
                    OutlinedButton(onClick = { viewModel.stopStrategy(strategy.id) }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.grid_screen_stop))
                    }
                }
            }
        }
    }
}

/**
 * Stacks a coloured bold value over a smaller secondary label, centred, as one of the card's stat
 * columns.
 */
@Composable
private fun StatItem(label: String, value: String, valueColor: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = valueColor, fontWeight = FontWeight.Bold, fontSize = ExchangeStyle.Type.body)
        Text(label, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
    }
}

@Composable
private fun CreateGridDialog(pairs: List<GridTradingPair>, viewModel: GridViewModel) {
    // remember has no key, so the first pair's symbol is read only on the first composition. If
    // pairs is empty then and fills in later, the fallback literal stays selected until a chip is
    // tapped.
    var symbol by remember { mutableStateOf(pairs.firstOrNull()?.symbol ?: "RED-OZ") }
    // Kept as raw text. It is parsed only when a button is clicked, and text that does not parse
    // becomes 0.0, so "abc" or an empty field sends 0.0 to the view model.
    var investment by remember { mutableStateOf("") }

    // Dismissing the dialog or tapping the cancel text button both call hideCreate. The "smart
    // params" button sends the current symbol and parsed investment to getSmartParams, whose
    // result is expected to show up as state.smartMode.
    ExchangeCustomDialog(
        onDismiss = { viewModel.hideCreate() },
        title = stringResource(R.string.grid_screen_create_grid),
        content = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only the first five pairs get chips. A later pair can be selected only if it is
                // already the initial symbol, when it is the first pair.
                pairs.take(5).forEach { p ->
                    FilterChip(
                        selected = symbol == p.symbol,
                        onClick = { symbol = p.symbol },
                        label = { Text(p.symbol, fontSize = ExchangeStyle.Type.micro, color = if (symbol == p.symbol) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = CallaViaTheme.ex.chipBg,
                            labelColor = CallaViaTheme.ex.textSecondary,
                            selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.18f),
                            selectedLabelColor = CallaViaTheme.ex.orange))
                }
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            OutlinedTextField(value = investment, onValueChange = { investment = it },
                placeholder = { Text(stringResource(R.string.grid_screen_total_investment)) },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CallaViaTheme.ex.textPrimary, unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                    focusedBorderColor = CallaViaTheme.ex.orange, unfocusedBorderColor = CallaViaTheme.ex.cardBorder))
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            Button(
                onClick = { viewModel.getSmartParams(symbol, investment.toDoubleOrNull() ?: 0.0) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
            ) { Text(stringResource(R.string.grid_screen_get_smart_params)) }
        },
        buttons = {
            PillCtaButton(
                stringResource(R.string.grid_screen_create_686e),
                onClick = {
                    val sm = viewModel.state.value.smartMode
                    if (sm != null) {
                        // Runs only when smartMode is non-null, so confirming before smart
                        // parameters have arrived does nothing. smartMode is read from
                        // viewModel.state.value at click time rather than from the collected
                        // state. The upper price, lower price and level count come from it, while
                        // the symbol and investment come from the dialog's own fields.
                        viewModel.createStrategy(symbol, sm.upperPrice, sm.lowerPrice, sm.gridLevels,
                            investment.toDoubleOrNull() ?: 0.0)
                    }
                },
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            TextButton(
                onClick = { viewModel.hideCreate() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.settings_screen_common_b300), color = CallaViaTheme.ex.textSecondary) }
        },
    )
}
