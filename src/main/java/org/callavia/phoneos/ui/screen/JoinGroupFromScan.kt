package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import org.callavia.phoneos.social.DeeplinkHandler
import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.social.getExchangeRepository

/**
 * Applies to join the group of a scanned JoinGroup action via the proxy. On success the
 * returned message is shown through [errorMessage], the conversations are reloaded and any
 * invite code is saved; on failure an error message is shown.
 */
internal suspend fun joinGroupFromScan(
    openIMManager: OpenIMManager,
    action: DeeplinkHandler.Action.JoinGroup,
    errorMessage: MutableState<String>,
    context: Context
) {
    val proxyResult = openIMManager.applyJoinGroupViaProxy(action.groupId)
    // The success message is written to errorMessage, the same state that failures use.
    proxyResult.onSuccess { msg ->
        errorMessage.value = msg
        openIMManager.loadConversations()
        // Auto-fill invite code for exchange if present
        val inviteCode = action.inviteCode
        // Null or blank codes are skipped rather than saved.
        if (!inviteCode.isNullOrBlank()) {
            // A failure to save the invite code is ignored, so it never turns a successful join
            // into an error.
            runCatching {
                getExchangeRepository(context).saveInviteCode(inviteCode)
            }
        }
    }
    proxyResult.onFailure { e ->
        errorMessage.value = "申请加入群失败: ${e.message ?: "未知错误"}"
    }
}
