/*
 * Builds the wallet account menu's bottom sheets and dialog: an action menu for the active wallet,
 * a wallet switcher, a delete confirmation that makes the user type the label back, and an import
 * sheet with mnemonic and private-key input. None of these composables holds wallet data. They
 * render the values they are given and report taps through callbacks, so the caller does the
 * actual receive, switch, bind, create, import, export and delete work. Only text typed into
 * fields, the selected tab and the risk acknowledgement are kept as local state. MenuRow and
 * WalletItemRow draw the rows. The switcher and import sheets ignore dismiss requests while
 * isSwitching or isImporting is set.
 */
package org.callavia.phoneos.exchange.ui.account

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.SpacingTokens

/**
 * Lists the actions for the current wallet in a fixed order: receive, switch, bind, unbind, new
 * and import, then the two export rows, then delete. Dividers separate the three groups. Each row
 * forwards its tap straight to the matching callback. Only activeAddress and walletCount change
 * what is drawn.
 */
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
    // skipPartiallyExpanded opens the sheet at full height with no half-expanded stop, so the
    // whole menu shows at once and the Column scrolls if it is taller than the screen.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Unlike the switcher and import sheets, a dismiss request here is passed to onDismiss without
    // any guard.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The padding comes after verticalScroll, so it sits inside the scrolling content; the xxl
        // bottom gap scrolls with the last row instead of staying fixed.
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

            // Receive is the only row whose enabled state depends on input. A null, empty or
            // whitespace-only activeAddress greys it out and ignores taps; for example "   "
            // disables it.
            MenuRow(
                icon = Icons.Default.QrCode,
                text = stringResource(R.string.account_menu_receive),
                enabled = !activeAddress.isNullOrBlank(),
                onClick = onNavigateReceive,
            )

            // Switch, bind, unbind, new and import use MenuRow's default enabled = true, so they
            // stay tappable whatever the wallet state; any checks belong in their callbacks.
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

            // The BiometricLock badge only swaps the trailing chevron for a fingerprint icon. The
            // tap goes directly to onExportPrivateKey, so any biometric prompt has to happen in
            // that callback.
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

            // The red tint only recolours the row. Delete stays enabled even when walletCount is 1
            // or less; the warning below is the only change in that case.
            MenuRow(
                icon = Icons.Default.Delete,
                text = stringResource(R.string.account_menu_delete),
                tint = CallaViaTheme.ex.red,
                onClick = onDeleteWallet,
            )

            // walletCount 0 or 1 shows the warning text under the delete row, and 2 or more hides
            // it.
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

/**
 * Draws one tappable menu row: a 20dp icon, a label that takes the remaining width, and one 16dp
 * trailing icon picked by trailingBadge. A disabled row ignores taps and draws both icon and label
 * in textTertiary.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    text: String,
    enabled: Boolean = true,
    tint: Color? = null,
    trailingBadge: MenuTrailingBadge = MenuTrailingBadge.None,
    onClick: () -> Unit
) {
    // A null tint falls back to the theme's textPrimary, read during composition, so rows without
    // an explicit tint follow theme changes.
    val resolvedTint = tint ?: CallaViaTheme.ex.textPrimary
    // clip comes before clickable so the press ripple stays inside the rounded corners. padding
    // comes after clickable so the padded area is part of the touch target.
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
        // Disabled wins over a custom tint; for example, a red row with enabled = false is drawn
        // in textTertiary, not red.
        val contentTint = if (enabled) resolvedTint else CallaViaTheme.ex.textTertiary
        // contentDescription is null because the Text beside the icon already carries the row's
        // meaning for accessibility.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = contentTint
        )
        Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
        // weight(1f) lets the label absorb the free width, which pushes the trailing icon to the
        // row's end edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = contentTint,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Medium
        )
        // The trailing icon is a fingerprint for BiometricLock and a chevron for None; both use
        // the same size and colour regardless of enabled.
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
    // Opens at full height with no half-expanded stop, like the action menu.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet cannot be dismissed while a wallet switch is in progress.
    val dismissRequest = remember(isSwitching, onDismiss) {
        { if (!isSwitching) onDismiss() }
    }
    // Receives the guarded dismissRequest, so swiping down or tapping the scrim does nothing while
    // isSwitching is true.
    ModalBottomSheet(
        onDismissRequest = dismissRequest,
        sheetState = sheetState,
        containerColor = CallaViaTheme.ex.card,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The content reports the picked item, and this call reduces it to item.index. The index
        // reported to onPick is the item's own field, not its position in items.
        WalletSwitcherBottomSheetContent(isSwitching, items, canAddMore, onNew, onImport, onPick = { onPick(it.index) })
    }
}

/**
 * Content of the wallet switcher bottom sheet: a title, one row per saved wallet,
 * the [+ New]/[+ Import] actions and, while a switch is in progress, a loading overlay.
 */
@Composable
fun WalletSwitcherBottomSheetContent(isSwitching: Boolean, items: List<WalletSwitcherItem>, canAddMore: Boolean, onNew: () -> Unit, onImport: () -> Unit, onPick: (WalletSwitcherItem) -> Unit) {
    // The outer Box lets the loading overlay be drawn on top of the Column in the same bounds.
    Box {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = ExchangeStyle.Spacing.pageHorizontal).padding(bottom = ExchangeStyle.Spacing.xxl), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Title
            Text(text = stringResource(R.string.account_switch_title), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.md))
            // Every wallet row is disabled while a switch runs. WalletItemRow also disables the
            // active wallet's row at all times.
            items.forEach { item ->
                WalletItemRow(item = item, enabled = !isSwitching, onPick = { onPick(item) })
            }
            HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder, modifier = Modifier.padding(vertical = ExchangeStyle.Spacing.sm))
            // + New / + Import — disabled while switching or at the wallet cap.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(ExchangeStyle.cardRadius)).clickable(enabled = !isSwitching && canAddMore, onClick = onNew).padding(horizontal = ExchangeStyle.Spacing.sm, vertical = ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // This condition repeats the one passed to clickable above. The two must stay the
                // same, or the row would look enabled but ignore taps, or the reverse.
                val enabled = canAddMore && !isSwitching
                val tint = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary
                Icon(imageVector = Icons.Default.Add, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
                Text(text = stringResource(R.string.account_switch_action_new), color = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
            }
            // Same layout and enable rule as the New row; only the icon, label and callback
            // differ.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(ExchangeStyle.cardRadius)).clickable(enabled = !isSwitching && canAddMore, onClick = onImport).padding(horizontal = ExchangeStyle.Spacing.sm, vertical = ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                val enabled = canAddMore && !isSwitching
                val tint = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary
                Icon(imageVector = Icons.Default.FileUpload, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
                Text(text = stringResource(R.string.account_switch_action_import), color = if (enabled) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
            }
            // The message appears only when canAddMore is false. The number shown is the literal
            // 10 passed here, not derived from canAddMore or items, so changing the cap elsewhere
            // does not update this text.
            if (!canAddMore) {
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                // %d -> the wallet cap shown to the user.
                Text(text = stringResource(R.string.account_wallet_limit_reached_format, 10), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall, modifier = Modifier.padding(horizontal = ExchangeStyle.Spacing.md))
            }
        }
        // The overlay has no click handler of its own. Taps are blocked by the rows' isSwitching
        // checks, not by the overlay.
        if (isSwitching) {
            // matchParentSize sizes the overlay to the Box, whose size comes from the Column, so
            // it covers the whole list. The card colour at 0.85 alpha leaves the rows faintly
            // visible underneath.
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

/**
 * Draws one switcher entry: a radio-style ring, the label, at most one badge and a shortened
 * address. The row is clickable only when enabled is true and the item is not the active wallet,
 * so tapping the current wallet does nothing.
 */
@Composable
private fun WalletItemRow(
    item: WalletSwitcherItem,
    enabled: Boolean,
    onPick: () -> Unit,
) {
    val shape = RoundedCornerShape(ExchangeStyle.cardRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(enabled = enabled && !item.isActive, onClick = onPick)
            .padding(
                horizontal = ExchangeStyle.Spacing.sm,
                vertical = ExchangeStyle.Spacing.md,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Selector indicator
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .border(
                    width = 1.5.dp,
                    color = if (item.isActive) CallaViaTheme.ex.orange else CallaViaTheme.ex.textTertiary,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Only the active wallet gets the 10dp filled dot inside the 20dp ring. Its ring is
            // orange; other rings are textTertiary.
            if (item.isActive) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(CallaViaTheme.ex.orange),
                )
            }
        }

        Spacer(Modifier.width(ExchangeStyle.Spacing.md))

        // Label + badge + address column
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.label,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.Medium,
            )

            // At most one badge: SOL before assets before imported.
            val badgeRes = when {
                // For example, an item with both isSol and isImported set shows only the SOL
                // badge, because the first true branch wins.
                item.isSol -> R.string.wallet_badge_asset_sol
                item.isAsset -> R.string.wallet_badge_asset_evm
                item.isImported -> R.string.wallet_badge_imported
                else -> null
            }
            // The 2dp gap is added only with a badge, so rows without one keep the label directly
            // above the address spacing.
            if (badgeRes != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = stringResource(badgeRes),
                    color = CallaViaTheme.ex.orange,
                    fontSize = ExchangeStyle.Type.micro,
                    fontWeight = FontWeight.Medium,
                )
            }

            // This 2dp gap before the address is always present, badge or not.
            Spacer(Modifier.height(2.dp))
            // Keeps the first 6 and last 4 characters around "...", e.g. "abcdefghijkl" becomes
            // "abcdef...ijkl". Strings shorter than 10 characters overlap, e.g. "abcde" becomes
            // "abcde...bcde". A null address shows the account_pid_unknown string instead.
            val shortAddr = item.address?.let {
                val prefix = it.take(6)
                val suffix = it.takeLast(4)
                "$prefix...$suffix"
            } ?: stringResource(R.string.account_pid_unknown)

            Text(
                text = shortAddr,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
        }
    }
}

/**
 * Asks the user to type the wallet's label back (surrounding whitespace is
 * ignored) before the delete action is enabled.
 */
@Composable
fun DeleteWalletConfirmDialog(
    expectedLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation, so the
    // user does not have to retype it.
    var input by rememberSaveable { mutableStateOf("") }
    // Both sides are trimmed before an exact, case-sensitive comparison, e.g. " Main " matches
    // "Main" but "main" does not. It is recomputed on every recomposition, so the confirm button
    // follows each keystroke.
    val matches = input.trim() == expectedLabel.trim()
    // Dismissing the dialog and tapping Cancel both call onDismiss. onConfirm can only fire while
    // matches is true, because it drives the button's enabled flag.
    ExchangeCustomDialog(
        onDismiss = onDismiss,
        title = stringResource(org.callavia.phoneos.R.string.account_delete_confirm_title),
        content = {
            Text(
                text = stringResource(org.callavia.phoneos.R.string.account_delete_confirm_hint, expectedLabel),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.caption,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            OutlinedTextField(
                value = input,
                // Input is capped at 16 characters.
                onValueChange = { input = it.take(16) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Label") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CallaViaTheme.ex.orange,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                ),
            )
        },
        buttons = {
            PillCtaButton(
                text = stringResource(org.callavia.phoneos.R.string.account_delete_confirm_action),
                onClick = onConfirm,
                enabled = matches,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                // android.R.string.cancel is the platform's own localized "Cancel" string.
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}

/**
 * 导入钱包的独立底部弹窗，2 个 tab：助记词 / 私钥。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportWalletBottomSheet(
    isImporting: Boolean,
    errorMessage: String?,
    onImportMnemonic: (mnemonic: String) -> Unit,
    onImportPrivateKey: (hex: String) -> Unit,
    onImportSolanaKey: (base58: String) -> Unit = {},
    privateKeyTabEnabled: Boolean = true,
    onClearError: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tab index, both input texts and the risk acknowledgement are saved state holders, not plain
    // values. They survive configuration changes and are handed to the content composable as
    // MutableState so it can read and write them. The tab starts at 0.
    val selectedTabState = rememberSaveable { mutableStateOf(0) }
    val mnemonicTextState = rememberSaveable { mutableStateOf("") }
    val pkTextState = rememberSaveable { mutableStateOf("") }
    val pkRiskAckState = rememberSaveable { mutableStateOf(false) }
    // The delegated reads subscribe this function to text changes, so the validation values below
    // are recomputed whenever the content edits either field.
    val mnemonicText by mnemonicTextState
    val pkText by pkTextState

    // The count is cached per mnemonicText. Trimming and splitting on whitespace runs yields the
    // words, and the filter drops the single empty piece that blank input leaves. For example, "
    // abandon   ability " counts 2 and blank input counts 0.
    val mnemonicWordCount = remember(mnemonicText) {
        mnemonicText.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.size
    }
    // Only the word count is checked here, not the words themselves. 12, 15, 18, 21 or 24 words
    // pass; for example, 13 words or 25 words fail.
    val mnemonicValid = mnemonicWordCount in setOf(12, 15, 18, 21, 24)

    // removePrefix strips a leading "0x" and then a leading "0X" from the trimmed text. The hex
    // check then needs exactly 64 hex digits in either case, so "0x" followed by 64 hex characters
    // (66 in total) passes.
    val pkClean = pkText.trim().removePrefix("0x").removePrefix("0X")
    val pkIsHex64 = pkClean.length == 64 && pkClean.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
    // Also accept a base58 Solana secret key
    val pkTrimmedRaw = pkText.trim()
    // Checked only when the text is not already 64-digit hex and the trimmed raw text does not
    // start with lowercase "0x". The length must be 40 to 90 characters, and every character must
    // pass Char.isLetterOrDigit, which accepts any Unicode letter or digit. For example, an
    // 88-character base58 key passes, and so does a 40-character unprefixed hex string.
    val pkIsSolana64 = !pkIsHex64 && !pkTrimmedRaw.startsWith("0x") &&
        pkTrimmedRaw.length in 40..90 &&
        pkTrimmedRaw.all { it.isLetterOrDigit() }   // base58/base64 字符集（宽松校验）
    // Because pkIsSolana64 requires !pkIsHex64, at most one of the two flags is true, so the
    // content can tell which import callback applies.
    val pkValid = pkIsHex64 || pkIsSolana64

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Reads the theme's colour set once and reuses it for the sheet container.
    val ex = CallaViaTheme.ex

    // Dismiss requests are ignored while isImporting is true. The content receives the state
    // holders together with every derived validation value (word count, both key flags, the
    // cleaned and raw key text), so it does not repeat the parsing done above.
    ModalBottomSheet(
        onDismissRequest = { if (!isImporting) onDismiss() },
        sheetState = sheetState,
        containerColor = ex.card,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // Sheet content: tabs, input fields and import actions
        ImportWalletSheetContent(
            mnemonicText = mnemonicTextState, selectedTab = selectedTabState, isImporting = isImporting,
            errorMessage = errorMessage, onClearError = onClearError, onImportMnemonic = onImportMnemonic,
            privateKeyTabEnabled = privateKeyTabEnabled, onImportPrivateKey = onImportPrivateKey,
            onImportSolanaKey = onImportSolanaKey, pkText = pkTextState, pkRiskAck = pkRiskAckState,
            mnemonicWords = mnemonicWordCount, mnemonicValid = mnemonicValid, pkIsSol = pkIsSolana64,
            pkIsHex64 = pkIsHex64, pkValid = pkValid, pkRaw = pkTrimmedRaw, pkClean = pkClean,
        )
    }
}
