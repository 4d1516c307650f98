/*
 * Shows one group's details and the actions a member can take on it. A LaunchedEffect keyed on
 * groupId fetches the group info and then the member list through one remembered GroupManager into
 * two state holders. The admin and owner flags are recomputed from the manager when those holders
 * change. Buttons only set state flags, and each flag, checked after the main Column, shows one
 * dialog: member menu, invite, edit, announcement, red packet, QR code, or the leave/dismiss
 * confirmation. Calls such as kick, invite or save run in rememberCoroutineScope and receive the
 * state holders they work on.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.social.GroupManager
import org.callavia.phoneos.social.openIMManagerFromContext
import org.callavia.phoneos.ui.components.GroupAvatar
import org.callavia.phoneos.ui.components.LetterAvatar
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.background
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary

/**
 * Group detail (route `group_detail/{groupId}`): the group's info, announcement and members, the
 * admin actions on members, invite and edit, and leave or dismiss, voice meeting, red packet and
 * group QR.
 */
@Composable
fun GroupDetailScreen(
    groupId: String,
    onBack: () -> Unit,
    onNavigateToChat: (String?, String?, String, String, Int) -> Unit,
) {
    val context = LocalContext.current
    // remember without keys keeps the first manager for as long as this screen stays composed.
    val openIM = remember { openIMManagerFromContext(context) }
    // Keyed on openIM, which never changes because it is remembered without keys, so one
    // GroupManager serves the whole screen and every action below.
    val manager = remember(openIM) { GroupManager(openIM) }
    val scope = rememberCoroutineScope()
    // Falls back to an empty string when no user is signed in, and is handed to the member rows as
    // the current user's id.
    val myUserId = openIM.getCurrentUser() ?: ""

    val groupInfo = remember { mutableStateOf<GroupManager.GroupInfo?>(null) }
    val members = remember { mutableStateOf<List<GroupManager.GroupMember>>(emptyList()) }
    // Non-null means the admin menu is open for that member; setting it back to null closes the
    // dialog.
    val showMemberMenu = remember { mutableStateOf<GroupManager.GroupMember?>(null) }
    val showInviteDialog = remember { mutableStateOf(false) }
    // The invite dialog's progress flag; it is set before InviteMembersAction is launched and is
    // passed to that action.
    val inviteLoading = remember { mutableStateOf(false) }
    val inviteError = remember { mutableStateOf<String?>(null) }
    // Read only by the edit dialog, where it disables Save; UpdateGroupAction receives it.
    val actionLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showAnnouncementDialog = remember { mutableStateOf(false) }
    val showRedPacket = remember { mutableStateOf(false) }
    // Holds the invite payload while the QR dialog is open; dismissing resets it to null.
    val qrPayload = remember { mutableStateOf<String?>(null) }
    // Both confirmation flags feed a single dialog further down, which gives dismiss priority when
    // both are set.
    val confirmLeave = remember { mutableStateOf(false) }
    val confirmDismiss = remember { mutableStateOf(false) }

    // Keyed on groupId, so opening another group reloads. The two calls run one after the other,
    // so the member list stays empty until the second returns.
    LaunchedEffect(groupId) {
        groupInfo.value = manager.getGroupInfo(groupId)
        members.value = manager.getGroupMembers(groupId)
    }
    // The manager answers from the info and members it last fetched.
    val isAdminOrOwner = remember(groupInfo.value, members.value) { manager.isAdminOrOwner(groupId) }
    // Keyed only on groupInfo, so ownership is re-checked when the info reloads but not when only
    // the members change, unlike isAdminOrOwner above.
    val isOwner = remember(groupInfo.value) { manager.isOwner(groupId) }
    val info = groupInfo.value
    // Until the info loads, or if it stays null, the raw groupId serves as the name for the
    // header, the avatar, the chat title and the QR subtitle.
    val groupName = info?.groupName ?: groupId

    Column(modifier = Modifier.fillMaxSize().background(background)) {
        Surface(modifier = Modifier.fillMaxWidth(), color = cardBackground, shadowElevation = 4.dp) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textMuted)
                }
                Text(
                    text = stringResource(R.string.group_detail_title),
                    color = textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // One snapshot of the members feeds the count, the keys and the row builder, so indexes
        // and keys agree within a composition.
        val items = members.value
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(ExchangeStyle.Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GroupAvatar(groupName = groupName, faceURL = info?.faceURL, size = 56.dp)
                    Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                    Column {
                        Text(groupName, color = textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
                        Text(
                            stringResource(R.string.group_members_label, info?.memberCount ?: items.size),
                            color = textSecondary,
                            fontSize = ExchangeStyle.Type.caption,
                        )
                    }
                }
                // isNullOrBlank is true for a null info, so the description appears only once an
                // introduction with visible text has loaded.
                if (!info?.introduction.isNullOrBlank()) {
                    Text(
                        "${stringResource(R.string.group_desc_label)}: ${info?.introduction}",
                        color = textSecondary,
                        fontSize = ExchangeStyle.Type.body,
                        modifier = Modifier.padding(top = ExchangeStyle.Spacing.sm),
                    )
                }
            }
            item {
                Text(stringResource(R.string.group_announcement), color = textPrimary, fontWeight = FontWeight.SemiBold)
                // A blank or missing notification falls back to the "empty announcement" string
                // rather than showing an empty line.
                Text(
                    info?.notification?.takeIf { it.isNotBlank() } ?: stringResource(R.string.group_announcement_empty),
                    color = textSecondary,
                    fontSize = ExchangeStyle.Type.body,
                )
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) {
                    // Opens the group conversation as "sg_" plus the group id, with the group id,
                    // NO_USER in place of a user, the group name as title and convType 3, the type
                    // IMChatScreen treats as a group chat.
                    OutlinedButton(onClick = { onNavigateToChat("sg_$groupId", groupId, NO_USER, groupName, 3) }) {
                        Text(stringResource(R.string.im_group_chat))
                    }
                    OutlinedButton(onClick = { showRedPacket.value = true }) { Text(stringResource(R.string.im_red_packet)) }
                    // The payload is computed synchronously in the click handler; a non-null value
                    // opens QrCodeDialog below.
                    OutlinedButton(onClick = { qrPayload.value = manager.generateInviteQRData(groupId) }) {
                        Text(stringResource(R.string.group_qr_title))
                    }
                    // StartVoiceMeetingAction is built and invoked inside the launched coroutine.
                    // It receives groupInfo and errorMessage, and errorMessage is the text shown
                    // under this button row.
                    OutlinedButton(onClick = { scope.launch { StartVoiceMeetingAction(groupId, context, groupInfo, errorMessage)() } }) {
                        Text("发起语音会议")
                    }
                    // Invite, edit and announcement appear only while the manager reports the
                    // current user as admin or owner.
                    if (isAdminOrOwner) {
                        OutlinedButton(onClick = { showInviteDialog.value = true }) { Text(stringResource(R.string.group_invite_member)) }
                        OutlinedButton(onClick = { showEditDialog.value = true }) { Text(stringResource(R.string.group_edit)) }
                        OutlinedButton(onClick = { showAnnouncementDialog.value = true }) {
                            Text(stringResource(R.string.group_announcement_edit))
                        }
                    }
                    // Leave is offered to everyone, the owner included; dismiss is added only for
                    // the owner.
                    OutlinedButton(onClick = { confirmLeave.value = true }) { Text(stringResource(R.string.group_leave), color = error) }
                    if (isOwner) {
                        OutlinedButton(onClick = { confirmDismiss.value = true }) { Text(stringResource(R.string.group_dismiss), color = error) }
                    }
                }
                // Any error text is shown under the buttons and stays until something resets
                // errorMessage.
                errorMessage.value?.let { Text(it, color = error, fontSize = ExchangeStyle.Type.caption) }
            }
            item {
                Text(stringResource(R.string.group_member_list), color = textPrimary, fontWeight = FontWeight.SemiBold)
            }
            // Built with the same items snapshot as the count and key below; it also receives
            // showMemberMenu, the holder that opens the member dialog.
            val memberItem = MemberListItem(items, myUserId, isAdminOrOwner, showMemberMenu)
            // Keys are member userIDs, so a row keeps its state when the list changes. LazyColumn
            // requires unique keys, so two members with the same userID would fail here. Every
            // content type is null.
            items(
                count = items.size,
                key = ItemKeyAt({ (it as GroupManager.GroupMember).userID }, items),
                contentType = ItemContentTypeAt({ null }, items),
            ) { index -> memberItem(this, index) }
        }
    }

    // The dialog works on the captured member. Each row closes the menu first and then launches
    // its call, so the menu never stays open while the call runs.
    showMemberMenu.value?.let { member ->
        val close = { showMemberMenu.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(member.nickname.ifBlank { member.userID }) },
            text = {
                Column {
                    MemberMenuRow(stringResource(R.string.group_kick_member)) {
                        close()
                        scope.launch { kickMember(manager, groupId, member, members, groupInfo) }
                    }
                    MemberMenuRow(stringResource(R.string.group_mute_member)) {
                        close()
                        scope.launch { muteMember(manager, groupId, member, members) }
                    }
                    // Role level 2 is treated as admin here and in MemberItem, so the label
                    // switches between removing and granting admin.
                    MemberMenuRow(stringResource(if (member.roleLevel == 2) R.string.group_remove_admin else R.string.group_set_admin)) {
                        close()
                        scope.launch { changeMemberRole(member, manager, groupId, members) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Dismissing clears inviteError as well, so a reopened dialog starts without the last failure.
    if (showInviteDialog.value) {
        InviteMemberDialog(
            onDismiss = {
                showInviteDialog.value = false
                inviteError.value = null
            },
            onInvite = { addresses ->
                inviteLoading.value = true
                inviteError.value = null
                scope.launch {
                    // InviteMembersAction receives the loading, visibility, members, info and
                    // error holders, so it can report its outcome through them without going
                    // through this screen.
                    InviteMembersAction(
                        manager, groupId, addresses, inviteLoading, showInviteDialog, members, groupInfo, inviteError,
                    )()
                }
            },
            isLoading = inviteLoading.value,
            errorMessage = inviteError.value,
        )
    }

    if (showEditDialog.value) {
        // Remembered inside the if, so the fields start from the current info each time the dialog
        // opens and are discarded when it closes.
        val name = remember { mutableStateOf(info?.groupName.orEmpty()) }
        val desc = remember { mutableStateOf(info?.introduction.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = { Text(stringResource(R.string.group_edit)) },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource(R.string.group_name_label)) })
                    OutlinedTextField(desc.value, { desc.value = it }, label = { Text(stringResource(R.string.group_desc_label)) })
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !actionLoading.value,
                    onClick = {
                        scope.launch {
                            // The dialog closes only once UpdateGroupAction returns normally. Save
                            // stays disabled while actionLoading is true.
                            UpdateGroupAction(manager, groupId, name.value, desc.value, actionLoading, groupInfo)()
                            showEditDialog.value = false
                        }
                    },
                ) { Text(stringResource(R.string.group_save)) }
            },
            dismissButton = { TextButton(onClick = { showEditDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (showAnnouncementDialog.value) {
        // Like the edit fields, the text starts from the current notification on every opening.
        // Unlike edit, Save closes this dialog before the update is launched.
        val text = remember { mutableStateOf(info?.notification.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showAnnouncementDialog.value = false },
            title = { Text(stringResource(R.string.group_announcement_edit)) },
            text = {
                OutlinedTextField(text.value, { text.value = it }, placeholder = { Text(stringResource(R.string.group_announcement_hint)) })
            },
            confirmButton = {
                TextButton(onClick = {
                    showAnnouncementDialog.value = false
                    scope.launch { updateGroupAnnouncement(manager, groupId, text.value, groupInfo) }
                }) { Text(stringResource(R.string.group_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showAnnouncementDialog.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    if (showRedPacket.value) {
        // The sent callback ignores both of its arguments, so sending a red packet changes nothing
        // on this screen.
        RedPacketSendDialog(groupId = groupId, onDismiss = { showRedPacket.value = false }, onSent = { _, _ -> })
    }

    qrPayload.value?.let { payload ->
        QrCodeDialog(
            title = stringResource(R.string.group_qr_title),
            subtitle = stringResource(R.string.group_qr_subtitle_fmt, groupName),
            payload = payload,
            onDismiss = { qrPayload.value = null },
        )
    }

    // One dialog serves both confirmations. The dismissing value is read at composition, and close
    // clears both flags, so a cancelled dismiss does not fall back to leave.
    if (confirmLeave.value || confirmDismiss.value) {
        val dismissing = confirmDismiss.value
        val close = {
            confirmLeave.value = false
            confirmDismiss.value = false
        }
        AlertDialog(
            onDismissRequest = close,
            text = { Text(stringResource(if (dismissing) R.string.group_dismiss_confirm else R.string.group_leave_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    close()
                    scope.launch {
                        // onBack is passed to the leave or dismiss helper rather than called here,
                        // so returning depends on that helper.
                        if (dismissing) dismissGroup(manager, groupId, onBack) else leaveGroup(manager, groupId, onBack)
                    }
                }) { Text(stringResource(if (dismissing) R.string.group_dismiss else R.string.group_leave), color = error) }
            },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** The chat route's mark for "no user" (Screen.IMChat.createRoute): a group chat has none. */
private const val NO_USER = "_none_"

@Composable
private fun MemberMenuRow(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the tap target across the
    // full width.
    Text(
        label,
        color = textPrimary,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = ExchangeStyle.Spacing.md),
    )
}

/** One member row: avatar, nickname, role chip, "me" tag and mute mark; [canRemove] shows that a tap opens the admin menu. */
@Composable
internal fun MemberItem(
    member: GroupManager.GroupMember,
    isMe: Boolean,
    canRemove: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(ExchangeStyle.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar and the name both use the nickname, falling back to the userID when it is
        // blank.
        LetterAvatar(name = member.nickname.ifBlank { member.userID }, faceURL = member.faceURL, size = 40.dp)
        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        Text(
            member.nickname.ifBlank { member.userID },
            color = textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Tags are added in a fixed order: "me", then muted, then the role.
        if (isMe) MemberTag(stringResource(R.string.group_me), primary)
        if (member.isMuted) MemberTag(stringResource(R.string.group_muted), error)
        // Level 3 is owner and 2 is admin; any other value, 0 or 1 for example, is shown as an
        // ordinary member.
        val role = when (member.roleLevel) {
            3 -> R.string.group_role_owner
            2 -> R.string.group_role_admin
            else -> R.string.group_role_member
        }
        // Levels 2 and above use the primary colour, so owner and admin chips look alike apart
        // from their text.
        MemberTag(stringResource(role), if (member.roleLevel >= 2) primary else textMuted)
        // Only the MoreVert icon depends on canRemove; the row's onClick fires either way.
        if (canRemove) Icon(Icons.Filled.MoreVert, contentDescription = null, tint = textMuted)
    }
}

@Composable
private fun MemberTag(text: String, color: Color) {
    // The first padding leaves a gap outside the chip. The background is the tag colour at 12%
    // alpha, and the second padding sits inside it.
    Text(
        text,
        color = color,
        fontSize = ExchangeStyle.Type.captionSmall,
        modifier = Modifier
            .padding(start = ExchangeStyle.Spacing.xs)
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
