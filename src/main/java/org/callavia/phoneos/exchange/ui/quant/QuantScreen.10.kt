package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantPerfBean
import org.callavia.phoneos.exchange.quant.model.QuantRuntimeBean
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Background of the detail page's header card
private val HERO_GRADIENT = listOf(
    Color(0xFF2B2F5C),
    Color(0xFF1E2142),
    Color(0xFF15172B),
)

// Caption color and the pause/resume button color
private val SECTION_GRAY = Color(0xFF888F98)

// ── Strategy detail ─────────────────────────────────────────────

@Suppress("LongMethod")
@Composable
private fun DetailPage(
    state: QuantViewModel.QuantUiState,
    vm: QuantViewModel,
    strategyId: String,
    onBack: () -> Unit,
) {
    // Either value may still be null while loading, and each field below falls back to a
    // placeholder instead of blocking the page.
    val rt: QuantRuntimeBean.Item? = state.detailRuntime
    val perf: QuantPerfBean? = state.detailPerf

    // Padding comes after verticalScroll, so it pads the scrolled content and scrolls away with it
    // rather than staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back row sits inside the scroll column, so it scrolls off with the content.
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
                    // "--" stands in for the symbol until runtime data arrives.
                    Text(
                        text = rt?.symbol ?: "--",
                        color = Color.White,
                        fontSize = ExchangeStyle.Type.title,
                        fontWeight = FontWeight.Bold,
                    )
                    StatusPill(status = rt?.status)
                }
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // Runtime cumPnl wins over perf totalPnl, so the header shows the live runtime
                // figure when both are loaded; 0.0 appears only when neither has a value.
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
            // Same fallback order as the header: runtime investment first, then perf, then 0.0.
            StatMiniCard(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.quant_v2_detail_invest),
                value = fmtMoney(rt?.investment ?: perf?.investment ?: 0.0),
            )
            // Win rate and trade count come only from perf, so they read as zero until perf loads,
            // even if runtime is present.
            StatMiniCard(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.quant_v2_win_rate),
                value = fmtPct(perf?.winRate ?: 0.0),
            )
            StatMiniCard(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.quant_v2_trades),
                value = (perf?.totalTrades ?: 0).toString(),
            )
        }

        // ── 3. Grid range card ──
        val grid = rt?.grid
        // The whole grid card, including its leading spacer, is left out when the runtime has no
        // grid, so no extra gap is left behind.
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
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // statusActive is true only for a status equal to "active", ignoring case, so a null,
            // missing or any other status shows Resume, and tapping it calls resume.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PillCtaButton(
                    text = stringResource(
                        if (statusActive) R.string.quant_v2_action_pause
                        else R.string.quant_v2_action_resume,
                    ),
                    onClick = {
                        if (statusActive) vm.pause(strategyId) else vm.resume(strategyId)
                    },
                    enabled = !state.busy,
                    containerColor = SECTION_GRAY,
                )
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Both buttons are disabled while busy, but only Stop shows a loading spinner.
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
