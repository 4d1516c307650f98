package org.callavia.phoneos.exchange.ui.quant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.quant.model.QuantPresetBean
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

private val SECTION_GRAY = Color(0xFF888F98)

@Composable
private fun PresetCard(
    preset: QuantPresetBean,
    onClick: () -> Unit,
) {
    // The whole card is the tap target, so a tap anywhere outside the pill also opens the preset.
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
                // The title falls back from name to type, then to "--", so a preset with neither
                // still shows a label.
                Text(
                    text = preset.name ?: preset.type ?: "--",
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The badge is drawn only for recommended presets, and the name row shrinks to fit
                // when it is absent.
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
                // The pill has its own clickable with the same onClick as the card; the inner
                // clickable consumes the tap, so a tap on the pill calls onClick once, not twice.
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
            // maxLines = 1 keeps the card a fixed height, and longer text is cut after the first
            // line.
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
            // Each metric is left out when its value is null, and spacedBy only places gaps
            // between the items shown, so a missing metric leaves no empty slot.
            preset.annualTarget?.let {
                Text(
                    text = stringResource(R.string.quant_v2_annual_format, it),
                    color = CallaViaTheme.ex.green,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
            // The label and the colour both come from the same riskLevel value, so they always
            // describe the same level.
            preset.riskLevel?.let { rl ->
                Text(
                    text = stringResource(R.string.quant_v2_risk_format, riskLabel(rl)),
                    color = riskColor(rl),
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
            // A minimum of zero or less hides the minimum-investment text entirely instead of
            // showing a zero amount.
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
