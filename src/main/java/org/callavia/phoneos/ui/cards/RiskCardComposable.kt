/*
 * Renders a high-risk operation card in Compose. While the card's status is PENDING it uses a red
 * accent container; for any other status it uses a plain outlined one. Content flows top to
 * bottom: title row, a countdown shown only while pending, field rows, risk reasons, optional
 * suggestions, then an action area chosen by status. Confirm, cancel and expiry are only reported
 * through the callbacks, and nothing here changes card.status, so the caller must pass a card with
 * a new status to reach the confirmed, cancelled or expired layouts. Private helpers draw field
 * rows, bullet lines and the centered terminal status bar.
 */
package org.callavia.phoneos.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.screen.components.AccentInfoCard
import org.callavia.phoneos.ui.screen.components.OutlinedListCard
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 高风险操作卡.
 *
 * - PENDING 时红色强调卡 + 图标标题, 其余状态用普通描边卡
 * - 显高风险字段 (emphasis 高亮)
 * - 列触发的风险点 + AI 给的替代建议
 * - PENDING 时显示 CountdownTimer, 到期回调 onExpire
 * - 主按钮确认 + 次按钮取消, 下方显示 voiceHint
 */
@Composable
fun RiskCardComposable(
    card: AiCardEnvelope.RiskCard,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onExpire: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // True for every status except PENDING. It picks the container, the title color and whether
    // the countdown is composed.
    val terminal = card.status != AiCardStatus.PENDING

    // A composable that takes the content lambda, so the column below is written once and placed
    // into either container. The caller's modifier goes only to the outer card, never to the inner
    // column.
    val wrapper: @Composable (@Composable () -> Unit) -> Unit =
        if (terminal) {
            { content -> OutlinedListCard(modifier) { content() } }
        } else {
            { content ->
                AccentInfoCard(
                    accentColor = CallaViaTheme.ex.red,
                    containerColor = CallaViaTheme.ex.redBg,
                    modifier = modifier,
                ) { content() }
            }
        }

    wrapper {
        Column(
            modifier = Modifier.padding(ExchangeStyle.Spacing.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 标题条: icon + title
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is optional; when it is null, neither the icon text nor its spacer is
                // emitted, so the title starts at the left edge.
                card.icon?.let {
                    Text(
                        text = it,
                        color = CallaViaTheme.ex.red,
                        fontSize = ExchangeStyle.Type.title,
                    )
                    // A spacer with only end padding works as a horizontal gap of width xs inside
                    // the row.
                    Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
                }
                Text(
                    text = card.title,
                    color = if (terminal) CallaViaTheme.ex.textPrimary else CallaViaTheme.ex.red,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // 倒计时 (仅 PENDING 显示)
            if (!terminal) {
                // Composed only while pending. Once the status leaves PENDING, the timer leaves
                // composition and onExpire is no longer handed to it.
                CountdownTimer(
                    expiresAtMs = card.expiresAtMs,
                    cardId = card.cardId,
                    color = CallaViaTheme.ex.red,
                    onExpire = onExpire,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // The thin divider and the spacers around it belong to the pending layout only,
                // separating the countdown from the fields.
                HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.divider)
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            }

            // 名目字段
            card.fields.forEach { field ->
                RiskFieldRow(field)
            }
            // The fields are drawn in list order; an empty list yields no rows, but this gap still
            // appears.
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))

            // 风险列表
            Text(
                text = "🚨 触发的风险",
                color = CallaViaTheme.ex.red,
                fontSize = ExchangeStyle.Type.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The risk heading above is always drawn, so an empty riskReasons list leaves the
            // heading with no bullets under it.
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            card.riskReasons.forEach { reason ->
                BulletItem(reason, color = CallaViaTheme.ex.red)
            }

            // AI 建议
            if (card.suggestions.isNotEmpty()) {
                // The whole suggestions block, including this leading spacer, is skipped when the
                // list is empty, so no extra gap is left behind.
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                Text(
                    text = "💡 建议",
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                card.suggestions.forEach { suggestion ->
                    BulletItem(suggestion, color = CallaViaTheme.ex.textSecondary)
                }
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.md))

            // 操作区
            when (card.status) {
                // Only the pending state offers actions: the pill button confirms, the text button
                // cancels, and voiceHint is shown as a caption below them.
                AiCardStatus.PENDING -> {
                    PillCtaButton(
                        text = card.confirmLabel,
                        onClick = onConfirm,
                    )
                    // A full-width row with centered arrangement keeps the cancel button centered
                    // under the pill button.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        TextButton(onClick = onCancel) {
                            Text(
                                text = card.cancelLabel,
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.bodySmall,
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = card.voiceHint,
                            color = CallaViaTheme.ex.textTertiary,
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                    }
                }
                // Each non-pending status replaces all three action rows with a single centered
                // label, colored green, grey or red respectively.
                AiCardStatus.CONFIRMED -> TerminalBar("✓ 已确认", color = CallaViaTheme.ex.green)
                AiCardStatus.CANCELLED -> TerminalBar("✗ 已取消", color = CallaViaTheme.ex.textSecondary)
                AiCardStatus.EXPIRED -> TerminalBar("⏱ 已失效, 请重发指令", color = CallaViaTheme.ex.red)
            }
        }
    }
}

@Composable
private fun RiskFieldRow(field: CardField) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f lets the label take all leftover width, which pushes the value column to the
        // right edge of the row.
        Text(
            text = field.label,
            modifier = Modifier.weight(1f),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.bodySmall,
        )
        Column(
            horizontalAlignment = Alignment.End,
        ) {
            // Emphasis raises both the size and the weight. In the preview, only the amount field
            // sets it, so it stands out in bold body size.
            Text(
                text = field.value,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = if (field.emphasis) ExchangeStyle.Type.body else ExchangeStyle.Type.bodySmall,
                fontWeight = if (field.emphasis) FontWeight.Bold else FontWeight.Medium,
            )
            // An optional second line under the value, in smaller secondary text. It is
            // right-aligned because of the column's End alignment.
            field.subValue?.let {
                Text(
                    text = it,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
        }
    }
}

@Composable
private fun BulletItem(text: String, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the bullet glyph takes the caller's color; the item text further down always uses
        // textPrimary.
        Text(
            text = "•",
            color = color,
            fontSize = ExchangeStyle.Type.body,
        )
        // This gives the same xs horizontal gap as the title row, placed between the bullet and
        // the text.
        Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
        Text(
            text = text,
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.bodySmall,
        )
    }
}

@Composable
private fun TerminalBar(text: String, color: Color) {
    // Used for the three terminal statuses. The vertical sm padding gives it some height where the
    // buttons used to be.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = ExchangeStyle.Spacing.sm),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A dark background color for the preview, so the card's colors can be seen against a dark
 * surface.
 */
@Preview(name = "RiskCard / Dark", showBackground = true, backgroundColor = 0xFF0F1115)
@Composable
private fun RiskCardPreview() {
    // Expiry is set 60 000 ms after the moment the preview is composed, so the countdown has about
    // one minute to show.
    val card = AiCardEnvelope.RiskCard(
        cardId = "preview-risk",
        title = "高风险操作",
        fields = listOf(
            CardField(label = "收款地址", value = "0xabc...def",
                subValue = "未在你的地址簿中"),
            CardField(label = "金额", value = "8,500 USDT", emphasis = true),
            CardField(label = "网络", value = "ETH 主网"),
        ),
        riskReasons = listOf(
            "新收款人 (从未转过)",
            "大额 (超过 \$5000)",
            "深夜时段 (凌晨 2-5 点)",
        ),
        suggestions = listOf(
            "联系收款人确认地址",
            "等天亮后再转",
            "先小额试转",
        ),
        expiresAtMs = System.currentTimeMillis() + 60_000,
    )
    // onExpire is left at its empty default, so expiry in the preview has no effect beyond what
    // the timer itself draws.
    RiskCardComposable(
        card = card,
        onConfirm = {},
        onCancel = {},
        modifier = Modifier.padding(16.dp),
    )
}
