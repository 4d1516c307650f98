/*
 * Renders a select card as an outlined card with a bold title, a divider, one tappable row per
 * entry in `card.options`, a second divider and a centred cancel button. Data flows one way: each
 * option goes to `OptionRow`, whose click closure carries that option's id back to `onSelect`, and
 * the cancel button calls `onCancel`. No selection state is kept here, so a row's look depends
 * only on its `recommended` flag.
 */
package org.callavia.phoneos.ui.cards

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.screen.components.OutlinedListCard
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// An option selector — the user picks from N labeled choices. One option can
// be marked `recommended`, which gets an orange highlight and badge. Tapping a
// row reports the option's id through [onSelect].

@Composable
fun SelectCardComposable(
    card: AiCardEnvelope.SelectCard,
    onSelect: (String) -> Unit,
    onCancel: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    OutlinedListCard(modifier = modifier) {
        Column(modifier = Modifier.padding(ExchangeStyle.Spacing.md)) {
            Text(
                text = card.title,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.divider)
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // Rows appear in list order, and each is followed by an xs spacer. The last row
            // therefore sits xs plus sm above the lower divider. With an empty list, only the
            // title, the two dividers with their spacers and the cancel button remain. Each click
            // lambda captures its own `opt.id`, so two options sharing an id report the same value
            // and the caller cannot tell them apart.
            card.options.forEach { opt ->
                OptionRow(opt = opt, onClick = { onSelect(opt.id) })
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.divider)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // `onCancel` defaults to a no-op, so this button does nothing unless the caller
                // passes a handler.
                TextButton(onClick = onCancel) {
                    Text(
                        text = card.cancelLabel,
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun OptionRow(opt: CardOption, onClick: () -> Unit) {
    // All three style values switch on `recommended` alone. Tapping a row never changes its look,
    // and if several options are recommended, each one gets the highlight.
    val bgColor = if (opt.recommended) CallaViaTheme.ex.orangeBg else CallaViaTheme.ex.card
    val borderColor = if (opt.recommended) CallaViaTheme.ex.orange else CallaViaTheme.ex.cardBorder
    // Plain rows use the theme's shared card border width, while recommended rows use a fixed 1dp.
    val borderWidth = if (opt.recommended) 1.dp else ExchangeStyle.cardBorderWidth

    // Modifier order matters here. `clip` comes before `background` so the fill follows the
    // rounded corners, and the border uses the same 6dp shape. `clickable` comes before `padding`,
    // so the touch area and ripple cover the whole row, padding included.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .border(BorderStroke(borderWidth, borderColor), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With a null icon, neither the icon nor its spacer is drawn, and the label starts at
            // the row's left edge.
            opt.icon?.let {
                Text(text = it, fontSize = ExchangeStyle.Type.title)
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
            }
            // The weight lets this column take whatever width remains after the optional icon.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = opt.label,
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.body,
                        fontWeight = FontWeight.Medium,
                    )
                    if (opt.recommended) {
                        Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                        // The badge swaps the row's colours, using card-coloured text on an orange
                        // fill.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(CallaViaTheme.ex.orange)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Text(
                                text = "推荐",
                                color = CallaViaTheme.ex.card,
                                fontSize = ExchangeStyle.Type.micro,
                            )
                        }
                    }
                }
                // The helper line appears only when it is non-null. An empty string still adds an
                // empty `Text`.
                opt.helper?.let {
                    Text(
                        text = it,
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.captionSmall,
                    )
                }
            }
        }
    }
}

@Preview
@Composable
private fun SelectCardPreview() {
    // The preview omits `cancelLabel`, so the `SelectCard` constructor's default is used. Exactly
    // one option is marked recommended, so the highlighted row shows next to plain ones.
    val card = AiCardEnvelope.SelectCard(
        cardId = "preview-select",
        title = "请选择转账网络",
        options = listOf(
            CardOption(id = "eth", label = "ETH 主网", helper = "手续费约 $5", icon = "⚡"),
            CardOption(id = "polygon", label = "Polygon", helper = "手续费约 $0.01",
                recommended = true, icon = "⚡"),
            CardOption(id = "arb", label = "Arbitrum", helper = "手续费约 $0.5", icon = "⚡"),
            CardOption(id = "base", label = "Base", helper = "手续费约 $0.1", icon = "⚡"),
        ),
    )
    // No `onCancel` is passed, so the preview's cancel button uses the no-op default.
    SelectCardComposable(card = card, onSelect = {}, modifier = Modifier.padding(16.dp))
}
