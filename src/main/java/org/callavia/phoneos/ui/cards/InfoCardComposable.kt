/*
 * Draws an info card from an AiCardEnvelope.InfoCard inside an OutlinedListCard: a title row, a
 * divider, one FieldRow per field, an optional summary footer and an optional row of action
 * buttons. Colours come from CallaViaTheme.ex and sizes from ExchangeStyle, so restyling happens
 * there rather than here. The card holds no state of its own. Each button press calls onAction
 * with that action's id, and the caller decides what happens. InfoCardPreview feeds a sample card
 * through the same path for the design tool.
 */
package org.callavia.phoneos.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import org.callavia.phoneos.ui.screen.components.OutlinedListCard
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Renders an [AiCardEnvelope.InfoCard] in the Exchange design style.
 *
 * Top row: emoji icon + bold title.
 * Body: stack of [CardField] rows — label on the left, stacked value / subValue
 * right-aligned. `emphasis` rows render the value bold in `body` size instead of
 * medium in `bodySmall` size.
 * An optional summary follows below a thin divider, with its optional sub value
 * on the right. Action buttons share a full-width row at the bottom.
 */
@Composable
fun InfoCardComposable(
    card: AiCardEnvelope.InfoCard,
    onAction: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied only to the outer card; the inner Column starts from a
    // fresh Modifier, so caller sizing or padding is not applied twice.
    OutlinedListCard(modifier = modifier) {
        Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
            // ── Title row ────────────────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When icon is null, both the emoji and its trailing spacer are skipped, so the
                // title starts flush left instead of after an empty gap.
                card.icon?.let { emoji ->
                    Text(emoji, fontSize = ExchangeStyle.Type.title)
                    // A Spacer with no size takes its width from the end padding, giving an
                    // xs-wide gap between the emoji and the title.
                    Spacer(Modifier.padding(end = ExchangeStyle.Spacing.xs))
                }
                Text(
                    card.title,
                    color      = CallaViaTheme.ex.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize   = ExchangeStyle.Type.titleSmall,
                )
            }

            // The sm spacers on both sides give the divider equal space above and below; the same
            // three-part group appears again before the summary.
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            HorizontalDivider(color = CallaViaTheme.ex.divider, thickness = 0.5.dp)
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // ── Fields ───────────────────────────────────────────────────
            card.fields.forEach { field -> FieldRow(field) }

            // ── Summary footer ───────────────────────────────────────────
            if (card.summary != null) {
                // The footer, including its divider, appears only when summary is non-null;
                // summarySubValue is never shown on its own without a summary.
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                HorizontalDivider(color = CallaViaTheme.ex.divider, thickness = 0.5.dp)
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives the summary the width left after the sub value is measured,
                    // pushing the sub value to the right edge; a long summary wraps rather than
                    // squeezing the sub value out.
                    Text(
                        card.summary,
                        modifier = Modifier.weight(1f),
                        color      = CallaViaTheme.ex.textPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize   = ExchangeStyle.Type.body,
                    )
                    if (card.summarySubValue != null) {
                        Text(
                            card.summarySubValue,
                            color    = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                    }
                }
            }

            // ── Action buttons ───────────────────────────────────────────
            if (card.actions.isNotEmpty()) {
                // When actions is empty, neither the md gap nor the row is emitted, so the card
                // ends directly after the fields or the summary.
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
                    verticalAlignment     = Alignment.Top,
                ) {
                    // Every button gets weight 1f, so n actions split the row equally; with two
                    // actions, each gets half of the row width minus one sm gap.
                    card.actions.forEach { action ->
                        when (action.kind) {
                            // PRIMARY and SECONDARY share the outlined pill button and differ only
                            // in label colour: orange for PRIMARY, secondary text colour for
                            // SECONDARY.
                            ActionKind.PRIMARY,
                            ActionKind.SECONDARY -> OutlinedButton(
                                onClick = { onAction(action.id) },
                                shape   = RoundedCornerShape(ExchangeStyle.pillRadius),
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(
                                    horizontal = 16.dp, vertical = 6.dp,
                                ),
                            ) {
                                Text(
                                    action.label,
                                    fontSize = ExchangeStyle.Type.bodySmall,
                                    color = if (action.kind == ActionKind.PRIMARY)
                                        CallaViaTheme.ex.orange
                                    else
                                        CallaViaTheme.ex.textSecondary,
                                )
                            }
                            // TEXT actions use a borderless button with an orange label, which
                            // matches the PRIMARY label colour but has no outline.
                            ActionKind.TEXT -> TextButton(
                                onClick = { onAction(action.id) },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    action.label,
                                    fontSize = ExchangeStyle.Type.bodySmall,
                                    color = CallaViaTheme.ex.orange,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Single field row: label left, value (and optional subValue) stacked right. */
@Composable
private fun FieldRow(field: CardField) {
    // The 4dp vertical padding on each row is the only separation between consecutive fields;
    // there is no divider between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.Top,
    ) {
        // The label takes the width left over after the value column is measured, so long values
        // stay intact and the label wraps instead.
        Text(
            field.label,
            modifier = Modifier.weight(1f),
            color    = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.bodySmall,
        )
        // End alignment right-aligns value and subValue against each other, even when they differ
        // in length.
        Column(horizontalAlignment = Alignment.End) {
            // The emphasis flag switches both weight and size: Bold at body size when true, Medium
            // at bodySmall when false.
            Text(
                field.value,
                color      = CallaViaTheme.ex.textPrimary,
                fontWeight = if (field.emphasis) FontWeight.Bold else FontWeight.Medium,
                fontSize   = if (field.emphasis) ExchangeStyle.Type.body
                             else                ExchangeStyle.Type.bodySmall,
            )
            // With no subValue, the column holds only the value, and the row height follows
            // whichever is taller, the label or the value.
            if (field.subValue != null) {
                Text(
                    field.subValue,
                    color    = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
        }
    }
}

/**
 * This function is private and is not called from anywhere in this file, so it is used only by the
 * preview tooling, which renders it on a plain background.
 */
@Preview(showBackground = true)
@Composable
private fun InfoCardPreview() {
    // The sample has three emphasised fields, two with sub values, a summary without
    // summarySubValue, and two actions whose kind is left to CardAction's default. This covers
    // every section except the summary sub value, while onAction keeps its empty default.
    InfoCardComposable(
        card = AiCardEnvelope.InfoCard(
            "preview-info",
            title = "钱包余额",
            icon  = "💰",
            fields = listOf(
                CardField("USDT", "1,234.56", emphasis = true),
                CardField("BTC",  "0.0234",   emphasis = true, subValue = "≈ \$1,520"),
                CardField("ETH",  "0.5",      emphasis = true, subValue = "≈ \$1,800"),
            ),
            summary = "总价值约 \$4,554.56",
            actions = listOf(
                CardAction("more",    "查看完整列表"),
                CardAction("refresh", "刷新"),
            ),
        ),
        modifier = Modifier.padding(16.dp),
    )
}
