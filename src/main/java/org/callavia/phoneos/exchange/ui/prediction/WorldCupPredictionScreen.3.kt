/*
 * Renders the World Cup prediction screen from the view model's state flow, and recomposes
 * whenever that state changes. A header row links to results and positions, and a scrollable chip
 * row picks the stage. Below them the body shows one of four things: a champion grid, a loading
 * spinner, an empty view, or a lazy list of matches. Every tap is passed back to the view model,
 * through calls such as selectStage, openResults and openChampionBet. The screen itself remembers
 * only the snackbar host state and the chip row's scroll state. Stages are plain string keys,
 * compared against the state's selectedStage and presentStages.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.ExchangeSnackbarHost
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun WorldCupPredictionScreen(viewModel: WorldCupViewModel) {
    // The by delegate makes each read of a state field register with recomposition, so any new
    // value from the flow redraws the screen.
    val state by viewModel.state.collectAsState()
    // Remembering the host keeps the same SnackbarHostState across recompositions; a fresh one on
    // each pass would lose any snackbar being shown.
    val snackbar = remember { SnackbarHostState() }

    Scaffold(
        snackbarHost = { ExchangeSnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This is computed on every recomposition and captured by the My Positions click
            // lambda below, so that link always follows the current tab.
            val isChampionTab = state.selectedStage == "champion"

            // Top info row: Results (left) + My Positions (right)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = CallaViaTheme.ex.card,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.sm),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.wc_results),
                        modifier = Modifier
                            .clickable { viewModel.openResults() }
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                        color = CallaViaTheme.ex.orange,
                        fontSize = ExchangeStyle.Type.caption,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = stringResource(R.string.wc_my_positions),
                        modifier = Modifier
                            .clickable {
                                // For example, with selectedStage "champion", a tap opens champion
                                // positions; any other key, including "all", opens the match
                                // positions.
                                if (isChampionTab) viewModel.openChampionPositions()
                                else viewModel.openPositions()
                            }
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                        color = CallaViaTheme.ex.orange,
                        fontSize = ExchangeStyle.Type.caption,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder)

            // Horizontal chip row (scrollable) — includes dynamic stages.
            // "all" and "champion" are always shown; the other stages only when
            // they are in the present stages or currently selected.
            val allStages = listOf(
                R.string.wc_stage_group to "group",
                R.string.wc_stage_r32 to "r32",
                R.string.wc_stage_r16 to "r16",
                R.string.wc_stage_qf to "qf",
                R.string.wc_stage_sf to "sf",
                R.string.wc_stage_3rd to "3rd",
                R.string.wc_stage_final to "final",
            )
            // Chip order is "all", then "champion", then the knockout path in allStages order,
            // filtered. For example, with presentStages {group, r16} and "qf" selected, the chips
            // are all, champion, group, r16, qf. Keeping the selected stage means its chip stays
            // visible even when that stage is missing from presentStages.
            val stages = buildList {
                add(stringResource(R.string.wc_stage_all) to "all")
                add(stringResource(R.string.wc_stage_champion) to "champion")
                allStages.forEach { (resId, key) ->
                    if (key in state.presentStages || key == state.selectedStage) {
                        add(stringResource(resId) to key)
                    }
                }
            }

            // Padding comes before horizontalScroll, so the 12dp inset stays fixed while the chips
            // scroll inside it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CallaViaTheme.ex.card)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                stages.forEach { (label, key) ->
                    val selected = state.selectedStage == key
                    // The explicit Text color takes precedence over the chip's labelColor, so
                    // selection is shown both by the Text color and by the orange container at
                    // 0.18 alpha.
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.selectStage(key) },
                        label = {
                            Text(
                                text = label,
                                color = if (selected) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.caption,
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = CallaViaTheme.ex.chipBg,
                            labelColor = CallaViaTheme.ex.textSecondary,
                            selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.18f),
                            selectedLabelColor = CallaViaTheme.ex.orange,
                        ),
                    )
                }
            }

            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder)

            // The champion checks come first, so the champion tab never falls through to the match
            // branches. With no candidates yet, the tab shows either loading or the empty view,
            // depending on isLoading.
            if (state.selectedStage == "champion" && state.champions.isEmpty()) {
                WorldCupLoadingOrEmpty(loading = state.isLoading)
            } else if (state.selectedStage == "champion") {
                // Betting is locked for any championStatus other than exactly "open".
                ChampionGrid(
                    candidates = state.champions,
                    locked = state.championStatus != "open",
                    onTap = { c -> viewModel.openChampionBet(c) },
                )
            } else if (state.isLoading && state.matches.isEmpty()) {
                // The full-screen spinner shows only when nothing is on screen yet. During a
                // reload with matches already present, the list stays visible instead.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = CallaViaTheme.ex.orange) }
            } else if (state.matches.isEmpty()) {
                // This branch is reached only when not loading, so the loading flag is passed as
                // false.
                WorldCupLoadingOrEmpty(false)
            } else {
                // These strings are resolved here because the LazyColumn content block is not a
                // composable scope, so stringResource cannot be called there directly; each item
                // receives them as arguments.
                val koLoginMsg = stringResource(R.string.wc_ko_login_to_view)
                val koOddsTba = stringResource(R.string.wc_ko_odds_pending)
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id ties each row's state to its match when the list changes. Ids
                    // must be unique, because LazyColumn rejects duplicate keys.
                    items(state.matches, key = { it.id }) { match ->
                        WorldCupMatchItem(
                            match = match,
                            koOddsTba = koOddsTba,
                            koLoginMsg = koLoginMsg,
                            viewModel = viewModel,
                            state = state,
                        )
                    }
                    // The footer is appended as the last list item, so it scrolls with the matches
                    // rather than staying pinned.
                    item {
                        WorldCupScreenFooter()
                    }
                }
            }
        }
    }
}
