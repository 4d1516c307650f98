package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.SpacingTokens
import org.callavia.phoneos.ui.theme.CallaViaTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletMenuBottomSheet(
    activeAddress: String?,
    walletCount: Int,
    onNavigateReceive: () -> Unit,
    onSwitchWallet: () -> Unit,
    onBindProGold: () -> Unit,
    onUnbindProGold: () -> Unit,
    onNewWallet: () -> Unit,
    onImportWallet: () -> Unit,
    onExportPrivateKey: () -> Unit,
    onExportMnemonic: () -> Unit,
    onDeleteWallet: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // None of the row callbacks call onDismiss. The caller decides whether a choice also closes
    // the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The sheet scrolls so every row stays reachable on short screens. The padding comes after
        // verticalScroll, so it sits inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = ExchangeStyle.Spacing.pageHorizontal)
                .padding(bottom = ExchangeStyle.Spacing.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title — aligned with page content horizontal inset
            Text(
                text = stringResource(R.string.account_menu_title),
                modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.md),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleSmall,
                fontWeight = FontWeight.Bold,
            )

            // Receive needs an address. A null, empty or whitespace-only activeAddress disables
            // this row.
            MenuRow(
                icon = Icons.Default.QrCode,
                text = stringResource(R.string.account_menu_receive),
                enabled = !activeAddress.isNullOrBlank(),
                onClick = onNavigateReceive,
            )

            MenuRow(
                icon = Icons.Default.SwapHoriz,
                text = stringResource(R.string.account_menu_switch),
                onClick = onSwitchWallet,
            )

            MenuRow(
                icon = Icons.Default.AccountBalanceWallet,
                text = stringResource(R.string.account_menu_bind_progold),
                onClick = onBindProGold,
            )

            MenuRow(
                icon = Icons.Default.LinkOff,
                text = stringResource(R.string.account_menu_unbind_progold),
                onClick = onUnbindProGold,
            )

            MenuRow(
                icon = Icons.Default.Add,
                text = stringResource(R.string.account_menu_new),
                onClick = onNewWallet,
            )

            MenuRow(
                icon = Icons.Default.FileUpload,
                text = stringResource(R.string.account_menu_import),
                onClick = onImportWallet,
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.sm),
                thickness = 0.5.dp,
                color = CallaViaTheme.ex.cardBorder,
            )

            // The lock badge is drawn only. This row calls onExportPrivateKey directly, so any
            // biometric check must happen in that callback.
            MenuRow(
                icon = Icons.Default.VpnKey,
                text = stringResource(R.string.account_menu_export_pk),
                trailingBadge = MenuTrailingBadge.BiometricLock,
                onClick = onExportPrivateKey,
            )

            MenuRow(
                icon = Icons.Default.Notes,
                text = stringResource(R.string.account_menu_export_mnemonic),
                trailingBadge = MenuTrailingBadge.BiometricLock,
                onClick = onExportMnemonic,
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.sm),
                thickness = 0.5.dp,
                color = CallaViaTheme.ex.cardBorder,
            )

            // The red tint stays the base colour here. It is not swapped for textTertiary.
            MenuRow(
                icon = Icons.Default.Delete,
                text = stringResource(R.string.account_menu_delete),
                tint = CallaViaTheme.ex.red,
                onClick = onDeleteWallet,
            )

            // This also covers a walletCount of zero. The warning is only text; the delete row
            // above stays enabled whatever the count.
            if (walletCount <= 1) {
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                Text(
                    text = stringResource(R.string.account_delete_last_warning),
                    modifier = Modifier.padding(horizontal = ExchangeStyle.Spacing.md),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
        }
    }
}

@Composable
private fun MenuRow(
    icon: ImageVector,
    text: String,
    enabled: Boolean = true,
    tint: androidx.compose.ui.graphics.Color? = null,
    trailingBadge: MenuTrailingBadge? = null,
    onClick: () -> Unit,
) {
    // An explicit tint wins even when disabled, so a tinted row only fades through alpha. Untinted
    // rows use textPrimary when enabled and textTertiary when disabled.
    val resolvedTint = tint ?: if (enabled) CallaViaTheme.ex.textPrimary
    else CallaViaTheme.ex.textTertiary
    val textColor = if (enabled) resolvedTint else resolvedTint.copy(alpha = 0.45f)
    // The icon is always dimmer than its label. Enabled gives text at full alpha and icon at 0.7;
    // disabled gives text at 0.45 and icon at 0.35 of the base colour.
    val iconTint = if (enabled) resolvedTint.copy(alpha = 0.7f) else resolvedTint.copy(alpha = 0.35f)

    // A disabled row gets no clickable modifier, so it shows no ripple and its onClick never
    // fires.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (enabled) Modifier.clickable(onClick = onClick) else Modifier,
            )
            .padding(vertical = ExchangeStyle.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so contentDescription is null and the row's text carries the
        // label.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(SpacingTokens.IconSizeSmall),
            tint = iconTint,
        )
        Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
        // Weight 1f fills the free width, which pushes any trailing badge to the end edge.
        Text(
            text = text,
            color = textColor,
            fontSize = ExchangeStyle.Type.bodySmall,
            modifier = Modifier.weight(1f),
        )
        // The when has no else branch, so adding a badge kind needs a branch here.
        when (trailingBadge) {
            MenuTrailingBadge.BiometricLock -> BiometricLockBadge()
            MenuTrailingBadge.Next -> Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(SpacingTokens.IconSizeSmall),
                tint = iconTint,
            )
            null -> Unit
        }
    }
}
