package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
private fun MenuRow(
    icon: ImageVector,
    text: String,
    enabled: Boolean = true,
    tint: Color? = null,
    trailingBadge: MenuTrailingBadge = MenuTrailingBadge.None,
    onClick: () -> Unit
) {
    // A null tint falls back to the theme's primary text color.
    val resolvedTint = tint ?: CallaViaTheme.ex.textPrimary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(
                horizontal = ExchangeStyle.Spacing.sm,
                vertical = ExchangeStyle.Spacing.md
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled rows draw both the icon and the label in textTertiary, which overrides any tint
        // passed in, and clickable(enabled = false) keeps onClick from firing.
        val contentTint = if (enabled) resolvedTint else CallaViaTheme.ex.textTertiary
        // The icon has no content description because the label beside it carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = contentTint
        )
        Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
        // weight(1f) gives the label all remaining width, which pushes the trailing icon to the
        // row's end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = contentTint,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Medium
        )
        // Every row ends in a 16 dp icon: a fingerprint for BiometricLock, otherwise a chevron.
        when (trailingBadge) {
            MenuTrailingBadge.BiometricLock -> Icon(
                imageVector = Icons.Default.Fingerprint,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = CallaViaTheme.ex.textSecondary
            )
            MenuTrailingBadge.None -> Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = CallaViaTheme.ex.textSecondary
            )
        }
    }
}

// -----------------------------------------------------------------------------
// Wallet switcher bottom sheet
// -----------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WalletSwitcherBottomSheet(
    items: List<WalletSwitcherItem>,
    isSwitching: Boolean,
    canAddMore: Boolean,
    onPick: (index: Int) -> Unit,
    onNew: () -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded opens the sheet fully, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet cannot be dismissed while a wallet switch is in progress.
    val dismissRequest = remember(isSwitching, onDismiss) {
        { if (!isSwitching) onDismiss() }
    }
    // dismissRequest is keyed on isSwitching and onDismiss, so the lambda passed here reads the
    // current switching state instead of the one captured at first composition.
    ModalBottomSheet(
        onDismissRequest = dismissRequest,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The sheet content's ColumnScope is handed on as this, and the argument order differs
        // from this function's parameter order.
        WalletSwitcherSheetContent(isSwitching, items, canAddMore, onNew, onImport, onPick, this)
    }
}
