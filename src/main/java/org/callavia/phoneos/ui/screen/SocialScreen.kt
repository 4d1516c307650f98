/*
 * Drives the Social tab from the IM manager's conversation and friend flows. Local state covers
 * dialogs, the search query and tap-time read marks. A one-time effect logs in if needed and then
 * loads data; a failed login sets an error and skips all loading. Errors from any action go
 * through errorMessage, which a second effect shows as a toast and then clears. One trimmed query
 * filters whichever of the three pages is visible. Taps, long presses, scans and the top menu
 * either open dialogs or launch helper coroutines on the screen's scope.
 */
package org.callavia.phoneos.ui.screen

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.openim.android.sdk.models.ConversationInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.social.DeeplinkHandler
import org.callavia.phoneos.social.GroupManager
import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.social.QrCodeHelper
import org.callavia.phoneos.social.ScanQrContract
import org.callavia.phoneos.social.openIMManagerFromContext
import org.callavia.phoneos.ui.components.GroupAvatar
import org.callavia.phoneos.ui.components.LetterAvatar
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * The Social tab: the IM session's conversations (with the pinned Probe Smile Agent and the add-friend row),
 * friends and joined groups, a search over them, and the menu for my QR code, creating a group and scanning a QR.
 * Opening the tab logs the exchange session's user into IM, joins the official group and loads the lists.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SocialScreen(
    onNavigateToChat: (String?, String?, String, String, Int) -> Unit,
    onNavigateToFriendList: () -> Unit,
    onNavigateToGroupDetail: (String) -> Unit,
    onNavigateToUserProfile: (String) -> Unit,
) {
    val context = LocalContext.current
    val ex = CallaViaTheme.ex
    val scope = rememberCoroutineScope()
    // Remembered so the same manager instance backs the collected flows across recompositions.
    val openIMManager = remember { openIMManagerFromContext(context) }
    val conversations by openIMManager.conversations.collectAsState()
    val friends by openIMManager.friends.collectAsState()
    // Held as a MutableState object rather than a delegate so helpers can receive it and set
    // .value.
    val errorMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val showCreateGroupDialog = remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showMyQr by remember { mutableStateOf(false) }
    var showAddFriend by remember { mutableStateOf(false) }
    var addFriendPrefill by remember { mutableStateOf("") }
    var longPressed by remember { mutableStateOf<ConversationInfo?>(null) }
    // Read marks set on tap, so a badge clears before the store's own mark comes back.
    var readOverride by remember { mutableStateOf(mapOf<String, Long>()) }
    var query by remember { mutableStateOf("") }
    // Three pages, matching the three tab labels and the when branches in the pager.
    val pagerState = rememberPagerState { 3 }

    // Keyed on Unit, so it runs once each time the screen enters composition and is cancelled if
    // the screen leaves.
    LaunchedEffect(Unit) {
        try {
            // Skips login when already logged in. Any exception sets the error and returns, so
            // none of the loading below runs.
            if (!openIMManager.loggedIn) openIMManager.login(context)
        } catch (e: Exception) {
            errorMessage.value = context.getString(R.string.social_err_login_first)
            return@LaunchedEffect
        }
        // Runs in this order, and only after login has succeeded or was already done.
        autoJoinOfficialGroup(openIMManager)
        openIMManager.loadConversations()
        loadFriendsList(openIMManager)
    }
    // Resetting the message to "" re-triggers this effect, which then does nothing. The same text
    // set again later counts as a change and shows again.
    LaunchedEffect(errorMessage.value) {
        if (errorMessage.value.isNotEmpty()) {
            Toast.makeText(context, errorMessage.value, Toast.LENGTH_SHORT).show()
            errorMessage.value = ""
        }
    }

    // A null parse result is ignored. JoinGroup is handed to a helper. AddFriend saves a non-blank
    // invite code, prefills the dialog and opens it. Any other action reports an unsupported QR.
    val scanLauncher = rememberLauncherForActivityResult(ScanQrContract()) { text ->
        when (val action = DeeplinkHandler.parse(text)) {
            null -> Unit
            is DeeplinkHandler.Action.JoinGroup -> scope.launch { joinGroupFromScan(openIMManager, action, errorMessage, context) }
            is DeeplinkHandler.Action.AddFriend -> {
                action.inviteCode?.takeIf { it.isNotBlank() }?.let { scope.launch { saveInviteCode(context, it) } }
                addFriendPrefill = action.pgoldUserId
                showAddFriend = true
            }
            else -> errorMessage.value = context.getString(R.string.social_err_unsupported_qr)
        }
    }

    // Records the conversation's latestMsgSendTime as a local read mark. It then starts the read
    // call UNDISPATCHED, so the helper begins running on this thread before navigation. Null
    // userID and showName are passed as "".
    val onTapConversation: (ConversationInfo) -> Unit = { c ->
        readOverride = readOverride + (c.conversationID to c.latestMsgSendTime)
        scope.launch(start = CoroutineStart.UNDISPATCHED) { markConversationRead(openIMManager, c) }
        onNavigateToChat(c.conversationID, c.groupID, c.userID.orEmpty(), c.showName.orEmpty(), c.conversationType)
    }
    val onLongPress: (ConversationInfo) -> Unit = { longPressed = it }
    // Friend taps go through openFriendChat in a coroutine, since opening the chat is a suspending
    // step.
    val onTapFriend: (OpenIMManager.FriendInfo) -> Unit = { f ->
        scope.launch { openFriendChat(openIMManager, f, onNavigateToChat) }
    }
    // Trimmed, so a query of only spaces counts as empty and shows everything.
    val q = query.trim()

    Column(Modifier.fillMaxSize().background(ex.bg)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.smile_social), color = ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            Box {
                IconButton(onClick = { showMenu = true }, content = addMenuIcon)
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // My QR opens only when the manager reports a current user ID. Otherwise the
                    // login-first error is shown.
                    DropdownMenuItem(text = myQrCodeMenuText, leadingIcon = myQrCodeMenuIcon, onClick = {
                        showMenu = false
                        if (openIMManager.getCurrentProgoldUserId() == null) {
                            errorMessage.value = context.getString(R.string.social_err_login_first)
                        } else showMyQr = true
                    })
                    DropdownMenuItem(text = createGroupMenuText, leadingIcon = createGroupMenuIcon, onClick = {
                        showMenu = false
                        showCreateGroupDialog.value = true
                    })
                    DropdownMenuItem(text = scanQrMenuText, leadingIcon = scanQrMenuIcon, onClick = {
                        showMenu = false
                        scanLauncher.launch(Unit)
                    })
                }
            }
        }
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = searchPlaceholder, leadingIcon = searchLeadingIcon,
            trailingIcon = if (query.isEmpty()) null else ({ IconButton(onClick = { query = "" }, content = clearSearchIcon) }),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // The selected tab follows the pager's current page. A tab click scrolls the pager, which
        // then updates the selection.
        TabRow(selectedTabIndex = pagerState.currentPage, containerColor = ex.bg, contentColor = ex.orange) {
            listOf(R.string.smile_tab_chat, R.string.smile_tab_friends, R.string.smile_tab_discover).forEachIndexed { i, label ->
                Tab(
                    selected = pagerState.currentPage == i,
                    onClick = { scope.launch { scrollPagerToPage(pagerState, i) } },
                    text = { Text(stringResource(label)) },
                )
            }
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            when (page) {
                0 -> {
                    // Case-insensitive substring match on showName. A null name becomes "", so it
                    // matches only an empty query.
                    val shown = if (q.isEmpty()) conversations else conversations.filter { it.showName.orEmpty().contains(q, true) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        // The agent row and the add-friend row stay at the top even while
                        // searching.
                        item {
                            Box(Modifier.fillMaxWidth().clickable { scope.launch { openSmileAgentChat(openIMManager, onNavigateToChat) } }) {
                                probeSmileAgentRow()
                            }
                            listDivider()
                            Box(Modifier.fillMaxWidth().clickable { addFriendPrefill = ""; showAddFriend = true }) { addFriendRow() }
                        }
                        item(content = recentMessagesHeader)
                        // Rows are keyed by conversationID so item state follows a conversation
                        // when the list reorders. The read overrides go in so each row's unread
                        // badge can be adjusted.
                        items(
                            shown.size,
                            key = ConversationItemsKey({ it.conversationID }, shown),
                            contentType = ConversationItemsContentType(ConversationItemsDefaultKey, shown),
                        ) { index ->
                            ConversationItemContent(shown, readOverride, onTapConversation, onLongPress)(this, index)
                        }
                        // An empty list shows "no chats" without a query and "no results" with
                        // one.
                        if (shown.isEmpty()) item { EmptyNote(if (q.isEmpty()) R.string.smile_no_chats else R.string.smile_no_results) }
                    }
                }
                1 -> {
                    // A friend matches on either name or user ID, both case-insensitive.
                    val shown = if (q.isEmpty()) friends else friends.filter { it.name.contains(q, true) || it.userID.contains(q, true) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        item {
                            Row(
                                Modifier.fillMaxWidth().clickable(onClick = onNavigateToFriendList).padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.friend_requests), color = ex.textPrimary, modifier = Modifier.weight(1f))
                                Icon(Icons.Filled.ChevronRight, null, tint = ex.textSecondary)
                            }
                            listDivider()
                        }
                        // Keyed by userID. LazyColumn requires each key to be unique within the
                        // list.
                        items(shown.size, key = { shown[it].userID }, contentType = { FriendItemsDefaultKey(shown[it]) }) { index ->
                            FriendsPanelItem(index, shown, onTapFriend)
                        }
                        if (shown.isEmpty()) item { EmptyNote(if (q.isEmpty()) R.string.smile_no_friends else R.string.smile_no_results) }
                    }
                }
                else -> {
                    val groupManager = remember { GroupManager(openIMManager) }
                    // The flow is remembered so collectAsState does not resubscribe on every
                    // recomposition. The list starts empty until the first emission.
                    val myGroups by remember { groupManager.getMyGroups() }.collectAsState(emptyList())
                    LaunchedEffect(Unit) { groupManager.refreshMyGroups() }
                    val shown = if (q.isEmpty()) myGroups else myGroups.filter { it.groupName.contains(q, true) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        item {
                            Text(
                                stringResource(R.string.smile_my_groups), color = ex.textSecondary, fontSize = ExchangeStyle.Type.caption,
                                modifier = Modifier.fillMaxWidth().background(ex.card).padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                        }
                        items(shown.size, key = { shown[it].groupID }) { index ->
                            val g = shown[index]
                            Row(
                                Modifier.fillMaxWidth().clickable { onNavigateToGroupDetail(g.groupID) }.padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                GroupAvatar(g.groupName, g.faceURL, 44.dp)
                                Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                                Text(g.groupName, color = ex.textPrimary, fontSize = ExchangeStyle.Type.body, modifier = Modifier.weight(1f))
                            }
                            listDivider()
                        }
                        // Unlike the other pages, an empty group list shows "no results" even when
                        // there is no query.
                        if (shown.isEmpty()) item { EmptyNote(R.string.smile_no_results) }
                    }
                }
            }
        }
    }

    // Each action clears longPressed first, so the dialog closes before its coroutine finishes.
    // The pin action passes the current isPinned so the helper knows which way to toggle.
    longPressed?.let { c ->
        AlertDialog(
            onDismissRequest = { longPressed = null },
            containerColor = ex.card,
            title = { Text(c.showName ?: c.conversationID, color = ex.textPrimary) },
            text = {
                Column {
                    TextButton(
                        onClick = {
                            longPressed = null
                            scope.launch { togglePinConversation(openIMManager, c, c.isPinned, errorMessage) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.PushPin, null, tint = ex.orange)
                        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                        Text(stringResource(if (c.isPinned) R.string.smile_unpin else R.string.smile_pin), color = ex.textPrimary, modifier = Modifier.weight(1f))
                    }
                    TextButton(
                        onClick = {
                            longPressed = null
                            scope.launch { deleteConversation(openIMManager, c, errorMessage) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = deleteChatButtonContent,
                    )
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { longPressed = null }, content = deleteChatCancelButtonContent) },
        )
    }

    // groupName is remembered inside this branch, so it starts as "" each time the dialog opens.
    // Confirm stays disabled while the name is blank or isLoading is true, and the trimmed name is
    // passed on.
    if (showCreateGroupDialog.value) {
        var groupName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreateGroupDialog.value = false },
            containerColor = ex.card,
            title = { Text(stringResource(R.string.smile_create_group), color = ex.textPrimary) },
            text = { OutlinedTextField(groupName, { groupName = it }, placeholder = groupNamePlaceholder, singleLine = true) },
            confirmButton = {
                TextButton(
                    enabled = groupName.isNotBlank() && !isLoading.value,
                    onClick = { scope.launch { createGroupAndReload(openIMManager, groupName.trim(), isLoading, errorMessage, showCreateGroupDialog) } },
                ) { Text(stringResource(R.string.common_confirm), color = ex.orange) }
            },
            dismissButton = { TextButton(onClick = { showCreateGroupDialog.value = false }, content = createGroupCancelButtonContent) },
        )
    }

    // key() drops the dialog's internal state whenever the prefill changes, for example after
    // scanning a new QR while the dialog is open.
    if (showAddFriend) key(addFriendPrefill) {
        AddFriendDialog(
            onDismiss = { showAddFriend = false },
            onSendRequest = { target, msg ->
                showAddFriend = false
                scope.launch { addFriendRequest(openIMManager, target, msg, errorMessage) }
            },
            prefilledAddress = addFriendPrefill,
            onScanQrCode = { scanLauncher.launch(Unit) },
        )
    }

    // The ID is read again at composition and falls back to "". The menu opens this dialog only
    // after checking that the ID is non-null.
    if (showMyQr) {
        val uid = openIMManager.getCurrentProgoldUserId().orEmpty()
        QrCodeDialog(
            title = stringResource(R.string.social_my_qr_title),
            subtitle = stringResource(R.string.social_my_qr_subtitle_format, uid),
            payload = QrCodeHelper.addFriendUri(uid),
            onDismiss = { showMyQr = false },
        )
    }
}

/**
 * Full-width placeholder text used when a filtered list is empty.
 */
@Composable
private fun EmptyNote(textRes: Int) {
    Text(
        stringResource(textRes), color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.bodySmall,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}

/** One conversation: avatar, name with the pin mark, last message, time and the unread badge. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationRow(c: ConversationInfo, effectiveUnread: Int, onTap: () -> Unit, onLongPress: () -> Unit) {
    val ex = CallaViaTheme.ex
    // Falls back from showName to userID, then groupID, then conversationID, so a name is always
    // shown.
    val name = c.showName ?: c.userID ?: c.groupID ?: c.conversationID
    Row(
        Modifier.fillMaxWidth().background(if (c.isPinned) ex.chipBg else ex.bg)
            .combinedClickable(onClick = onTap, onLongClick = onLongPress)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A conversation with no group ID gets a letter avatar; otherwise it gets a group avatar.
        if (c.groupID.isNullOrEmpty()) LetterAvatar(name, c.faceURL, 48.dp) else GroupAvatar(name, c.faceURL, 48.dp)
        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, color = ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (c.isPinned) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.PushPin, null, modifier = Modifier.size(12.dp), tint = ex.orange)
                }
            }
            Text(c.latestMsg.orEmpty(), color = ex.textSecondary, fontSize = ExchangeStyle.Type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The time appears only for positive timestamps. It is formatted as HH:mm in the
            // default locale with no date, so an older message shows just its clock time.
            if (c.latestMsgSendTime > 0) {
                Text(
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(c.latestMsgSendTime)),
                    color = ex.textTertiary, fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
            // Example: 5 shows "5" and 120 shows "99+". Zero or a negative count hides the badge.
            if (effectiveUnread > 0) {
                Box(Modifier.padding(top = 4.dp).background(ex.red, CircleShape).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
                    Text(if (effectiveUnread > 99) "99+" else "$effectiveUnread", color = Color.White, fontSize = ExchangeStyle.Type.micro)
                }
            }
        }
    }
}
