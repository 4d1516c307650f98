/*
 * Renders a scrollable profile page for one address: a top bar with back button and nickname, an
 * avatar initial, a shortened address with copy-to-clipboard, a score and rank card, a remark
 * editor for friends, a shared-groups list, and action buttons whose set depends on blocked and
 * friend state. All relationship state lives in remember state local to this composable, so it
 * survives recomposition but not leaving the composition. Only onBack and onStartChat reach the
 * caller. The two confirmation dialogs are composed after the main Column and change that state
 * when confirmed; blocking also clears friendship, which replaces the whole action area with a
 * single Unblock button.
 */
package org.callavia.phoneos.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.background
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.cardBorder
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.secondary
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary

/**
 * UserProfileScreen. userAddress is the key for the derived short address and userId, so those are
 * recomputed only when it changes. onStartChat receives the prefixed userId, never the raw
 * address, and defaults to a no-op, so both chat buttons do nothing when the caller omits it.
 */
@Composable
fun UserProfileScreen(
    userAddress: String,
    onBack: () -> Unit,
    onStartChat: (String) -> Unit = {},
) {
    // Held here because the copy and add-friend click lambdas run outside composition, where
    // stringResource cannot be called; they use context.getString for their Toast text instead.
    val context = LocalContext.current
    // Captured during composition so the copy button's onClick can write to the clipboard later
    // without reading a composition local.
    val clipboardManager = LocalClipboardManager.current

    // User info derived from address
    val shortAddress = remember(userAddress) {
        // Longer addresses keep the first 6 and last 4 characters around "...", e.g. the
        // 18-character "0x1234567890abcdef" becomes "0x1234...cdef". Anything of 12 characters or
        // fewer is shown whole; a 13-character address still gets shortened, to the same length of
        // 13.
        if (userAddress.length > 12) "${userAddress.take(6)}...${userAddress.takeLast(4)}"
        else userAddress
    }
    // Adds the "pgold_" prefix only when it is missing, so it never doubles: "abc" becomes
    // "pgold_abc" and "pgold_abc" stays as is.
    val userId = remember(userAddress) {
        if (userAddress.startsWith("pgold_")) userAddress else "pgold_$userAddress"
    }

    // Placeholder data
    var userNickname by remember { mutableStateOf("probe_${userAddress.takeLast(6)}") }
    // An empty bio hides the bio block below, spacer included. The nickname above is seeded once
    // from the last six address characters, e.g. an address ending "a1b2c3" gives "probe_a1b2c3";
    // that remember has no key, so it is not reseeded if userAddress changes.
    var userBio by remember { mutableStateOf("") }
    // Rendered as "65.0" by the "%.1f" format in the score card; pobRank is rendered as "#256".
    val pobScore = 65.0
    val pobRank = 256

    // Starts false, so the first render shows the non-friend action buttons and hides the remark
    // card.
    var isFriend by remember { mutableStateOf(false) }
    // Checked before isFriend in the action area, so a blocked user sees only Unblock whatever
    // isFriend holds; confirming a block also sets isFriend to false.
    var isBlocked by remember { mutableStateOf(false) }
    // The committed remark shown in the display row; it only changes when OK is pressed in edit
    // mode.
    var remark by remember { mutableStateOf("") }
    // Switches the remark card between its display row and its text-field row.
    var isEditingRemark by remember { mutableStateOf(false) }
    // Draft text for the field, separate from remark so typing does not change the shown remark
    // until OK. Its initial value is read only once, so the Edit button reseeds it from remark
    // each time editing starts.
    var editRemarkText by remember { mutableStateOf(remark) }
    // Each dialog flag is set by its button and cleared by every dialog exit path, confirm, cancel
    // or outside dismiss.
    var showRemoveFriendDialog by remember { mutableStateOf(false) }
    var showBlockDialog by remember { mutableStateOf(false) }
    // One-way flag: after the first tap the add-friend button is disabled and relabelled, and
    // nothing on this screen sets it back.
    var requestSent by remember { mutableStateOf(false) }

    // Shared groups placeholder
    val mutualGroups = remember { listOf("Smile Social", "Demo Testnet") }

    // The top bar sits outside the scrolling Column below, so it stays in place while the profile
    // content scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
    ) {
        // Top bar
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = cardBackground,
            shadowElevation = 4.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textMuted)
                }
                Text(
                    text = userNickname,
                    color = textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // verticalScroll comes before padding, so the padding is part of the scrolled content
        // rather than a fixed inset around it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(ExchangeStyle.Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

            // Large avatar
            Surface(
                modifier = Modifier.size(96.dp),
                shape = CircleShape,
                color = primary.copy(alpha = 0.15f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Uses the first nickname character, uppercased; with the seeded "probe_..."
                    // nickname this shows "P". The "P" fallback covers an empty nickname, where
                    // firstOrNull returns null.
                    Text(
                        text = userNickname.firstOrNull()?.toString()?.uppercase() ?: "P",
                        color = primary,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.md))

            // Nickname
            Text(
                text = userNickname,
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
            )

            // Bio
            if (userBio.isNotEmpty()) {
                // The spacer sits inside the bio check, so an empty bio leaves no extra gap
                // between nickname and address.
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                Text(
                    text = userBio,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // Address row
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = shortAddress,
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
                // Copies the full userAddress, not the shortened text shown beside it, then
                // confirms with a short Toast.
                IconButton(
                    onClick = {
                        clipboardManager.setText(AnnotatedString(userAddress))
                        Toast.makeText(context, context.getString(R.string.address_copied), Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Copy", tint = textMuted, modifier = Modifier.size(14.dp))
                }
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

            // PoB Score + Rank card
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = cardBackground,
                border = androidx.compose.foundation.BorderStroke(1.dp, cardBorder),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(ExchangeStyle.Spacing.lg),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = stringResource(R.string.pob_score),
                            color = textMuted,
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma on some devices, e.g. "65,0".
                        Text(
                            text = "%.1f".format(pobScore),
                            color = primary,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = stringResource(R.string.rank_label),
                            color = textMuted,
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                        Text(
                            text = "#$pobRank",
                            color = secondary,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

            // Remark (only if friend)
            if (isFriend) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = cardBackground,
                    border = androidx.compose.foundation.BorderStroke(1.dp, cardBorder),
                ) {
                    // Only one of the two rows is composed at a time, so the text field leaves the
                    // composition when OK is pressed.
                    if (isEditingRemark) {
                        Row(
                            modifier = Modifier.padding(ExchangeStyle.Spacing.md),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            OutlinedTextField(
                                value = editRemarkText,
                                onValueChange = { editRemarkText = it },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("Remark", color = textMuted) },
                                singleLine = true,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = textPrimary,
                                    unfocusedTextColor = textPrimary,
                                    cursorColor = primary,
                                    focusedBorderColor = primary,
                                    unfocusedBorderColor = cardBorder,
                                ),
                            )
                            // The draft is trimmed before it is committed, so a whitespace-only
                            // entry becomes empty and the display row falls back to "None" in
                            // muted color.
                            TextButton(onClick = {
                                remark = editRemarkText.trim()
                                isEditingRemark = false
                            }) {
                                Text("OK", color = primary)
                            }
                        }
                    } else {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(ExchangeStyle.Spacing.lg),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "Remark",
                                color = textMuted,
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = ExchangeStyle.Type.captionSmall,
                            )
                            Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                            Text(
                                text = if (remark.isEmpty()) "None" else remark,
                                color = if (remark.isEmpty()) textMuted else textPrimary,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            // Reseeding the draft here drops whatever was typed in an earlier
                            // edit, so each edit starts from the saved remark.
                            TextButton(onClick = {
                                editRemarkText = remark
                                isEditingRemark = true
                            }) {
                                Text("Edit", color = primary)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            }

            // Shared groups
            if (mutualGroups.isNotEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = cardBackground,
                    border = androidx.compose.foundation.BorderStroke(1.dp, cardBorder),
                ) {
                    // kotlin.run just returns the padded modifier, so this is the same as passing
                    // Modifier.padding directly.
                    Column(kotlin.run {
                        Modifier.padding(ExchangeStyle.Spacing.lg)
                    }) {
                        Text(
                            text = stringResource(R.string.group_members),
                            color = textMuted,
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = ExchangeStyle.Type.captionSmall,
                        )
                        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                        // One row per group name, in list order.
                        mutualGroups.forEachIndexed { index, groupName ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Surface(
                                    modifier = Modifier.size(32.dp),
                                    shape = CircleShape,
                                    color = primary.copy(alpha = 0.15f),
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Icon(Icons.Filled.Group, contentDescription = null, tint = primary, modifier = Modifier.size(18.dp))
                                    }
                                }
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    text = groupName,
                                    color = textPrimary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // Dividers go only between rows: with two groups one divider is drawn,
                            // and with one group none.
                            if (index < mutualGroups.lastIndex) {
                                Divider(color = cardBorder, thickness = 0.5.dp)
                            }
                        }
                    }
                }

                // This larger spacer is part of the groups block, so without groups the action
                // buttons follow the previous card's spacer directly.
                Spacer(Modifier.height(ExchangeStyle.Spacing.xxl))
            }

            // Action buttons
            if (isBlocked) {
                // Blocked: show unblock
                Button(
                    onClick = { isBlocked = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    // Unblocking only clears isBlocked. Since confirming a block also cleared
                    // isFriend, the non-friend buttons come back next, and requestSent keeps
                    // whatever value it had before.
                    Text("Unblock", fontWeight = FontWeight.SemiBold)
                }
            } else if (isFriend) {
                // Friend: start chat
                Button(
                    onClick = { onStartChat(userId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    // For a friend, the primary action passes the prefixed userId to onStartChat.
                    Icon(Icons.Filled.Chat, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    Text(stringResource(R.string.start_chat), fontWeight = FontWeight.SemiBold)
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.md))

                // Removal only opens the confirmation dialog; isFriend changes only when the
                // dialog's Remove is pressed.
                OutlinedButton(
                    onClick = { showRemoveFriendDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                    border = androidx.compose.foundation.BorderStroke(1.dp, error.copy(alpha = 0.5f)),
                ) {
                    Icon(Icons.Filled.PersonRemove, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    Text("Remove Friend")
                }
            } else {
                // Not friend: add friend + start chat
                Button(
                    onClick = {
                        requestSent = true
                        Toast.makeText(context, context.getString(R.string.request_sent), Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !requestSent,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    // Once requestSent is true, enabled is false and the label switches to the
                    // request-sent string, so the Toast in onClick can fire at most once during
                    // the lifetime of this composition.
                    Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    Text(if (requestSent) stringResource(R.string.request_sent) else stringResource(R.string.add_friend), fontWeight = FontWeight.SemiBold)
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.md))

                // A chat can be started without friendship; this calls the same
                // onStartChat(userId) as the friend branch.
                OutlinedButton(
                    onClick = { onStartChat(userId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
                    border = androidx.compose.foundation.BorderStroke(1.dp, primary.copy(alpha = 0.5f)),
                ) {
                    Icon(Icons.Filled.Chat, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    Text(stringResource(R.string.start_chat))
                }
            }

            // Block button (hidden once blocked)
            if (!isBlocked) {
                // Shown in both the friend and non-friend branches; like removal, it only opens a
                // confirmation dialog.
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))

                OutlinedButton(
                    onClick = { showBlockDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = textMuted),
                    border = androidx.compose.foundation.BorderStroke(1.dp, cardBorder),
                ) {
                    Icon(Icons.Filled.Block, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                    Text(stringResource(R.string.block_user))
                }
            }

            // Fixed bottom space so the last button is not flush with the end of the scroll area.
            Spacer(Modifier.height(32.dp))
        }
    }

    // Remove friend dialog
    if (showRemoveFriendDialog) {
        // Composed after the Column but drawn by AlertDialog in its own window above the page.
        // Confirming clears isFriend and closes the dialog, which removes the remark card and
        // switches the actions to the non-friend set; any dismissal leaves friendship unchanged.
        AlertDialog(
            onDismissRequest = { showRemoveFriendDialog = false },
            title = { Text("Remove Friend", color = textPrimary) },
            text = { Text("Remove $userNickname from friends?", color = textSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    isFriend = false
                    showRemoveFriendDialog = false
                }) {
                    Text("Remove", color = error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveFriendDialog = false }) {
                    Text("Cancel", color = textMuted)
                }
            },
            containerColor = cardBackground,
        )
    }

    // Block dialog
    if (showBlockDialog) {
        // Confirming sets isBlocked, clears isFriend and closes the dialog in one click. The order
        // inside the lambda does not matter because the new values are read together on the next
        // recomposition, which shows only Unblock and hides the remark card and Block button.
        AlertDialog(
            onDismissRequest = { showBlockDialog = false },
            title = { Text("Block User", color = textPrimary) },
            text = { Text("Block $userNickname? You will not receive messages from them.", color = textSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    isBlocked = true
                    isFriend = false
                    showBlockDialog = false
                }) {
                    Text("Block", color = error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showBlockDialog = false }) {
                    Text("Cancel", color = textMuted)
                }
            },
            containerColor = cardBackground,
        )
    }
}
