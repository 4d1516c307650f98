/*
 * Renders two private tappable cards for quant trading lists. BotCard shows a running bot's
 * contract, status, strategy name, cumulative PnL and three stats. PresetCard shows a preset
 * strategy's localized name, hot badge, symbol with direction, and ROI. Both wrap a WhiteCard and
 * put clickable before padding, so the padded margin is also part of the tap target. Formatting
 * and colour come from shared helpers such as fmtSigned, fmtPct, fmtMoney and pnlColor.
 */
package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantBotBean
import org.callavia.phoneos.exchange.quant.model.QuantPresetBean
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * onClick fires for a tap anywhere inside the card's padded column, not only on its text.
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
                // SpaceBetween places the first cell at the left edge, the last at the right edge,
                // and the middle one centred between them.
                StatCell(
                    label = stringResource(R.string.quant_v2_detail_invest),
                    value = fmtMoney(bot.investmentAmount),
                    color = CallaViaTheme.ex.textPrimary,
                )
                StatCell(
                    label = stringResource(R.string.quant_v2_win_rate),
                    value = fmtPct(bot.winRatePct),
                    color = CallaViaTheme.ex.textPrimary,
                )
                StatCell(
                    label = stringResource(R.string.quant_v2_total_pnl),
                    value = fmtPct(bot.totalPnlRate),
                    color = pnlColor(bot.totalPnlRate),
                )
            }
        }
    }
}

@Composable
private fun PresetCard(p: QuantPresetBean, onClick: () -> Unit) {
    WhiteCard {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(ExchangeStyle.Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Any language code starting with "zh" selects nameZh, for example "zh" in both
            // simplified and traditional locales. Every other language, such as "en" or "ja",
            // falls back to nameEn.
            val nm = if (Locale.current.language.startsWith("zh")) p.nameZh else p.nameEn
            // Only a case-insensitive "SHORT" gives the short label, so "short" also matches. Any
            // other value, including an empty string, shows the long label.
            val dirKey = if (p.direction.equals("SHORT", ignoreCase = true)) R.string.quant_direction_short else R.string.quant_direction_long
            // The weight makes this column take only the width the ROI text leaves over, so a long
            // name or subtitle cannot push the ROI off the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = nm, fontSize = ExchangeStyle.Type.body, color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.Medium)
                    if (p.isHot) {
                        Spacer(Modifier.width(6.dp))
                        HotBadge()
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The subtitle is limited to one line and ellipsized, keeping every preset row at
                // the same height.
                Text(
                    text = "${p.symbol} · ${stringResource(dirKey)}",
                    fontSize = ExchangeStyle.Type.caption, color = CallaViaTheme.ex.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The ROI string is shown as given and is always green, whatever its sign.
            Text(text = p.roi, fontSize = ExchangeStyle.Type.titleSmall, color = CallaViaTheme.ex.green, fontWeight = FontWeight.Bold)
        }
    }
}
