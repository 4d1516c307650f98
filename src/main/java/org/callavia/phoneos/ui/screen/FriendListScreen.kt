/*
 * Combines the live friend list from OpenIMManager's friends flow with FriendManager flows of
 * pending-request and blocked FriendEntity rows; FriendManager is built on AppDatabase and the
 * same OpenIMManager. Both helpers are created once and kept via remember. Every friend action
 * runs on the screen's coroutine scope. Actions that change a relationship go through act, which
 * reloads the friend list on success. The search query only filters the already loaded friends in
 * memory, and tapping a friend hands off to openFriendChat with the navigation callback.
 */
package org.callavia.phoneos.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.callavia.phoneos.R
import org.callavia.phoneos.db.AppDatabase
import org.callavia.phoneos.db.entity.FriendEntity
import org.callavia.phoneos.social.FriendManager
import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.social.openIMManagerFromContext
import org.callavia.phoneos.ui.components.LetterAvatar
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * The friend list: the IM session's friends (tap opens the chat), the pending friend requests (accept or
 * reject), the blocked users (unblock), a search over the friends and the add-friend dialog.
 */
@Composable
fun FriendListScreen(
    onBack: () -> Unit,
    onNavigateToChat: (String?, String?, String, String, Int) -> Unit,
) {
    val context = LocalContext.current
    val ex = CallaViaTheme.ex
    val scope = rememberCoroutineScope()
    // Remembered without keys, so this manager and the FriendManager built on it are created once
    // and kept across recompositions.
    val openIMManager = remember { openIMManagerFromContext(context) }
    val friendManager = remember { FriendManager(AppDatabase.getInstance(context), openIMManager) }
    val friends by openIMManager.friends.collectAsState()
    // The flow itself is remembered, so recomposition does not request a new flow and restart
    // collection; an empty list is shown until the first emission.
    val pending by remember { friendManager.getPendingRequests() }.collectAsState(emptyList())
    val blocked by remember { friendManager.getBlockedUsers() }.collectAsState(emptyList())
    var query by remember { mutableStateOf("") }
    var showAddFriend by remember { mutableStateOf(false) }

    // Keyed on Unit, so the initial load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { loadFriendsList(openIMManager) }

    // Runs a FriendManager call; a failure is shown, a success reloads the friends. The calls may return on their IO
    // thread, so the toasts are shown on the main thread.
    fun act(call: suspend () -> Result<Unit>) {
        // Launched on the remembered scope, so the call is cancelled if the screen leaves
        // composition before it returns.
        scope.launch {
            call().onSuccess { loadFriendsList(openIMManager) }
                .onFailure { withContext(Dispatchers.Main) { Toast.makeText(context, it.message.orEmpty(), Toast.LENGTH_SHORT).show() } }
        }
    }
    // Opening a chat runs in a coroutine on the same scope, so the row tap itself returns at once.
    val onTapFriend: (OpenIMManager.FriendInfo) -> Unit = { f -> scope.launch { openFriendChat(openIMManager, f, onNavigateToChat) } }
    val q = query.trim()
    // Matching is case-insensitive on name or userID after trimming, so a query of " AL " matches
    // a friend named "Alice"; a blank query shows every friend.
    val shown = if (q.isEmpty()) friends else friends.filter { it.name.contains(q, true) || it.userID.contains(q, true) }

    Column(Modifier.fillMaxSize().background(ex.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsFriendListScreenKt.`lambda$588932659`)
            Text(
                stringResource(R.string.friends), color = ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { showAddFriend = true }, content = ComposableSingletonsFriendListScreenKt.`lambda$-2133082053`)
        }
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = ComposableSingletonsFriendListScreenKt.`lambda$454111739`, leadingIcon = ComposableSingletonsFriendListScreenKt.`lambda$2005766268`,
            trailingIcon = if (query.isEmpty()) null else ({ IconButton(onClick = { query = "" }, content = ComposableSingletonsFriendListScreenKt.`lambda$828652789`) }),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Headers and rows share one list, and LazyColumn needs unique keys. Each section's keys
        // therefore carry a distinct prefix (p, f, b), so the same address can appear in two
        // sections without colliding.
        LazyColumn(Modifier.fillMaxSize()) {
            if (pending.isNotEmpty()) {
                section(R.string.friend_requests)
                items(pending, key = { "p" + it.address }) { request ->
                    EntityRow(request) {
                        // Only a request with status "pending_received" gets accept and reject
                        // buttons; any other status shows the sent label instead.
                        if (request.status == "pending_received") {
                            IconButton(onClick = { act { friendManager.acceptFriendRequest(request.address) } }, content = ComposableSingletonsFriendListScreenKt.`lambda$-1596146333`)
                            IconButton(onClick = { act { friendManager.rejectFriendRequest(request.address) } }, content = ComposableSingletonsFriendListScreenKt.`lambda$-24872820`)
                        } else {
                            Text(stringResource(R.string.friend_request_sent), color = ex.textTertiary, fontSize = ExchangeStyle.Type.caption)
                        }
                    }
                }
            }
            section(R.string.friends)
            // Items are built by index into the filtered list, with the key and content type taken
            // from the friend at that index.
            items(shown.size, key = { "f" + shown[it].userID }, contentType = { FriendItemsDefaultKey(shown[it]) }) { index ->
                val f = shown[index]
                // The click action and the row content are remembered per friend, so an unchanged
                // friend reuses them across recompositions.
                Row(Modifier.fillMaxWidth().clickable(onClick = remember(onTapFriend, f) { FriendTapAction(onTapFriend, f) }), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { remember(f) { FriendRowContent(f) }() }
                    // The extra trailing content is drawn only for friends whose isOnline is true.
                    if (f.isOnline) ComposableSingletonsFriendListScreenKt.`lambda$102276177`()
                }
            }
            // The empty message covers both having no friends and a search that matches none.
            if (shown.isEmpty()) item {
                Text(
                    stringResource(R.string.no_friends), color = ex.textTertiary, fontSize = ExchangeStyle.Type.bodySmall,
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                )
            }
            if (blocked.isNotEmpty()) {
                section(R.string.blocked_users)
                items(blocked, key = { "b" + it.address }) { user ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        ComposableSingletonsFriendListScreenKt.`lambda$-917395791`()
                        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                        Text(displayName(user), color = ex.textPrimary, fontSize = ExchangeStyle.Type.body, modifier = Modifier.weight(1f))
                        // Unblocking also goes through act, so a success reloads the friend list
                        // and a failure shows its message.
                        TextButton(onClick = { act { friendManager.unblockUser(user.address) } }, content = ComposableSingletonsFriendListScreenKt.`lambda$-1858237357`)
                    }
                }
            }
        }
    }

    // The dialog closes as soon as a request is submitted, before the result is known. The outcome
    // is reported only by a toast, which is switched to the main thread just as in act.
    if (showAddFriend) {
        AddFriendDialog(
            onDismiss = { showAddFriend = false },
            onSendRequest = { target, msg ->
                showAddFriend = false
                scope.launch {
                    val result = friendManager.sendFriendRequest(target, msg)
                    withContext(Dispatchers.Main) {
                        result.onSuccess { Toast.makeText(context, R.string.friend_request_sent, Toast.LENGTH_SHORT).show() }
                            .onFailure { Toast.makeText(context, it.message.orEmpty(), Toast.LENGTH_SHORT).show() }
                    }
                }
            },
        )
    }
}

/**
 * Uses the remark when it is non-blank, else the display name, else openimId; a remark of "  "
 * with a null display name falls back to openimId.
 */
private fun displayName(f: FriendEntity): String = f.remark?.takeIf { it.isNotBlank() } ?: f.displayName ?: f.openimId

/**
 * Adds an unkeyed header item that shows the given string resource on the card background.
 */
private fun LazyListScope.section(title: Int) = item {
    Text(
        stringResource(title), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption,
        modifier = Modifier.fillMaxWidth().background(CallaViaTheme.ex.card).padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * Shows the avatar, display name and IM id for one entity, with the caller's actions at the end of
 * the row.
 */
@Composable
private fun EntityRow(f: FriendEntity, actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        LetterAvatar(displayName(f), f.avatarUrl, 40.dp)
        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        Column(Modifier.weight(1f)) {
            Text(displayName(f), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
            Text(f.openimId, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
        }
        actions()
    }
}
