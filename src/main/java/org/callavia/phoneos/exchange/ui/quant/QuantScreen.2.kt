package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantPresetBean
import org.callavia.phoneos.ui.theme.ExchangeStyle.Spacing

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
    // The scroll is applied before the padding, so the horizontal inset is inside the scrolling
    // content.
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
        // With no bots, an empty white card holds the section's place so the header isn't left
        // standing alone.
        if (state.bots.isEmpty()) {
            WhiteCard {}
        } else {
            // Only the first three bots are previewed; the rest are reached through the header's
            // "all" action. A bot whose strategyId is null still shows a card, but tapping it does
            // nothing.
            state.bots.take(3).forEach { bot ->
                BotCard(bot, onClick = { bot.strategyId?.let(onOpenDetail) })
                Spacer(Modifier.height(Spacing.sm))
            }
        }
        Spacer(Modifier.height(Spacing.lg))

        // 推荐策略
        SectionHeader(title = stringResource(R.string.quant_v2_recommend_title))
        Spacer(Modifier.height(Spacing.sm))
        // Every preset is composed at once inside the scrolling Column, so a long list is not
        // loaded lazily.
        state.presets.forEach { preset ->
            PresetCard(preset, onClick = { onOpenPreset(preset) })
            Spacer(Modifier.height(Spacing.sm))
        }

        Spacer(Modifier.height(Spacing.xl))
    }
}
