/*
 * Renders a temporary authorization card from an AiCardEnvelope.AuthCard, choosing between an
 * actionable pending layout and a read-only terminal layout from card.status. One content lambda
 * builds the shared body: header, countdown only while pending, field rows, optional helper note,
 * then either the confirm/cancel controls or a single status bar. The outer branch only picks
 * which container wraps that body. AuthFieldRow and TerminalStatusBar are private helpers called
 * from the body, and the two previews push a pending card and an expired card through the same
 * entry point.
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
 * AuthCard — "临时授权卡"。
 *
 *  - pending 态: 橙色 accent 容器 + 倒计时 + 字段表 + CTA pill + 取消文字 + 语音提示
 *  - 终态(confirmed/cancelled/expired): OutlinedListCard 容器, 倒计时和 CTA 换成单行彩色状态条
 */
@Composable
fun AuthCardComposable(
    card: AiCardEnvelope.AuthCard,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onExpire: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val ex = CallaViaTheme.ex
    // Any status other than PENDING counts as terminal, and this one flag decides both whether the
    // countdown block appears and which container is used at the end.
    val isTerminal = card.status != AiCardStatus.PENDING

    // The body is built once as a lambda so both containers render identical content; only the
    // wrapper differs between the pending and terminal states.
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(ExchangeStyle.Spacing.md)) {
            // ── 头部: icon + title ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is plain text drawn before the title only when present, and the
                // padding-based Spacer gives the horizontal gap between them.
                if (card.icon != null) {
                    Text(text = card.icon!!, fontSize = ExchangeStyle.Type.title)
                    Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
                }
                // weight(1f) lets the title take all remaining row width after the optional icon.
                Text(
                    text = card.title,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    color = ex.textPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // ── pending 态: 倒计时分隔 ──
            if (!isTerminal) {
                // The countdown, with its expiresAtMs deadline, cardId, orange colour and onExpire
                // callback, is composed only while pending, so it leaves composition as soon as
                // the card reaches any terminal status.
                CountdownTimer(
                    card.expiresAtMs,
                    card.cardId,
                    ex.orange,
                    onExpire,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                HorizontalDivider(color = ex.divider, thickness = 0.5.dp)
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            }

            // ── 草稿字段表 (label / value 双列对齐) ──
            card.fields.forEach { field ->
                AuthFieldRow(field)
            }

            // The helper note and its divider appear only when helper is non-null, so a card
            // without helper text goes straight from the fields to the action area.
            if (card.helper != null) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                HorizontalDivider(color = ex.divider, thickness = 0.5.dp)
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = "ℹ",
                        color = ex.textSecondary,
                        fontSize = ExchangeStyle.Type.body,
                    )
                    Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
                    Text(
                        text = card.helper!!,
                        color = ex.textSecondary,
                        fontSize = ExchangeStyle.Type.caption,
                    )
                }
            }

            // This gap always separates the content above from the status-dependent area below, in
            // every state.
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))

            // ── 终态切换 / pending 的 CTA 区 ──
            when (card.status) {
                AiCardStatus.PENDING -> {
                    // The composable never changes the card's status itself; the layout only
                    // switches to a terminal bar when the caller supplies a card whose status is
                    // no longer PENDING.
                    PillCtaButton(
                        text = card.confirmLabel,
                        onClick = onConfirm,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = onCancel) {
                            Text(
                                text = card.cancelLabel,
                                color = ex.textSecondary,
                                fontSize = ExchangeStyle.Type.bodySmall,
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = card.voiceHint,
                            color = ex.textTertiary,
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                    }
                }
                // Each terminal status maps to a fixed label and colour: CONFIRMED is green,
                // CANCELLED is secondary grey, EXPIRED is red and asks the user to resend the
                // instruction.
                AiCardStatus.CONFIRMED -> {
                    TerminalStatusBar("✓ 已确认", ex.green)
                }
                AiCardStatus.CANCELLED -> {
                    TerminalStatusBar("✗ 已取消", ex.textSecondary)
                }
                AiCardStatus.EXPIRED -> {
                    TerminalStatusBar("⏱ 已失效, 请重发指令", ex.red)
                }
            }
        }
    }

    // Terminal cards get the neutral outlined container, while pending cards get the orange accent
    // container with the orange background.
    if (isTerminal) {
        OutlinedListCard(modifier = modifier) { content() }
    } else {
        // pending 用橙色 AccentInfoCard, 终态用 OutlinedListCard
        AccentInfoCard(
            accentColor = ex.orange,
            containerColor = ex.orangeBg,
            modifier = modifier,
            content = { content() },
        )
    }
}

/**
 * Lays out one field as a left label taking the free width and a right-aligned value column, for
 * example the label "花费" on the left and "100 USDT" on the right.
 */
@Composable
private fun AuthFieldRow(field: CardField) {
    val ex = CallaViaTheme.ex
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = field.label,
            fontSize = ExchangeStyle.Type.bodySmall,
            color = ex.textSecondary,
            modifier = Modifier.weight(1f),
        )
        Column(horizontalAlignment = Alignment.End) {
            // emphasis raises the value from bodySmall to body size and from Medium to Bold
            // weight, so the flagged fields stand out in the table.
            Text(
                text = field.value,
                fontSize = if (field.emphasis) ExchangeStyle.Type.body else ExchangeStyle.Type.bodySmall,
                color = ex.textPrimary,
                fontWeight = if (field.emphasis) FontWeight.Bold else FontWeight.Medium,
            )
            // The optional subValue is drawn as a smaller secondary line directly under the value.
            if (field.subValue != null) {
                Text(
                    text = field.subValue!!,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    color = ex.textSecondary,
                )
            }
        }
    }
}

/**
 * Draws one centred, semi-bold line in the given colour, with vertical padding, in place of the
 * pending controls.
 */
@Composable
private fun TerminalStatusBar(text: String, color: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = ExchangeStyle.Spacing.sm),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── Preview ──

@Preview(showBackground = true, backgroundColor = 0xFFFAFBFC)
@Composable
private fun AuthCardPendingPreview() {
    // No status argument is given and the deadline is set 60_000 ms ahead, so the preview's
    // countdown has a full minute to show.
    val card = AiCardEnvelope.AuthCard(
        cardId = "preview-auth",
        title = "现货买入 BTC",
        fields = listOf(
            CardField("交易对", "BTC/USDT"),
            CardField("方向", "买入", emphasis = true),
            CardField("类型", "市价单"),
            CardField("花费", "100 USDT", emphasis = true),
            CardField("预计获得", "≈ 0.00153 BTC"),
            CardField("滑点容忍", "0.5%"),
            CardField("手续费", "0.1 USDT"),
        ),
        helper = "市价单按当前最优价成交, 实际数量可能略有波动",
        expiresAtMs = System.currentTimeMillis() + 60_000,
    )
    // onExpire is left out, so the default empty lambda is used.
    AuthCardComposable(
        card = card,
        onConfirm = {},
        onCancel = {},
        modifier = androidx.compose.ui.Modifier.padding(16.dp),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFFAFBFC)
@Composable
private fun AuthCardExpiredPreview() {
    // The deadline is one second in the past and the status is EXPIRED, so isTerminal is true: no
    // countdown is composed, the outlined container is used and the red expired bar replaces the
    // controls.
    val card = AiCardEnvelope.AuthCard(
        cardId = "preview-auth-expired",
        title = "现货买入 BTC",
        fields = listOf(
            CardField("交易对", "BTC/USDT"),
            CardField("花费", "100 USDT", emphasis = true),
        ),
        expiresAtMs = System.currentTimeMillis() - 1_000,
        status = AiCardStatus.EXPIRED,
    )
    AuthCardComposable(
        card = card,
        onConfirm = {},
        onCancel = {},
        modifier = androidx.compose.ui.Modifier.padding(16.dp),
    )
}
