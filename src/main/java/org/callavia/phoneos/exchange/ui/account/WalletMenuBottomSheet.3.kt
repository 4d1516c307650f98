package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
 * Content of the wallet switcher bottom sheet: a title, one row per saved wallet,
 * the [+ New]/[+ Import] actions and, while a switch is in progress, a loading overlay.
 */
@Composable
fun WalletSwitcherBottomSheetContent(isSwitching: Boolean, items: List<WalletSwitcherItem>, canAddMore: Boolean, onNew: () -> Unit, onImport: () -> Unit, onPick: (WalletSwitcherItem) -> Unit) {
    Box {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and the
        // bottom gap scrolls into view with the last row instead of clipping it.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = ExchangeStyle.Spacing.pageHorizontal).padding(bottom = ExchangeStyle.Spacing.xxl), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Title
            Text(text = stringResource(R.string.account_switch_title), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.md))
            // Rows are disabled while switching so a second pick cannot start before the current
            // switch ends.
            items.forEach { item ->
                WalletItemRow(item = item, enabled = !isSwitching, onPick = { onPick(item) })
            }
            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder, modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.sm))
            // + New / + Import — disabled while switching or at the wallet cap.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(ExchangeStyle.cardRadius)).clickable(enabled = !isSwitching && canAddMore, onClick = onNew).padding(horizontal = ExchangeStyle.Spacing.sm, vertical = ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // This must match the clickable condition above so the orange tint appears only
                // when the row actually responds.
                val enabled = canAddMore && !isSwitching
                val tint = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary
                // The text next to the icon already names the action, so the icon needs no content
                // description.
                Icon(imageVector = Icons.Default.Add, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
                Text(text = stringResource(R.string.account_switch_action_new), color = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
            }
            // Import uses the same rule as New: blocked while switching or when canAddMore is
            // false.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(ExchangeStyle.cardRadius)).clickable(enabled = !isSwitching && canAddMore, onClick = onImport).padding(horizontal = ExchangeStyle.Spacing.sm, vertical = ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                val enabled = canAddMore && !isSwitching
                val tint = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary
                Icon(imageVector = Icons.Default.FileUpload, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
                Text(text = stringResource(R.string.account_switch_action_import), color = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
            }
            // The limit hint depends only on canAddMore. It is not shown when the actions are
            // disabled only because a switch is running.
            if (!canAddMore) {
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                // %d -> the wallet cap shown to the user.
                Text(text = stringResource(R.string.account_wallet_limit_reached_format, 10), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall, modifier = Modifier.padding(horizontal = ExchangeStyle.Spacing.md))
            }
        }
        if (isSwitching) {
            // The overlay is drawn after the Column, so it sits on top, and matchParentSize makes
            // it cover exactly the Column's area. It has no click handler, so it does not block
            // taps; the rows and actions are disabled separately.
            Box(modifier = Modifier.matchParentSize().background(CallaViaTheme.ex.card.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    CircularProgressIndicator(color = CallaViaTheme.ex.orange)
                    Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))
                    Text(text = stringResource(R.string.account_switch_loading), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
                }
            }
        }
    }
}
