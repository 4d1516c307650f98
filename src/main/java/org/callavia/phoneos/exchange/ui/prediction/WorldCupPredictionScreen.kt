package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

// Checks whether a stage code belongs to the knockout rounds.
fun isKoStage(stage: String?) = stage in setOf("r32", "r16", "qf", "sf", "3rd", "final")

@Composable
fun WorldCupPredictionScreen(
    viewModel: WorldCupViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Remembered so the host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only
    // afterwards. If the key changes first, this effect is cancelled and the clear is skipped.
    LaunchedEffect(state.error) {
        state.error?.let { snackbarHostState.showSnackbar(it); viewModel.clearToast() }
    }
    LaunchedEffect(state.toast) {
        state.toast?.let { snackbarHostState.showSnackbar(it); viewModel.clearToast() }
    }

    // Zero content insets mean the padding passed to the body does not include system bar insets.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = CallaViaTheme.ex.card,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        scaffoldBody(viewModel, state, padding)
    }

    // 1x2 预测下注弹窗
    state.selected1x2?.let { (match, outcome) ->
        val onPlaceBet1x2 = remember(viewModel, match, outcome) { { amount: Double -> confirmBet1x2(viewModel, match, outcome, amount) } }
        // The confirm lambda is remembered per match and outcome, so a new one is built only when
        // the bet target changes.
        Bet1x2Sheet(match, outcome, state.isSubmitting, state.shkdAvailable, onDismiss = remember(viewModel) { { viewModel.closeBet1x2() } }, onConfirm = onPlaceBet1x2)
    }

    // 1x2 预测仓位列表
    if (state.showPositionsSheet) {
        // 按阶段取仓位：淘汰赛用 positionsKo，小组赛用 positions1x2
        val positions = if (isKoStage(state.selectedStage)) state.positionsKo else state.positions1x2
        // The list follows the currently selected stage, so changing stage while the sheet is open
        // swaps its contents.
        Positions1x2Sheet(positions, onDismiss = remember(viewModel) { { viewModel.closePositions() } })
    }

    // 冠军仓位列表
    if (state.showChampionPositionsSheet) {
        ChampionPositionsSheet(state.championPositions, onDismiss = remember(viewModel) { { viewModel.closeChampionPositions() } })
    }

    // 赛果列表
    if (state.showResultsSheet) {
        WorldCupResultsSheet(
            results = state.results,
            loading = state.isLoadingResults,
            onClose = remember(viewModel) { { viewModel.closeResults() } },
        )
    }

    // 冠军预测下注弹窗
    state.selectedChampion?.let { candidate ->
        val onPlaceChampionBet = remember(viewModel, candidate) { { amount: Double -> confirmChampionBet(viewModel, candidate, amount) } }
        ChampionBetSheet(candidate, state.isSubmittingChampion, state.shkdAvailable, onDismiss = remember(viewModel) { { viewModel.closeChampionBet() } }, onConfirm = onPlaceChampionBet)
    }
}

/** The screen body under the Scaffold: results/positions row, stage chips, then the champion grid or the match list. */
@Composable
private fun scaffoldBody(viewModel: WorldCupViewModel, state: WorldCupUiState, padding: PaddingValues) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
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
                            // isChampionTab is read at composition, and a stage change
                            // recomposes this lambda. The positions view it opens therefore
                            // always follows the current tab.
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
        // "all" and "champion" always come first. The other keys must match the strings the
        // view model compares against selectedStage.
        val stages = buildList {
            add(stringResource(R.string.wc_stage_all) to "all")
            add(stringResource(R.string.wc_stage_champion) to "champion")
            // Chip order follows allStages, not the order of presentStages. Keeping the
            // selected stage even when it is absent from presentStages stops the active chip
            // from vanishing while its tab is open.
            allStages.forEach { (resId, key) ->
                if (key in state.presentStages || key == state.selectedStage) {
                    add(stringResource(resId) to key)
                }
            }
        }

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

        // The champion tab is checked before any match state, so it never falls through to the
        // match list. An empty candidate list shows the loading or empty view according to
        // isLoading.
        if (state.selectedStage == "champion" && state.champions.isEmpty()) {
            WorldCupLoadingOrEmpty(loading = state.isLoading)
        } else if (state.selectedStage == "champion") {
            // Any championStatus other than exactly "open" locks the grid, including an empty
            // or unknown status.
            ChampionGrid(
                candidates = state.champions,
                locked = state.championStatus != "open",
                onTap = { c -> viewModel.openChampionBet(c) },
            )
        } else if (state.isLoading && state.matches.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = CallaViaTheme.ex.orange) }
        } else if (state.matches.isEmpty()) {
            // The loading flag is false here, because the loading case with no matches was
            // handled above and reaching this branch means nothing is still pending to show.
            WorldCupLoadingOrEmpty(false)
        } else {
            // These labels are resolved once here and passed to every match item, so the items
            // need no resource lookup of their own.
            val koLoginMsg = stringResource(R.string.wc_ko_login_to_view)
            val koOddsTba = stringResource(R.string.wc_ko_odds_pending)
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Match ids serve as stable item keys, so they must be unique within
                // state.matches. LazyColumn throws on duplicate keys.
                items(state.matches, key = { it.id }) { match ->
                    WorldCupMatchItem(
                        match = match,
                        koOddsTba = koOddsTba,
                        koLoginMsg = koLoginMsg,
                        viewModel = viewModel,
                        state = state,
                    )
                }
                // The footer appears only after a non-empty match list. The champion grid,
                // spinner and empty views never show it.
                item {
                    WorldCupScreenFooter()
                }
            }
        }
    }
}

private fun confirmBet1x2(viewModel: WorldCupViewModel, match: WorldCupMatch, outcome: WorldCupOutcome, amount: Double) {
    viewModel.placeBet(match.id, outcome.outcomeCode, amount)
}

private fun confirmChampionBet(viewModel: WorldCupViewModel, candidate: ChampionCandidate, amount: Double) {
    viewModel.betChampion(candidate.teamId, amount)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorldCupResultsSheet(results: List<WorldCupMatch>, loading: Boolean, onClose: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        WorldCupResultsSheetContent(loading, results, onClose)
    }
}

/**
 * One match card. A signed-out user sees the login hint in place of the outcomes; a knockout match
 * whose outcomes are not out yet shows the odds-pending hint.
 */
@Composable
private fun WorldCupMatchItem(
    match: WorldCupMatch,
    koOddsTba: String,
    koLoginMsg: String,
    viewModel: WorldCupViewModel,
    state: WorldCupUiState,
) {
    val emptyHint = when {
        !state.isAuthed -> koLoginMsg
        isKoStage(match.stage) && match.outcomes.isEmpty() -> koOddsTba
        else -> null
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        MatchCardContent(match, emptyHint, onTapOutcome = { viewModel.openOutcomeBet(match, it) })
    }
}

/** Closing note under the match list: the settlement rake. */
@Composable
private fun WorldCupScreenFooter() {
    Text(
        stringResource(R.string.wc_settle_rake),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = CallaViaTheme.ex.textTertiary,
        fontSize = ExchangeStyle.Type.micro,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ChampionCandidateItem(candidate: ChampionCandidate, locked: Boolean, onTap: (ChampionCandidate) -> Unit) {
    ChampionCard(candidate, locked) { onTap(candidate) }
}

@Composable
private fun WorldCupResultsItem(m: WorldCupMatch) {
    Surface(shape = RoundedCornerShape(8.dp), color = CallaViaTheme.ex.card, border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder)) {
        ResultRow(m, m.scoreA > m.scoreB, m.scoreB > m.scoreA)
    }
}

// Content of a single match card: the stage badge, kickoff time, score or status,
// the two teams, and the outcome chips.
@Composable
private fun MatchCardContent(
    match: WorldCupMatch,
    emptyHint: String?,
    onTapOutcome: (WorldCupOutcome) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏: 阶段 pill + 开球时间 + 比分/结算/直播
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = CallaViaTheme.ex.orange.copy(alpha = 0.12f),
            ) {
                Text(
                    "${stageLabel(match.stage)}",
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                text = formatKickoff(match.kickoffAt),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.micro,
            )
            // Takes up the leftover width so the live or final text sits at the right edge.
            Spacer(Modifier.weight(1f))
            // Any other status shows nothing here, and only the badge and kickoff time remain.
            when (match.status) {
                "live" -> Text(
                    "LIVE ${match.scoreA}-${match.scoreB}",
                    color = CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.Bold,
                )
                "final" -> Text(
                    stringResource(R.string.wc_match_final_format, match.scoreA, match.scoreB),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.micro,
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // 对阵行: [flag A] [name A]  VS  [name B] [flag B] (两边等宽, VS 居中)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both team halves take weight 1f, so VS stays centred whatever the name lengths; long
            // names are held to one line.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = match.teamA.flag, fontSize = 16.sp)
                Spacer(Modifier.width(5.dp))
                Text(
                    match.teamA.name,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            Text(
                "VS",
                modifier = Modifier.padding(horizontal = 8.dp),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
                fontWeight = FontWeight.Bold,
            )
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                Text(
                    match.teamB.name,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Spacer(Modifier.width(5.dp))
                Text(text = match.teamB.flag, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(8.dp))

        // 结果按钮行 — outcomes 为空 + 允许占位时显示占位文案卡片, 否则显示结果按钮
        val hasAdvance = match.outcomes.any { it.outcomeCode == "ADV_A" || it.outcomeCode == "ADV_B" }
        // When any advance outcome is present, only ADV_A and ADV_B are shown, and A_WIN, DRAW and
        // B_WIN are dropped even if the match also has them.
        val requestedCodes = if (hasAdvance) listOf("ADV_A", "ADV_B") else listOf("A_WIN", "DRAW", "B_WIN")
        // Chip order follows requestedCodes, not match.outcomes. For example, outcomes [B_WIN,
        // DRAW, A_WIN] render as A_WIN, DRAW, B_WIN. Only the first outcome per code is kept,
        // codes outside the list never appear, and a missing code just leaves fewer chips.
        val shownOutcomes = requestedCodes.mapNotNull { code -> match.outcomes.firstOrNull { it.outcomeCode == code } }

        // With no chips and a null emptyHint, this falls through to an empty chip row, so the card
        // ends after the spacer above.
        if (shownOutcomes.isEmpty() && emptyHint != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(6.dp),
                color = CallaViaTheme.ex.chipBg,
            ) {
                Text(
                    text = emptyHint,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    textAlign = TextAlign.Center,
                )
            }
            // Leaves the Column early so the chip row is not laid out under the hint.
            return@Column
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            shownOutcomes.forEach { outcome ->
                OutcomeChip(
                    outcome = outcome,
                    onClick = { onTapOutcome(outcome) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// 1x2 outcome chip: clickable, label on a single line, odds below it.
@Composable
private fun OutcomeChip(outcome: WorldCupOutcome, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(6.dp),
        color = CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                outcome.label,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.micro,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            // "—" when there are no odds; else N.NNx decimal.
            Text(
                if (outcome.odds > 0.0) String.format("%.2f", outcome.odds) + "x" else "\u2014",
                color = CallaViaTheme.ex.orange,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// 1x2 bet confirm sheet. The net payout keeps the stake plus 95% of the
// gross profit at the shown odds.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Bet1x2Sheet(
    match: WorldCupMatch,
    outcome: WorldCupOutcome,
    isBetting: Boolean,
    available: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val amount = remember { mutableStateOf("10") }
    // Empty or unparsable text counts as a stake of 0, which gives a payout of 0 and never flags
    // insufficient funds.
    val stake = amount.value.toDoubleOrNull() ?: 0.0
    // The check is strict, so a stake equal to the available balance is allowed.
    val insufficient = stake > available
    // Worked example: odds 2.50 with stake 10 gives gross profit 15 and payout 10 + 0.95 × 15 =
    // 24.25. When odds are 0 or below, profit is 0, so the payout equals the stake.
    val grossProfit = if (outcome.odds > 0.0) outcome.odds * stake - stake else 0.0
    val sheetPayout = stake + 0.95 * grossProfit
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        Bet1x2SheetContent(
            match,
            outcome,
            insufficient,
            amount,
            available,
            sheetPayout,
            stake,
            onDismiss,
            isBetting,
            onConfirm,
        )
    }
}

// Content of the 1X2 bet bottom sheet.
@Composable
private fun ColumnScope.Bet1x2SheetContent(
    match: WorldCupMatch,
    outcome: WorldCupOutcome,
    insufficient: Boolean,
    amountState: MutableState<String>,
    available: Double,
    netPayout: Double,
    amountDouble: Double,
    onDismiss: () -> Unit,
    isBetting: Boolean,
    onConfirm: (Double) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(ExchangeStyle.Spacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "${match.teamA.flag} ${match.teamA.name} vs " +
                "${match.teamB.flag} ${match.teamB.name}",
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            outcome.label,
            color = CallaViaTheme.ex.orange,
            fontSize = ExchangeStyle.Type.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Odds and implied price card.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = CallaViaTheme.ex.orange.copy(alpha = 0.1f),
            border = BorderStroke(1.dp, CallaViaTheme.ex.orange),
        ) {
            Row(
                modifier = Modifier.padding(ExchangeStyle.Spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Both halves use weight 1f, so odds and price each take half of the card's width.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.wc_detail_odds),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro,
                    )
                    // Odds of 2.5 show as "2.50x", and zero or negative odds show a dash.
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    Text(
                        if (outcome.odds > 0) "%.2fx".format(outcome.odds) else "—",
                        color = CallaViaTheme.ex.orange,
                        fontSize = ExchangeStyle.Type.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.wc_detail_price),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro,
                    )
                    // Multiplying by 100 and then calling toInt truncates rather than rounds, so
                    // 0.456 shows as "45¢". A zero or negative price shows a dash instead.
                    Text(
                        if (outcome.impliedPrice > 0) {
                            "${(outcome.impliedPrice * 100).toInt()}¢"
                        } else {
                            "—"
                        },
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Amount input.
        OutlinedTextField(
            value = amountState.value,
            onValueChange = { v ->
                amountState.value = v.filter { it.isDigit() || it == '.' }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.wc_bet_amount_label)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = CallaViaTheme.ex.orange,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        // Quick-fill chips — pre-set bet amounts.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The presets are Ints, so each chip writes a whole number with no decimal part, for
            // example "100", into the amount field.
            for (presetDouble in listOf(10, 50, 100, 500, 1000)) {
                // A chip shows as selected only on an exact string match, so a typed "100.0" or
                // "0100" leaves every chip unselected even though the amount is the same.
                val isSelected = amountState.value == presetDouble.toString()
                FilterChip(
                    selected = isSelected,
                    onClick = { amountState.value = presetDouble.toString() },
                    label = {
                        Text(
                            presetDouble.toString(),
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.15f),
                        selectedLabelColor = CallaViaTheme.ex.orange,
                    ),
                )
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Available balance + insufficient warning.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                stringResource(R.string.wc_available_balance),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
            // The balance turns red on the same insufficient flag that disables Confirm and swaps
            // the note below.
            Text(
                "%.2f SHKD".format(available),
                color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.captionSmall,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Win / lose payoff summary.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = CallaViaTheme.ex.card,
            border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
        ) {
            Column(
                modifier = Modifier.padding(ExchangeStyle.Spacing.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // netPayout is shown exactly as the caller passes it in, with no math done here.
                DetailRow(
                    stringResource(R.string.wc_detail_if_win),
                    "%.2f SHKD".format(netPayout),
                    bold = true,
                    color = CallaViaTheme.ex.green,
                )
                // A loss costs the full stake, so an amount of 50 shows as "-50.00 SHKD".
                DetailRow(
                    stringResource(R.string.wc_detail_if_lose),
                    "-%.2f SHKD".format(amountDouble),
                    color = CallaViaTheme.ex.red,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Settlement note, or the insufficient-balance warning.
        Text(
            if (insufficient) {
                // The insufficient-balance warning takes the place of the rake note, so the two
                // messages never show at the same time.
                stringResource(R.string.wc_insufficient_balance)
            } else {
                stringResource(R.string.wc_champion_rake_note)
            },
            color = if (insufficient) {
                CallaViaTheme.ex.red
            } else {
                CallaViaTheme.ex.textTertiary
            },
            fontSize = ExchangeStyle.Type.micro,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Cancel + Confirm row.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel is disabled while isBetting is true, so onDismiss cannot fire from this
            // button while a bet is in flight.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                enabled = !isBetting,
                border = BorderStroke(1.dp, CallaViaTheme.ex.cardBorder),
            ) {
                Text(
                    stringResource(R.string.wc_dialog_cancel),
                    color = CallaViaTheme.ex.textSecondary,
                )
            }
            // Confirm sends amountDouble unchanged and is enabled only when the amount is above
            // zero, no bet is in flight, the outcome status is exactly "open" and the balance
            // covers the stake. A zero or empty amount therefore never reaches onConfirm from this
            // button.
            Button(
                onClick = { onConfirm(amountDouble) },
                modifier = Modifier.weight(1f),
                enabled = amountDouble > 0 &&
                    !isBetting &&
                    outcome.status == "open" &&
                    !insufficient,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CallaViaTheme.ex.orange,
                ),
            ) {
                // While the bet is in flight, the spinner replaces the label, and the button is
                // also disabled by the same flag.
                if (isBetting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = androidx.compose.ui.graphics.Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The format argument is a Double, so wc_confirm_bet_format must use a
                    // floating-point placeholder such as %.2f. An integer placeholder would throw
                    // when the string is formatted.
                    Text(
                        stringResource(R.string.wc_confirm_bet_format, amountDouble),
                        color = androidx.compose.ui.graphics.Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}

/** Bottom sheet listing the user's 1X2 positions, split into open and closed ones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Positions1x2Sheet(positions: List<WorldCup1x2Position>, onDismiss: () -> Unit) {
    // With partial expansion skipped, the sheet opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the exact, case-sensitive status "open" counts as open; every other status lands in
    // closed, so the two lists together always hold every position.
    val open = positions.filter { it.status == "open" }
    val closed = positions.filter { it.status != "open" }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Text(
                stringResource(R.string.wc_my_positions_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            // Because open and closed split the whole list, this empty message shows only when
            // positions itself is empty.
            if (open.isEmpty() && closed.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(ExchangeStyle.Spacing.xxl),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.wc_no_positions),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
            if (open.isNotEmpty()) {
                Text(
                    stringResource(R.string.wc_open_format, open.size),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                // Open positions are never capped, unlike the closed list below.
                open.forEach { position ->
                    Position1x2Row(position, settled = false)
                    Spacer(Modifier.height(6.dp))
                }
                // This gap also renders when there are no closed positions, and then sits directly
                // above the small gap before the button.
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            }
            if (closed.isNotEmpty()) {
                // The heading shows the full closed count even though at most 20 rows follow, so
                // 35 closed positions read as 35 above 20 rows.
                Text(
                    stringResource(R.string.wc_closed_format, closed.size),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                // Only the first 20 closed positions are listed.
                closed.take(20).forEach { position ->
                    Position1x2Row(position, settled = true)
                    Spacer(Modifier.height(6.dp))
                }
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // The button calls the same onDismiss as a swipe-down or outside tap, so the caller
            // handles closing the same way in every case.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
            ) {
                Text(stringResource(R.string.close))
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
        }
    }
}

/**
 * One row per 1x2 position.
 */
@Composable
private fun Position1x2Row(p: WorldCup1x2Position, settled: Boolean) {
    // Settled positions show realized PnL, open ones the unrealized value
    val pnlVal = if (settled) (p.pnl ?: 0.0) else p.unrealizedPnl
    // Zero counts as a gain, so a settled position with a null pnl shows in green.
    val pnlColor = if (pnlVal >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        Position1x2RowContent(p, settled, pnlVal, pnlColor)
    }
}

// Lays out one 1x2 position: its label, stake, average price, result or current price, and profit or loss.

@Composable
private fun Position1x2RowContent(p: WorldCup1x2Position, settled: Boolean, pnlVal: Double, pnlColor: Color) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Surface(shape = RoundedCornerShape(4.dp), color = CallaViaTheme.ex.orange.copy(alpha = 0.15f), modifier = Modifier) { Text(text = p.label, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.micro, fontWeight = FontWeight.Medium) } }
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each of the four columns has weight 1f, so they split the row width equally.
            // String.format uses the default locale, so the decimal separator follows the device's
            // locale.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(R.string.wc_pos_stake), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = String.format("%.2f", p.stake), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium) }
            // The fractional price is shown in cents. toInt() truncates rather than rounds, so
            // 0.456 shows as 45¢.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(R.string.wc_pos_buy_price), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = "${(p.avgImpliedPrice * 100).toInt()}¢", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium) }
            // Once settled, this column shows currentValue as an amount with two decimals instead
            // of a cent price, and the label switches to match.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(if (settled) R.string.wc_pos_result else R.string.wc_pos_current), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = if (settled) String.format("%.2f", p.currentValue) else "${(p.currentPrice * 100).toInt()}¢", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium) }
            // The plus sign is added only when pnlVal is non-negative, so zero shows "+0.00".
            // Negative values get their minus from the format itself, and a tiny loss such as
            // -0.001 shows "-0.00".
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = stringResource(if (settled) R.string.wc_pos_pnl else R.string.wc_pos_unrealized), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro); Text(text = String.format("${if (pnlVal >= 0.0) "+" else ""}%.2f", pnlVal), color = pnlColor, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Bold) }
        }
    }
}

// ═════════════════════════════════════════════════════════════
// BOTTOM SHEET — Prediction results
// ═════════════════════════════════════════════════════════════

@Composable
private fun ColumnScope.WorldCupResultsSheetContent(
    isLoading: Boolean,
    results: List<WorldCupMatch>,
    onDismiss: () -> Unit,
) {
    // Sheet body, laid out top to bottom: title, then one of three states, then the dismiss
    // button, which is always shown.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.wc_results_title),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Branch order matters: loading is checked first, so an empty list during a fetch shows
        // the spinner rather than the "no results" message.
        when {
            isLoading -> {
                // The spinner and the empty message get the same padded box, so the sheet keeps a
                // similar height when it switches between them.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xxl),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = CallaViaTheme.ex.orange,
                        strokeWidth = 2.dp,
                    )
                }
            }
            results.isEmpty() -> {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xxl),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.wc_no_results),
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
            else -> {
                // The height is capped at 480dp so a long result list scrolls inside the sheet and
                // the dismiss button below stays reachable.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 480.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are keyed by match id, which must be unique in results. Compose
                    // rejects duplicate keys in a lazy list.
                    items(results.size, key = { results[it].id }) { idx ->
                        WorldCupResultsItem(results[idx])
                    }
                }
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
        ) { Text(stringResource(R.string.close)) }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}

/**
 * Finished match row: stage badge and kickoff time on top, then both teams around the final score,
 * with the winning side highlighted.
 */
@Composable
fun ResultRow(m: WorldCupMatch, aWin: Boolean, bWin: Boolean) {
    Column(modifier = Modifier.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(4.dp), color = CallaViaTheme.ex.bg) {
                Text(
                    stageLabel(m.stage),
                    color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(formatKickoff(m.kickoffAt), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
            // Takes all space left in the row, so the draw label sits at the right edge. With no
            // draw the row simply ends after the kickoff time.
            Spacer(Modifier.weight(1f))
            // Whether the match was a draw comes from the match itself, not from aWin/bWin. When
            // both flags are false, neither name is highlighted.
            if (m.isDraw) Text(
                stringResource(R.string.wc_result_draw),
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro, fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both team sides take equal weight, so the score stays centred whatever the name
            // lengths.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(m.teamA.flag, fontSize = 16.sp)
                Spacer(Modifier.width(5.dp))
                Text(
                    m.teamA.name, color = if (aWin) CallaViaTheme.ex.orange else CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall, fontWeight = if (aWin) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
            // Rendered as "scoreA : scoreB", for example 2 : 1, always team A first.
            Text(
                "${m.scoreA} : ${m.scoreB}",
                modifier = Modifier.padding(horizontal = 10.dp),
                color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold,
            )
            // Mirrors team A's layout: aligned to the end, with the name before the flag.
            Row(
                Modifier.weight(1f), horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    m.teamB.name, color = if (bWin) CallaViaTheme.ex.orange else CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.bodySmall, fontWeight = if (bWin) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
                Spacer(Modifier.width(5.dp))
                Text(m.teamB.flag, fontSize = 16.sp)
            }
        }
    }
}

@Composable
private fun ChampionGrid(
    candidates: List<ChampionCandidate>,
    locked: Boolean,
    onTap: (ChampionCandidate) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Locking changes more than this hint: the same flag goes to every item, which decides how
        // a tap is handled.
        if (locked) {
            Text(
                stringResource(R.string.wc_champion_locked_hint),
                color = CallaViaTheme.ex.red,
                fontSize = ExchangeStyle.Type.micro,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder, thickness = 0.5.dp)
        }
        // The grid is measured after the hint and divider, so when locked it fills only the height
        // left below them.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys come from each candidate's code, so item state follows the candidate when the
            // list reorders; two candidates sharing a code make the lazy grid throw.
            items(candidates, key = { it.code }) { candidate ->
                ChampionCandidateItem(candidate, locked, onTap)
            }
        }
    }
}

@Composable
private fun WorldCupLoadingOrEmpty(loading: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Without loading, this is the empty placeholder, not an error view.
        if (loading) {
            CircularProgressIndicator(color = CallaViaTheme.ex.orange)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The null description marks the icon as decorative; the title below carries the
                // meaning for screen readers.
                Icon(Icons.Filled.SportsSoccer, null, tint = CallaViaTheme.ex.textSecondary, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Text(
                    stringResource(R.string.wc_empty_title),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
        }
    }
}

/** Card for one champion candidate, showing its flag, name and odds or eliminated state. */
@Composable
internal fun ChampionCard(
    candidate: ChampionCandidate,
    boardLocked: Boolean,
    onClick: () -> Unit,
) {
    // A locked board or an eliminated candidate both grey the card out and block clicks.
    val disabled = boardLocked || candidate.locked
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !disabled) { onClick() },
        shape = RoundedCornerShape(8.dp),
        color = if (disabled) CallaViaTheme.ex.bg else CallaViaTheme.ex.card,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = candidate.flag, fontSize = 16.sp)
            Spacer(Modifier.width(6.dp))
            // The weight lets the name take the remaining width, so the odds or eliminated label
            // stays right-aligned.
            Text(
                text = candidate.name,
                color = if (disabled) CallaViaTheme.ex.textTertiary else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(4.dp))
            if (candidate.locked) {
                Text(
                    text = stringResource(R.string.wc_champion_eliminated),
                    color = CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                // Odds of zero or below count as not yet known and show a dash; 3.456 shows as
                // "3.46x". The format uses the default locale, so the decimal separator may be a
                // comma.
                val odds = if (candidate.odds > 0) "%.2f".format(candidate.odds) + "x" else "—"
                Text(
                    text = odds,
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.body,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ───── Champion bet bottom sheet ────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChampionBetSheet(
    candidate: ChampionCandidate,
    isBuying: Boolean,
    available: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Not keyed, so the typed amount survives recomposition and is not reset if the candidate
    // changes while the sheet stays shown.
    val amount = remember { mutableStateOf("10") }
    // Empty or unparsable input counts as 0, which keeps Confirm disabled. A negative number
    // parses but also fails the "> 0" check.
    val amountDouble = amount.value.toDoubleOrNull() ?: 0.0
    // A stake equal to the full balance is allowed; only a strictly larger one is flagged.
    val insufficient = amountDouble > available
    val grossPayout = if (candidate.odds > 0) candidate.odds * amountDouble else 0.0
    // Only the profit part of the payout is reduced by the 5% fee.
    val netPayout = if (grossPayout > amountDouble) {
        // Example: amount 10 at odds 2.5 gives gross 25 and profit 15, so net is 10 + 15 × 0.95 =
        // 24.25.
        amountDouble + (grossPayout - amountDouble) * 0.95
    } else {
        // When gross does not exceed the stake (odds up to 1, or unknown odds giving 0) there is
        // no profit, so no fee is taken.
        grossPayout
    }
    ModalBottomSheet(
        onDismissRequest = {
            // The sheet can't be dismissed while a purchase is in progress.
            if (!isBuying) onDismiss()
        },
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
    ) {
        championBetSheetContent(
            isBuying = isBuying,
            insufficient = insufficient,
            candidate = candidate,
            amount = amount,
            available = available,
            netPayout = netPayout,
            amountDouble = amountDouble,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

/**
 * Bet sheet for one champion candidate. The caller parses the amount text, computes net payout and
 * decides whether the balance is short; this only renders those values and writes typed or chip
 * input back into amount.
 */
@Composable
fun ColumnScope.championBetSheetContent(
    isBuying: Boolean,
    insufficient: Boolean,
    candidate: ChampionCandidate,
    amount: MutableState<String>,
    available: Double,
    netPayout: Double,
    amountDouble: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xl)) {
        // Team row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(candidate.flag, fontSize = 28.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(candidate.name, color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
                // Odds of zero or less show a dash instead of a number.
                val oddsLabel = if (candidate.odds > 0) "%.2f".format(candidate.odds) else "—"
                Text(stringResource(R.string.wc_champion_odds_format, oddsLabel),
                    color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.caption)
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Amount input
        OutlinedTextField(
            value = amount.value,
            onValueChange = { v -> amount.value = v.filter { it.isDigit() || it == '.' } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBuying,
            label = { Text("Amount (SHKD)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = CallaViaTheme.ex.orange,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            ),
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Quick amount chips
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A chip shows as selected only when the field text equals its digits exactly, so
            // "100.0" or "0100" highlights nothing. Taps are ignored while buying, since the chips
            // themselves stay enabled.
            listOf(10, 50, 100, 500, 1000).forEach { v ->
                val sel = amount.value == v.toString()
                FilterChip(
                    selected = sel,
                    onClick = { if (!isBuying) amount.value = v.toString() },
                    label = { Text(v.toString(), fontSize = ExchangeStyle.Type.captionSmall) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = CallaViaTheme.ex.orange.copy(alpha = 0.15f),
                        selectedLabelColor = CallaViaTheme.ex.orange,
                    ),
                )
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Balance row
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.wc_available_balance),
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
            // Only the colour reacts to a short balance; the figure is always the available
            // amount.
            Text("%.2f SHKD".format(available), color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.Medium)
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Payout preview
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = CallaViaTheme.ex.card) {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
                val oddsDisplay = if (candidate.odds > 0) "%.2f".format(candidate.odds) + "x" else "—"
                DetailRow(stringResource(R.string.wc_detail_odds), oddsDisplay)
                DetailRow(stringResource(R.string.wc_detail_if_win_net), "%.2f SHKD".format(netPayout), bold = true)
                // A loss costs the whole stake, so the parsed amount is shown as a negative.
                DetailRow(stringResource(R.string.wc_detail_if_lose), "-%.2f SHKD".format(amountDouble),
                    color = CallaViaTheme.ex.red)
            }
        }

        Spacer(Modifier.height(6.dp))
        // The short-balance warning takes the place of the rake note, so the two never show
        // together.
        Text(
            text = if (insufficient) stringResource(R.string.wc_insufficient_balance)
                else stringResource(R.string.wc_champion_rake_note),
            color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textTertiary,
            fontSize = ExchangeStyle.Type.micro,
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        // Buttons
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, splitting the row evenly.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f).height(44.dp),
                enabled = !isBuying,
                border = BorderStroke(1.dp, CallaViaTheme.ex.cardBorder)) {
                Text(stringResource(android.R.string.cancel))
            }
            // Confirm stays disabled while a purchase runs, for a zero or negative amount, and
            // when the caller flags the balance as short; it passes the parsed amount, not the raw
            // text.
            Button(
                onClick = { onConfirm(amountDouble) },
                modifier = Modifier.weight(1f).height(44.dp),
                enabled = !isBuying && amountDouble > 0 && !insufficient,
                colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.green),
            ) {
                // The spinner replaces the label during a purchase, so a second tap cannot be made
                // and the button keeps its size.
                if (isBuying) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    // The label is held to one line so a long amount cannot wrap inside the
                    // half-width button.
                    Text(stringResource(R.string.wc_buy_btn_format, amountDouble),
                        color = Color.White, fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}

@Composable
private fun DetailRow(
    label: String,
    value: String,
    bold: Boolean = false,
    color: Color? = null,
) {
    val ex = CallaViaTheme.ex
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = ex.textSecondary,
            fontSize = ExchangeStyle.Type.captionSmall,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = color ?: ex.textPrimary,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * An unrecognised stage code is shown unchanged instead of mapping to a string resource.
 */
@Composable
private fun stageLabel(stage: String): String = when (stage) {
    "group" -> stringResource(R.string.wc_stage_group)
    "r32" -> stringResource(R.string.wc_stage_r32)
    "r16" -> stringResource(R.string.wc_stage_r16)
    "qf" -> stringResource(R.string.wc_stage_qf)
    "sf" -> stringResource(R.string.wc_stage_sf)
    "3rd" -> stringResource(R.string.wc_stage_3rd)
    "final" -> stringResource(R.string.wc_stage_final)
    else -> stage
}

/**
 * Zero or negative timestamps show as blank. Other values are shown in the device time zone, for
 * example "06-14 21:00".
 */
private fun formatKickoff(ms: Long): String =
    if (ms <= 0L) ""
    else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        .format(Date(ms))

/** The user's champion forecasts, or an empty hint when there are none. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChampionPositionsSheet(
    positions: List<ChampionPosition>,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CallaViaTheme.ex.card,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ExchangeStyle.Spacing.xl),
        ) {
            Text(
                stringResource(R.string.wc_champion_positions_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            if (positions.isEmpty()) {
                Text(
                    stringResource(R.string.wc_champion_positions_empty),
                    modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.xl),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.body,
                )
            } else {
                // Same cap as the match positions list, with a taller limit for champion
                // forecasts.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by position id. Settled rows show the realized pnl, open ones the
                    // unrealized value.
                    items(positions, key = { it.id }) { p ->
                        val pnl = p.pnl ?: p.unrealizedPnl
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = CallaViaTheme.ex.card,
                            border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Text("${p.flag} ${p.teamName}", color = CallaViaTheme.ex.textPrimary,
                                    fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                                DetailRow(stringResource(R.string.wc_champion_pos_stake), "%.2f".format(p.stake))
                                DetailRow(stringResource(R.string.wc_champion_pos_value), "%.2f".format(p.currentValue))
                                DetailRow(stringResource(R.string.wc_champion_pos_status), p.status)
                                DetailRow(stringResource(R.string.wc_pos_pnl), (if (pnl >= 0) "+" else "") + "%.2f".format(pnl),
                                    bold = true, color = if (pnl >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
        }
    }
}
