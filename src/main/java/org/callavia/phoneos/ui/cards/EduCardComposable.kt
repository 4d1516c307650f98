/*
 * Renders one educational card inside an outlined card. The layout runs top to bottom: a header
 * with an optional icon and the title, a divider, the body text, an optional warning row, an
 * optional key-concepts list, an acknowledge button, and an optional video button. Each optional
 * section appears only when its field is non-null or, for the concepts, non-empty. The skipped
 * section also drops its leading spacer, so no gap is left behind. The parent receives clicks only
 * through onAck and onPlayVideo, which is passed the card's videoUrl.
 */
package org.callavia.phoneos.ui.cards

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.screen.components.OutlinedListCard
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * onPlayVideo defaults to a no-op, so a caller that omits it still gets the video button whenever
 * videoUrl is set, but tapping it does nothing. The modifier applies only to the outer card.
 */
@Composable
fun EduCardComposable(
    card: AiCardEnvelope.EduCard,
    onAck: () -> Unit,
    onPlayVideo: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    OutlinedListCard(modifier = modifier) {
        Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When icon is null, its spacer is skipped too, so the title starts flush with the
                // padded edge.
                card.icon?.let {
                    Text(it, fontSize = ExchangeStyle.Type.title)
                    // Inside a Row, a Spacer with only end padding takes up exactly that padding
                    // as width, here ExchangeStyle.Spacing.xs.
                    Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
                }
                Text(
                    card.title,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The sm spacers on both sides of the thin divider separate the header from the body.
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.divider)
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            Text(
                card.body,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.body,
            )

            // A null warning removes the whole block, including its top spacer.
            card.warning?.let { w ->
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "⚠",
                        color = CallaViaTheme.ex.yellow,
                        fontSize = ExchangeStyle.Type.title,
                    )
                    Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
                    Text(
                        w,
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.body,
                    )
                }
            }

            // An empty keyConcepts list hides the section heading as well, not just the bullet
            // rows.
            if (card.keyConcepts.isNotEmpty()) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                Text(
                    "关键概念",
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                // Rows follow list order. Each shows a bullet, then the term stacked above its
                // definition.
                card.keyConcepts.forEach { c ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "•",
                            color = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.body,
                        )
                        Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
                        Column {
                            Text(
                                c.term,
                                color = CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.bodySmall,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                c.definition,
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.captionSmall,
                            )
                        }
                    }
                }
            }

            // The acknowledge button is always shown, and its text comes from card.ackLabel.
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            PillCtaButton(text = card.ackLabel, onClick = onAck)

            card.videoUrl?.let { url ->
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // Keying remember on both onPlayVideo and url keeps the same click lambda across
                // recompositions and rebuilds it only when either value changes. That way the
                // button never calls a stale callback or URL.
                val onVideoClick = remember(onPlayVideo, url) { { onPlayVideo(url) } }
                // fillMaxWidth together with the pill height and radius sizes this outlined button
                // like the pill button above it.
                OutlinedButton(
                    onClick = onVideoClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ExchangeStyle.pillHeight),
                    shape = RoundedCornerShape(ExchangeStyle.pillRadius),
                ) {
                    Text("▶ 观看相关视频", fontSize = ExchangeStyle.Type.body)
                }
            }
        }
    }
}

@Preview
@Composable
private fun EduCardPreview() {
    // Three sample concepts exercise the bullet list with more than one row.
    val concepts = listOf(
        ConceptItem("杠杆", "以小博大的倍数"),
        ConceptItem("爆仓价", "触及就强制平仓"),
        ConceptItem("资金费率", "每 8 小时结算一次"),
    )
    // The preview sets a warning and videoUrl but no icon, so the header shows the title alone.
    // Because onPlayVideo is not passed, the video button renders but ignores taps.
    EduCardComposable(
        card = AiCardEnvelope.EduCard(
            cardId = "preview-edu",
            title = "关于合约交易",
            body = "合约交易使用杠杆, 放大盈利也放大亏损.",
            keyConcepts = concepts,
            warning = "价格朝你预期反方向移动时, 可能爆仓 = 保证金全部亏光.",
            videoUrl = "https://example.com/video",
        ),
        onAck = {},
        modifier = Modifier.padding(16.dp),
    )
}
