/*
 * Renders the quant trading screen from the view model's state stream: a spinner while loading, an
 * error panel with retry, or, once ready, one of four pages picked by a local page key and an
 * optional argument. The console, create, my-bots and detail pages all read the same UiState
 * snapshot and send user actions back through QuantViewModel calls such as selectSymbol,
 * updateInvestment, requestStart, pauseResume, stop and loadDetail. Navigation between pages is
 * held only in saveable composable state, so it survives recreation but is not part of the view
 * model's state. Two dialogs are layered after the page column whenever the state asks for a KYC
 * prompt or lists still-running legacy strategies. Private helpers at the end format money and
 * percentages and map PnL sign, status and risk-level strings to labels and colors.
 */
package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantBotBean
import org.callavia.phoneos.exchange.quant.model.QuantCurvePoint
import org.callavia.phoneos.exchange.quant.model.QuantEligibilityBean
import org.callavia.phoneos.exchange.quant.model.QuantOverviewBean
import org.callavia.phoneos.exchange.quant.model.QuantPerfBean
import org.callavia.phoneos.exchange.quant.model.QuantPresetBean
import org.callavia.phoneos.exchange.quant.model.QuantRuntimeBean
import org.callavia.phoneos.ui.screen.components.ExchangeAlertDialog
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.ExchangeStyle.Spacing
import org.callavia.phoneos.ui.theme.SpacingTokens

private const val MAX_STRATEGIES = 3

/**
 * Three-stop gradient shared by the console hero card and the detail header, so both headers look
 * the same; Brush.linearGradient spreads the stops evenly from top-left to bottom-right.
 */
private val HERO_GRADIENT = listOf(Color(0xFF2B2F5C), Color(0xFF1E2142), Color(0xFF15172B))
/**
 * Muted gray used for section titles, stat labels, the "stopped" status, unknown risk levels and
 * the pause/resume button background.
 */
private val SECTION_GRAY = Color(0xFF888F98)

/**
 * Quant screen.
 *
 * State comes from [QuantViewModel]. This composable routes 4 pages
 * (console · create · mybots · detail) and hosts 2 gating modals
 * (KYC prompt + legacy batch-stop).
 */
@Composable
fun QuantScreen(
    onBack: () -> Unit = {},
    onNavigateToKyc: () -> Unit = {},
    viewModel: QuantViewModel = hiltViewModel()
) {
    // Every emission of the view model's state recomposes the screen; all pages and both dialogs
    // read this one snapshot, so they never show different generations of data.
    val state by viewModel.state.collectAsState()
    // The page key survives configuration changes and process restore; any value other than
    // "create", "mybots" or "detail" falls into the else branch and shows the console.
    var page by rememberSaveable { mutableStateOf("console") }
    // Holds a preset type for "create" and a strategy id for "detail". It is not cleared when
    // going back, so the old value stays but is only read by those two pages.
    var pageArg by rememberSaveable { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
    ) {
        // The phase gates all page routing; while Loading or Error the page key is kept, so a
        // successful retry returns the user to the page they were on.
        when (state.phase) {
            QuantViewModel.QuantPhase.Loading -> GatingLoading()
            QuantViewModel.QuantPhase.Error -> GatingError(
                state.errorKind,
                onRetry = { viewModel.retryToken() }
            )
            QuantViewModel.QuantPhase.Ready -> when (page) {
                "create" -> {
                    // Picks the preset whose type matches the argument, else the first preset;
                    // with an empty preset list this is null, and CreatePage then hides the header
                    // and disables the start button.
                    val preset = state.presets.firstOrNull { it.type == pageArg }
                        ?: state.presets.firstOrNull()
                    // Back from the create page always returns to the console, because that is the
                    // only place that opens it.
                    CreatePage(
                        state = state,
                        vm = viewModel,
                        preset = preset,
                        onBack = { page = "console" }
                    )
                }
                "mybots" -> MyBotsPage(
                    state = state,
                    onOpenDetail = { id ->
                        page = "detail"
                        pageArg = id
                    },
                    onBack = { page = "console" }
                )
                "detail" -> {
                    // A missing argument becomes an empty id; no detail load is started for it,
                    // and the page still renders with whatever detail data the state holds.
                    val id = pageArg ?: ""
                    // Keyed by id, so the load runs each time the detail page enters composition
                    // and again if the id changes while it is shown; returning from my-bots to a
                    // bot's detail triggers a fresh load.
                    LaunchedEffect(id) { if (id.isNotEmpty()) viewModel.loadDetail(id) }
                    // Back goes to the my-bots list even when the detail page was opened from a
                    // console preview card.
                    DetailPage(
                        state = state,
                        vm = viewModel,
                        strategyId = id,
                        onBack = { page = "mybots" }
                    )
                }
                else -> ConsolePage(
                    state = state,
                    onOpenPreset = { preset ->
                        page = "create"
                        pageArg = preset.type
                    },
                    onOpenMyBots = { page = "mybots" },
                    onOpenDetail = { id ->
                        page = "detail"
                        pageArg = id
                    }
                )
            }
        }
    }

    // Gating modals: KYC prompt and legacy batch-stop.
    if (state.kycPromptVisible) {
        // Both buttons and an outside dismiss clear the prompt; confirm clears it first and then
        // calls onNavigateToKyc, so the dialog is gone when the KYC screen opens.
        ExchangeAlertDialog(
            onDismiss = { viewModel.dismissKycPrompt() },
            title = stringResource(R.string.quant_v2_kyc_title),
            text = stringResource(R.string.quant_v2_kyc_msg),
            confirmText = stringResource(R.string.quant_v2_kyc_go),
            onConfirm = { viewModel.dismissKycPrompt(); onNavigateToKyc() },
            dismissText = stringResource(R.string.quant_v2_legacy_later),
            onDismissText = { viewModel.dismissKycPrompt() },
        )
    }
    // Legacy strategies come from the state; the dialog below stays up while this list is
    // non-empty and the user has not chosen "later".
    val legacy = state.legacyActive
    // The confirm handler does not set the dismissed flag, so after "stop" the dialog closes only
    // when the state no longer lists active legacy strategies.
    if (legacy.isNotEmpty() && !state.legacyDismissed) {
        // The header string is filled with the number of legacy strategies, e.g. 2 strategies pass
        // 2 as its argument.
        val header = stringResource(R.string.quant_v2_legacy_msg_format, legacy.size)
        // Each item line is built from this format with three arguments in order: symbol, PnL
        // already formatted by fmtMoney, and trade count.
        val itemFmt = stringResource(R.string.quant_v2_legacy_item_format)
        // Message layout is the header, one blank line, then one line per legacy strategy joined
        // with newlines; with one strategy there is no trailing newline.
        val msg = header +
            "\n\n" + legacy.joinToString("\n") {
                // String.format uses the device's default locale, matching the locale used by
                // fmtMoney for the PnL argument.
                String.format(
                    itemFmt,
                    it.symbol, fmtMoney(it.pnl), it.tradeCount
                )
            }
        // Confirm issues one stopLegacy call per listed symbol in list order; the confirm button
        // shows a spinner while state.busy is true and is styled as a destructive action.
        ExchangeAlertDialog(
            onDismiss = { viewModel.dismissLegacyPrompt() },
            title = stringResource(R.string.quant_v2_legacy_title),
            text = msg,
            confirmText = stringResource(R.string.quant_v2_legacy_stop),
            onConfirm = { for (strategy in legacy) viewModel.stopLegacy(strategy.symbol) },
            dismissText = stringResource(R.string.quant_v2_legacy_later),
            onDismissText = { viewModel.dismissLegacyPrompt() },
            confirmDanger = true,
            confirmLoading = state.busy,
        )
    }
}

/**
 * 控制台页：Hero 卡片、统计行、我的 Bots 预览（最多 3 项）以及推荐策略列表。
 */
@Composable
private fun ConsolePage(
    state: QuantViewModel.QuantUiState,
    onOpenPreset: (QuantPresetBean) -> Unit,
    onOpenMyBots: () -> Unit,
    onOpenDetail: (strategyId: String) -> Unit,
) {
    // The whole console scrolls as one column; the bots preview and presets are plain children,
    // not a lazy list, so every preset is composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(Spacing.md))
        HeroCard(state)
        Spacer(Modifier.height(Spacing.md))
        StatRow(state)
        Spacer(Modifier.height(Spacing.lg))

        // 我的 Bots（最多 3 项 preview）
        SectionHeader(
            title = stringResource(R.string.quant_v2_tab_mybots),
            trailing = stringResource(R.string.quant_v2_all),
            onTrailing = onOpenMyBots,
        )
        Spacer(Modifier.height(Spacing.sm))
        // With no bots an empty WhiteCard is drawn, so only its rounded border and background show
        // under the "My Bots" header.
        if (state.bots.isEmpty()) {
            WhiteCard {}
        } else {
            // At most three bots are previewed; the full list is on the my-bots page. A bot with a
            // null strategyId ignores taps because let is skipped.
            state.bots.take(3).forEach { bot ->
                BotCard(bot, onClick = { bot.strategyId?.let(onOpenDetail) })
                Spacer(Modifier.height(Spacing.sm))
            }
        }
        Spacer(Modifier.height(Spacing.lg))

        // 推荐策略
        SectionHeader(title = stringResource(R.string.quant_v2_recommend_title))
        Spacer(Modifier.height(Spacing.sm))
        // Every preset gets a card; tapping it stores the preset's type as the page argument,
        // which CreatePage's lookup later matches.
        state.presets.forEach { preset ->
            PresetCard(preset, onClick = { onOpenPreset(preset) })
            Spacer(Modifier.height(Spacing.sm))
        }

        Spacer(Modifier.height(Spacing.xl))
    }
}

// Overview card: position value, today's PnL, total value, total PnL and the PnL curve.
@Composable
private fun HeroCard(state: QuantViewModel.QuantUiState) {
    // Overview may be null before data arrives; each field below falls back to 0.0, so the card
    // shows zero values rather than blanks.
    val ov = state.overview
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(HERO_GRADIENT)),
    ) {
        Column(modifier = Modifier.padding(ExchangeStyle.Spacing.xl)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.quant_v2_position_value),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = ExchangeStyle.Type.caption,
                )
                // Zero counts as a gain: todayPnl 0.0 shows "+0.00" in green, while -12.5 shows
                // "-12.50" in red.
                Text(
                    "${stringResource(R.string.quant_v2_today_pnl)} ${fmtSigned(ov?.todayPnl ?: 0.0)}",
                    color = if ((ov?.todayPnl ?: 0.0) >= 0.0) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            // Total value uses fmtMoney with a fixed unit suffix, e.g. 1234.5 renders as "1,234.50
            // sHKD".
            Text(
                "${fmtMoney(ov?.totalValue ?: 0.0)} sHKD",
                color = Color.White,
                fontSize = ExchangeStyle.Type.displayLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            // Rate is treated as already in percent, e.g. totalPnl 1234.5 and totalPnlRate 3.2
            // render "+1,234.50 (+3.20%)".
            Text(
                "${stringResource(R.string.quant_v2_total_pnl)} ${fmtSigned(ov?.totalPnl ?: 0.0)} (${fmtSignedPct(ov?.totalPnlRate ?: 0.0)})",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = ExchangeStyle.Type.bodySmall,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            // A curve needs at least two points; otherwise show a placeholder.
            if (state.curve.size >= 2) {
                // The sparkline gets 96dp of height, while the placeholder box below uses only
                // 72dp, so the card is shorter until two points exist.
                PnlSparkline(state.curve, Modifier.fillMaxWidth().height(96.dp))
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth().height(72.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.quant_v2_curve_placeholder),
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = ExchangeStyle.Type.caption,
                    )
                }
            }
        }
    }
}

@Composable
private fun StatRow(state: QuantViewModel.QuantUiState) {
    val ov: QuantOverviewBean? = state.overview
    val elig: QuantEligibilityBean? = state.eligibility
    // Active count prefers the eligibility data, then the overview's count, then 0; the first
    // non-null source wins even if it is 0.
    val activeN: Int = elig?.activeStrategies ?: ov?.activeCount ?: 0
    // A non-positive limit from the eligibility data falls back to 3
    val maxN: Int = elig?.maxStrategies?.takeIf { it > 0 } ?: 3

    // Four equal-weight cards split the row width evenly, with small gaps between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Annualized yield shows "--" when missing, while win rate below shows "0.00%" when
        // missing, so only this card tells absent data from zero.
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_annualized),
            value = ov?.annualizedYield?.let(::fmtPct) ?: "--"
        )
        // The format string receives activeN then maxN, e.g. 1 and 3 for one running strategy
        // under the default limit.
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_active_count),
            value = stringResource(R.string.quant_v2_active_max_format, activeN, maxN)
        )
        // Win rate is formatted as an already-percent value: 57.5 becomes "57.50%".
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_win_rate),
            value = fmtPct(ov?.winRate ?: 0.0)
        )
        StatMiniCard(
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.quant_v2_trades),
            value = (ov?.totalTrades ?: 0).toString()
        )
    }
}

@Composable
private fun StatMiniCard(modifier: Modifier, label: String, value: String) {
    // The same shape is used for clip and border so the border follows the rounded corners the
    // background is clipped to.
    val shape = RoundedCornerShape(ExchangeStyle.cardRadius)
    Box(
        modifier = modifier
            .clip(shape)
            .background(CallaViaTheme.ex.card)
            .border(ExchangeStyle.cardBorderWidth, CallaViaTheme.ex.cardBorder, shape)
            .padding(horizontal = ExchangeStyle.Spacing.xs, vertical = ExchangeStyle.Spacing.xs),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The value is bold and limited to one line above a smaller gray label; long values
            // are cut rather than wrapping and growing the card.
            Text(
                text = value,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                text = label,
                color = SECTION_GRAY,
                fontSize = ExchangeStyle.Type.micro
            )
        }
    }
}

/**
 * Section title on the left with an optional tappable trailing link on the right; the link only
 * appears when trailing text is given, and with a null onTrailing a tap does nothing.
 */
@Composable
private fun SectionHeader(title: String, trailing: String? = null, onTrailing: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = SECTION_GRAY, fontSize = ExchangeStyle.Type.bodySmall)
        if (trailing != null) {
            // A "›" is appended to the trailing text as a visual link cue.
            Text(
                "$trailing ›",
                color = SECTION_GRAY,
                fontSize = ExchangeStyle.Type.caption,
                modifier = Modifier.clickable { onTrailing?.invoke() },
            )
        }
    }
}

/** Standard panel: card background + border, rounded by cardRadius. */
@Composable
private fun WhiteCard(content: @Composable () -> Unit) {
    // Clipping before background and border keeps both inside the rounded cardRadius corners;
    // content is drawn as given, with no padding of its own.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .background(CallaViaTheme.ex.card)
            .border(ExchangeStyle.cardBorderWidth, CallaViaTheme.ex.cardBorder, RoundedCornerShape(ExchangeStyle.cardRadius)),
    ) { content() }
}

/**
 * Bot summary card: the clickable sits on the inner column inside WhiteCard, and padding comes
 * after clickable, so the whole padded area, not just the text, responds to taps.
 */
@Composable
private fun BotCard(bot: QuantBotBean, onClick: () -> Unit) {
    WhiteCard {
        // 卡片按标签信息架构：合约名 + 策略子标题 + 累计盈亏(数字) + 3 项统计
        Column(
            modifier = Modifier.fillMaxWidth().clickable { onClick() }
                .padding(ExchangeStyle.Spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Symbol falls back to "--"; the status pill sits at the far right of the same
                // row.
                Text(
                    text = bot.symbol ?: "--",
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                StatusPill(bot.status)
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            Text(
                text = bot.displayName(),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // 累计盈亏：大号着色数字（不带"总收益"标签，由上一行合约名作为上下文）
            Text(
                text = fmtSigned(bot.totalPnl),
                color = pnlColor(bot.totalPnl),
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            // 3 项统计：投资金额 | 胜率 | 累计收益率
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Investment and win rate are always shown in the primary text color; only the PnL
                // rate cell is colored by sign.
                StatCell(
                    label = stringResource(R.string.quant_v2_detail_invest),
                    value = fmtMoney(bot.investmentAmount),
                    color = CallaViaTheme.ex.textPrimary,
                )
                // winRatePct is passed to fmtPct as an already-percent value, e.g. 62.0 renders
                // "62.00%".
                StatCell(
                    label = stringResource(R.string.quant_v2_win_rate),
                    value = fmtPct(bot.winRatePct),
                    color = CallaViaTheme.ex.textPrimary,
                )
                // Colored by pnlColor, so a rate of exactly 0 is green.
                StatCell(
                    label = stringResource(R.string.quant_v2_total_pnl),
                    value = fmtPct(bot.totalPnlRate),
                    color = pnlColor(bot.totalPnlRate),
                )
            }
        }
    }
}

/**
 * Preset row: the whole column and the orange "config" pill both call the same onClick, so either
 * tap opens the create page for this preset.
 */
@Composable
private fun PresetCard(
    preset: QuantPresetBean,
    onClick: () -> Unit,
) {
    // Padding is applied after clickable, so the padded margin is also part of the tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(ExchangeStyle.Spacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── 名称 + 推荐 + 「配置」药丸按钮 ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title falls back from name to type to "--".
                Text(
                    text = preset.name ?: preset.type ?: "--",
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The recommended badge is only drawn when the preset's flag is set.
                if (preset.recommended) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
                            .background(CallaViaTheme.ex.orangeBg)
                            .padding(
                                horizontal = ExchangeStyle.Spacing.sm,
                                vertical = 1.dp,
                            ),
                    ) {
                        Text(
                            text = stringResource(R.string.quant_v2_recommended),
                            color = CallaViaTheme.ex.orange,
                            fontSize = ExchangeStyle.Type.micro,
                        )
                    }
                }
            }

            // 橙色空心圆角胶囊
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(ExchangeStyle.pillRadius))
                    .border(
                        ExchangeStyle.cardBorderWidth,
                        CallaViaTheme.ex.orange,
                        RoundedCornerShape(ExchangeStyle.pillRadius),
                    )
                    .clickable(onClick = onClick)
                    .padding(
                        horizontal = ExchangeStyle.Spacing.md,
                        vertical = 3.dp,
                    ),
            ) {
                Text(
                    text = stringResource(R.string.quant_v2_config_btn),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.caption,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // ── 描述 (单行) ──
        preset.description?.let { desc ->
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            Text(
                text = desc,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.caption,
                maxLines = 1,
            )
        }

        // ── 指标行: 目标 (绿) · 风险 · 最小 (灰) ──
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
        Row(
            horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Annualized return is passed as is to the format string, without going through
            // fmtPct.
            preset.annualizedReturn?.let {
                Text(
                    text = stringResource(R.string.quant_v2_annual_format, it),
                    color = CallaViaTheme.ex.green,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
            // Label and color are looked up from the same risk key; an unrecognized key is shown
            // raw in gray.
            preset.riskLevel?.let { rl ->
                Text(
                    text = stringResource(R.string.quant_v2_risk_format, riskLabel(rl)),
                    color = riskColor(rl),
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
            // The minimum-investment text is hidden when the value is zero or negative.
            if (preset.minInvestment > 0) {
                Text(
                    text = stringResource(
                        R.string.quant_v2_min_invest_format,
                        fmtMoney(preset.minInvestment),
                    ),
                    color = SECTION_GRAY,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
        }
    }
}

/**
 * Create form: pair choice and amount live in the view model, while the risk checkbox and sheet
 * visibility are local. The start button needs all of them to be valid at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreatePage(
    state: QuantViewModel.QuantUiState,
    vm: QuantViewModel,
    preset: QuantPresetBean?,
    onBack: () -> Unit,
) {
    // Auto-select the first available pair when the pairs change and nothing is selected yet.
    LaunchedEffect(state.availablePairs) {
        // Only fills in a pair when none is selected, so a user's choice is never overwritten;
        // keyed on availablePairs, it runs on entering the page and again whenever the list
        // changes.
        if (state.selectedSymbol == null) {
            state.availablePairs.firstOrNull()?.let { vm.selectSymbol(it) }
        }
    }
    // rememberSaveable survives recreation, but the value is dropped when the create page leaves
    // composition, so going back and reopening the page shows the box unchecked.
    var riskChecked by rememberSaveable { mutableStateOf(false) }
    // Plain remember: the sheet's open state is lost on configuration change, unlike riskChecked.
    var showPairSheet by remember { mutableStateOf(false) }

    // Null only when there are no presets at all; then the header is hidden and startEnabled stays
    // false.
    val p = preset ?: state.presets.firstOrNull()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = 0.dp)
    ) {
        // The back row is the first child of the scrolling column, so it scrolls away with the
        // content.
        BackRow(onBack)

        // Preset header: name (or type) + description
        if (p != null) {
            Text(
                p.name ?: p.type ?: "--",
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold
            )
            val desc = p.description
            if (desc != null) {
                Text(
                    desc,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        }

        // Pair selector
        Text(
            stringResource(R.string.quant_v2_select_pair),
            color = SECTION_GRAY,
            fontSize = ExchangeStyle.Type.caption
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        // Tappable pair row (the whole row opens the sheet)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
                .background(CallaViaTheme.ex.card)
                .border(
                    width = ExchangeStyle.cardBorderWidth,
                    color = CallaViaTheme.ex.cardBorder,
                    shape = RoundedCornerShape(ExchangeStyle.cardRadius)
                )
                .clickable { showPairSheet = true }
                .padding(horizontal = ExchangeStyle.Spacing.md, vertical = ExchangeStyle.Spacing.md)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Shows "--" until a pair is selected, e.g. when the available pairs list is
                // empty.
                Text(
                    state.selectedSymbol ?: "--",
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.body,
                    fontWeight = FontWeight.SemiBold
                )
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    tint = CallaViaTheme.ex.textSecondary,
                )
            }
        }

        // Bottom-sheet pair picker
        if (showPairSheet) {
            // Tapping a pair selects it and closes the sheet; swiping or tapping outside only
            // closes it, leaving the selection unchanged.
            ModalBottomSheet(
                onDismissRequest = { showPairSheet = false },
                sheetState = rememberModalBottomSheetState(),
                containerColor = CallaViaTheme.ex.card,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = ExchangeStyle.Spacing.xxl)
                ) {
                    Text(
                        stringResource(R.string.quant_v2_select_pair),
                        color = SECTION_GRAY,
                        fontSize = ExchangeStyle.Type.bodySmall,
                        modifier = Modifier.padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.sm),
                    )
                    // Pairs are laid out in a plain scrolling column, not a lazy list, so every
                    // pair is composed at once.
                    for (sym in state.availablePairs) {
                        // Selection is an exact string match against the view model's selected
                        // symbol.
                        val isSelected = sym == state.selectedSymbol
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { vm.selectSymbol(sym); showPairSheet = false }
                                .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // The selected pair is drawn orange and semibold, and a check mark is
                            // added at the right.
                            Text(
                                sym,
                                color = if (isSelected) CallaViaTheme.ex.orange
                                else CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.body,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            if (isSelected) {
                                Text("✓", color = CallaViaTheme.ex.orange, fontSize = ExchangeStyle.Type.body)
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Investment amount field
        OutlinedTextField(
            value = state.investmentInput,
            onValueChange = vm::updateInvestment,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.quant_v2_investment)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))

        // Balance line: "Available: X quoteCoin" + insufficient warning
        val inputAmount = state.investmentInput.toDoubleOrNull()
        // Insufficient only when the input parses as a number above the balance: with balance 100,
        // "150" is true, "80" is false, and "", "abc" or "1,000" parse to null and are false, so
        // unparsable input does not block start here.
        val insufficient = inputAmount != null && inputAmount > state.quoteBalance
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                stringResource(R.string.quant_v2_available),
                color = SECTION_GRAY,
                fontSize = ExchangeStyle.Type.caption,
            )
            // With a null quote coin the balance still renders, followed by a trailing space; the
            // number turns red when the amount exceeds the balance.
            Text(
                "${fmtMoney(state.quoteBalance)} ${state.quoteCoin ?: ""}",
                color = if (insufficient) CallaViaTheme.ex.red else CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The warning text appears only under the same condition that colors the balance red and
        // disables the start button.
        if (insufficient) {
            Spacer(Modifier.height(2.dp))
            Text(
                stringResource(R.string.quant_v2_insufficient),
                color = CallaViaTheme.ex.red,
                fontSize = ExchangeStyle.Type.caption,
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Risk info + confirm checkbox inside a white card
        WhiteCard {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.lg)) {
                Text(
                    stringResource(R.string.quant_v2_risk_note),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // Tapping the label row toggles the box, and the checkbox's own callback sets it
                // directly, so both the box and its label change the same flag.
                Row(
                    modifier = Modifier
                        .clickable { riskChecked = !riskChecked },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Checked color is the theme orange; unchecked colors come from
                    // CheckboxDefaults.
                    Checkbox(
                        checked = riskChecked,
                        onCheckedChange = { riskChecked = it },
                        colors = CheckboxDefaults.colors(checkedColor = CallaViaTheme.ex.orange),
                    )
                    Text(
                        stringResource(R.string.quant_v2_risk_confirm),
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // Start button — pill CTA
        val startLabel = stringResource(R.string.quant_v2_start_btn)
        // All four conditions must hold, e.g. a checked box, a preset, balance 100 and input "50"
        // enable start, but any pending busy state disables it.
        val startEnabled = !state.busy && riskChecked && p != null && !insufficient
        // Only the preset is passed; the pair and amount reach the view model earlier through
        // selectSymbol and updateInvestment, and the button shows a spinner while busy.
        PillCtaButton(
            text = startLabel,
            onClick = { if (p != null) vm.requestStart(p) },
            enabled = startEnabled,
            loading = state.busy,
        )

        Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
    }
}


// ---------------------------------------------------------------------------
// My Bots page — summary header + bot list, or empty state
// ---------------------------------------------------------------------------

@Composable
private fun MyBotsPage(
    state: QuantViewModel.QuantUiState,
    onOpenDetail: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The list is padded on its own, so the back row receives the same horizontal padding
    // separately.
    Column(Modifier.fillMaxSize()) {
        // The back row sits above both the empty state and the list, so it never scrolls away.
        BackRow(onBack, Modifier.padding(horizontal = ExchangeStyle.Spacing.lg))
        when {
            // The empty message fills the rest of the page, centered.
            state.bots.isEmpty() -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(ExchangeStyle.Spacing.lg),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.quant_v2_mybots_empty),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = ExchangeStyle.Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
            ) {
                // The summary line is the first list item and only appears when the state has a
                // summary, even though the bots list is non-empty.
                state.summary?.let { s ->
                    item {
                        Text(
                            stringResource(
                                R.string.quant_v2_summary_format,
                                s.activeCount,
                                fmtMoney(s.totalInvestment),
                                fmtSigned(s.totalPnl),
                            ),
                            color = SECTION_GRAY,
                            fontSize = ExchangeStyle.Type.bodySmall,
                        )
                    }
                }
                // Items are keyed by position only; a bot with a null strategyId ignores taps.
                items(state.bots) { b ->
                    BotCard(b) { b.strategyId?.let(onOpenDetail) }
                }
                // A trailing spacer leaves room after the last card so it can scroll clear of the
                // screen's bottom edge.
                item { Spacer(Modifier.height(SpacingTokens.XXXL)) }
            }
        }
    }
}

// ── Strategy detail ─────────────────────────────────────────────

@Suppress("LongMethod")
@Composable
private fun DetailPage(
    state: QuantViewModel.QuantUiState,
    vm: QuantViewModel,
    strategyId: String,
    onBack: () -> Unit,
) {
    // Runtime and performance data come from the shared state, filled by the loadDetail call
    // QuantScreen starts; either may be null, so each value below falls back in turn.
    val rt: QuantRuntimeBean.Item? = state.detailRuntime
    val perf: QuantPerfBean? = state.detailPerf

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackRow(onBack = onBack)

        // ── 1. Gradient header ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(HERO_GRADIENT)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.xl)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = rt?.symbol ?: "--",
                        color = Color.White,
                        fontSize = ExchangeStyle.Type.title,
                        fontWeight = FontWeight.Bold,
                    )
                    StatusPill(status = rt?.status)
                }
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // PnL prefers the runtime's cumulative value, then the performance total, then
                // 0.0, so a fresh page shows "+0.00" until data arrives.
                Text(
                    text = fmtSigned(rt?.cumPnl ?: perf?.totalPnl ?: 0.0),
                    color = Color.White,
                    fontSize = ExchangeStyle.Type.displayLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // ── 2. 3 mini-stat cards ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Investment uses the same order of fallbacks as the header PnL: runtime, then
            // performance, then 0.0.
            StatMiniCard(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.quant_v2_detail_invest),
                value = fmtMoney(rt?.investment ?: perf?.investment ?: 0.0),
            )
            StatMiniCard(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.quant_v2_win_rate),
                value = fmtPct(perf?.winRate ?: 0.0),
            )
            // Trade count falls back to 0 and is shown as a plain integer.
            StatMiniCard(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.quant_v2_trades),
                value = (perf?.totalTrades ?: 0).toString(),
            )
        }

        // ── 3. Grid range card ──
        val grid = rt?.grid
        // The grid range card, with its spacer, is drawn only when the runtime carries grid data.
        if (grid != null) {
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            WhiteCard {
                Column(modifier = Modifier.padding(ExchangeStyle.Spacing.lg)) {
                    Text(
                        text = stringResource(R.string.quant_v2_detail_grid_range),
                        color = SECTION_GRAY,
                        fontSize = ExchangeStyle.Type.caption,
                    )
                    Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                    // Range is shown as min ~ max with fmtMoney, e.g. 1.5 and 2.25 give "1.50 ~
                    // 2.25".
                    Text(
                        text = "${fmtMoney(grid.priceMin)} ~ ${fmtMoney(grid.priceMax)}",
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.md))

        // ── 4. Pause/Resume + Stop ──
        val statusActive = rt?.status?.equals("active", ignoreCase = true) == true
        // statusActive is true only for a status equal to "active" ignoring case; any other
        // status, including null, shows the resume label.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The second argument is the new desired state: for an active bot it passes false
                // (pause), for any other status true (resume). This button disables while busy but
                // shows no spinner.
                PillCtaButton(
                    text = stringResource(
                        if (statusActive) R.string.quant_v2_action_pause
                        else R.string.quant_v2_action_resume,
                    ),
                    onClick = {
                        vm.pauseResume(strategyId, !statusActive)
                    },
                    enabled = !state.busy,
                    containerColor = SECTION_GRAY,
                )
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Stop acts on the strategyId passed in from the page argument, not the runtime's
                // own data, and shows a spinner while busy.
                PillCtaButton(
                    text = stringResource(R.string.quant_v2_action_stop),
                    onClick = { vm.stop(strategyId) },
                    enabled = !state.busy,
                    loading = state.busy,
                    containerColor = CallaViaTheme.ex.red,
                )
            }
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
    }
}

@Composable
private fun GatingLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            color = CallaViaTheme.ex.orange,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun GatingError(kind: QuantViewModel.ErrorKind, onRetry: () -> Unit) {
    // Only NotLoggedIn gets its own message; every other error kind shares the generic text.
    val msg = when (kind) {
        QuantViewModel.ErrorKind.NotLoggedIn -> stringResource(R.string.quant_v2_not_logged_in)
        else -> stringResource(R.string.quant_v2_error_generic)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(ExchangeStyle.Spacing.lg),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = msg,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.body
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            // Retry calls the given callback, which QuantScreen wires to retryToken.
            PillCtaButton(
                text = stringResource(R.string.quant_v2_retry),
                onClick = onRetry
            )
        }
    }
}

// =========================================================================
// Small UI helpers
// =========================================================================

@Composable
private fun BackRow(onBack: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                vertical = ExchangeStyle.Spacing.sm,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The back control is a "‹" text glyph inside an IconButton, so it gets the standard
        // icon-button touch target.
        IconButton(onClick = onBack) {
            Text(text = "\u2039", color = ExchangeStyle.textPrimary, fontSize = ExchangeStyle.Type.titleLarge)
        }
    }
}

@Composable
private fun StatCell(label: String, value: String, color: Color) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = SECTION_GRAY,
            fontSize = ExchangeStyle.Type.micro,
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = value,
            color = color,
            fontSize = ExchangeStyle.Type.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun StatusPill(status: String?) {
    // Status matching ignores case; an unrecognized status is shown as its raw text and null as
    // "--", both in gray.
    val (label, color) = when (status?.lowercase()) {
        "active" -> stringResource(R.string.quant_v2_status_active) to CallaViaTheme.ex.green
        "paused" -> stringResource(R.string.quant_v2_status_paused) to CallaViaTheme.ex.orange
        "stopped" -> stringResource(R.string.quant_v2_status_stopped) to SECTION_GRAY
        "error" -> stringResource(R.string.quant_v2_status_error) to CallaViaTheme.ex.red
        else -> (status ?: "--") to SECTION_GRAY
    }
    // The pill has a colored outline and text but no fill, sized by its padding.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .border(
                width = ExchangeStyle.cardBorderWidth,
                color = color,
                shape = RoundedCornerShape(ExchangeStyle.cardRadius),
            )
            .padding(horizontal = ExchangeStyle.Spacing.sm, vertical = 2.dp),
    ) {
        Text(
            text = label,
            color = color,
            fontSize = ExchangeStyle.Type.micro,
        )
    }
}

// Line chart of the curve values, green when the last value is not below the first, red otherwise.
@Composable
private fun PnlSparkline(points: List<QuantCurvePoint>, modifier: Modifier) {
    // First and last values decide the line color before drawing: a series from 100 to 95 draws
    // red, and 100 to 100 draws green.
    val first = points.firstOrNull()?.value ?: 0.0
    val last = points.lastOrNull()?.value ?: 0.0
    val lineColor = if (last >= first) CallaViaTheme.ex.green else CallaViaTheme.ex.red
    Canvas(modifier) {
        // The drawing itself also refuses fewer than two points, since stepX below divides by size
        // minus one.
        if (points.size < 2) return@Canvas
        val ys = points.map { it.value }
        val min = ys.minOrNull() ?: 0.0
        val max = ys.maxOrNull() ?: 0.0
        // A flat series has zero range; using 1.0 avoids dividing by zero, and every point then
        // maps to the bottom edge.
        val range = (max - min).let { if (it > 0) it else 1.0 }
        // Points are spaced evenly by index, not by timestamp: a 300px-wide canvas with 4 points
        // places them at x 0, 100, 200, 300.
        val stepX = size.width / (points.size - 1)
        var prev: Offset? = null
        for ((i, p) in points.withIndex()) {
            val x = stepX * i
            // Canvas y grows downward, so the value is flipped: with min 10, max 20 and height 96,
            // a value of 15 lands at y 48 and 20 at y 0.
            val y = size.height - ((p.value - min) / range).toFloat() * size.height
            val cur = Offset(x, y)
            // Each point after the first draws a segment from the previous one; the first only
            // seeds prev.
            prev?.let { drawLine(lineColor, it, cur, strokeWidth = 3f) }
            prev = cur
        }
    }
}

/**
 * Risk keys map to green for very_low and low, orange for medium and medium_high, red for high;
 * any other key is gray.
 */
@Composable
private fun riskColor(level: String): Color = when (level) {
    "very_low" -> CallaViaTheme.ex.green
    "low" -> CallaViaTheme.ex.green
    "medium" -> CallaViaTheme.ex.orange
    "medium_high" -> CallaViaTheme.ex.orange
    "high" -> CallaViaTheme.ex.red
    else -> SECTION_GRAY
}

/**
 * Known keys use their localized strings; an unknown key is returned unchanged, matching the gray
 * color riskColor gives it.
 */
@Composable
private fun riskLabel(level: String): String = when (level) {
    "very_low" -> stringResource(R.string.quant_v2_risk_very_low)
    "low" -> stringResource(R.string.quant_v2_risk_low)
    "medium" -> stringResource(R.string.quant_v2_risk_medium)
    "medium_high" -> stringResource(R.string.quant_v2_risk_medium_high)
    "high" -> stringResource(R.string.quant_v2_risk_high)
    else -> level
}

/**
 * Thousands grouping with two decimals in the default locale: 1234.5 becomes "1,234.50".
 */
private fun fmtMoney(v: Double) = "%,.2f".format(v)
/**
 * A "+" is added for zero and positive values; negatives keep the minus from the format, e.g. -3.0
 * becomes "-3.00".
 */
private fun fmtSigned(v: Double) = (if (v >= 0) "+" else "") + "%,.2f".format(v)
/**
 * The input is already a percentage: 12.5 becomes "12.50%", not "1250.00%".
 */
private fun fmtPct(v: Double) = "%.2f%%".format(v)
/**
 * Same as fmtPct with a leading "+" for non-negative values, so 3.2 becomes "+3.20%".
 */
private fun fmtSignedPct(v: Double) = (if (v >= 0) "+" else "") + "%.2f%%".format(v)
/**
 * Zero counts as a gain and is shown green, matching the "+" that fmtSigned adds for zero.
 */
@Composable
private fun pnlColor(v: Double): Color =
    if (v >= 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red
