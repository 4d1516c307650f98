/*
 * Shows a modal sheet that lists currency codes as tappable rows and reports taps through
 * callbacks without holding any selection state of its own. CurrencyBottomSheet builds the sheet,
 * its title and a lazy list, then passes each code to CurrencyRow along with its looked-up symbol
 * and a selected flag. A row counts as selected by plain string equality with selected. A tap only
 * calls onSelect, so the caller must update selected and stop showing the sheet itself.
 */
package org.callavia.phoneos.ui.screen.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Bottom sheet for picking a currency.
 *
 * Items are rendered in [items] order; no sorting happens here.
 *
 * [symbolOf] is a per-row lookup for a symbol prefix (e.g. "$").
 * Return a blank string when no prefix should be shown.
 *
 * Selected row gets an orange check icon.
 *
 * All colors come from `CallaViaTheme.ex`. Strings in `R.string`.
 */
@Composable
internal fun CurrencyBottomSheet(
    items: List<String>,
    selected: String,
    symbolOf: (String) -> String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to its full height instead of
    // stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swiping the sheet down or tapping the scrim calls onDismissRequest, which is forwarded
    // unchanged to onDismiss; nothing here removes the sheet after that.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ExchangeStyle.Spacing.pageHorizontal)
                .padding(bottom = ExchangeStyle.Spacing.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.wallet_select_currency),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.md),
            )
            // LazyColumn composes only the rows currently on screen, so a long list of codes does
            // not build every row up front.
            LazyColumn {
                // The code string itself is the item key, which keeps each row's state tied to its
                // code when the list reorders. Compose requires keys to be unique, so a duplicate
                // code in items throws when the list is laid out.
                items(items, key = { it }) { code ->
                    CurrencyRow(code, symbolOf(code), code == selected) { onSelect(code) }
                }
            }
        }
    }
}

@Composable
private fun CurrencyRow(code: String, symbol: String, isSelected: Boolean, onClick: () -> Unit) {
    // clip comes before clickable so the ripple stays inside the rounded corners. padding comes
    // after clickable so the padded area still receives taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .clickable(onClick = onClick)
            .padding(
                horizontal = ExchangeStyle.Spacing.sm,
                vertical = ExchangeStyle.Spacing.md,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isNotBlank drops both the badge and its spacer for an empty or whitespace-only symbol,
        // so the code text then starts at the row's leading edge. For example, a symbolOf that
        // returns "  " shows no badge.
        if (symbol.isNotBlank()) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(CallaViaTheme.ex.orangeBg),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = symbol,
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        }
        // weight(1f) gives the code text all leftover width, which pushes the check icon to the
        // trailing edge.
        Text(
            text = code,
            color = if (isSelected) CallaViaTheme.ex.orange else CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        if (isSelected) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = CallaViaTheme.ex.orange,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
