/*
 * Sends a friend request through the manager's proxy call and reports the outcome as text in the
 * shared message state.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState

import org.callavia.phoneos.social.OpenIMManager

suspend fun addFriendRequest(
    openIMManager: OpenIMManager,
    target: String,
    msg: String,
    errorMessage: MutableState<String>,
) {
    val result = openIMManager.addFriendViaProxy(target, msg)
    // Success and failure write to the same state. A failure with a null message shows a fixed
    // unknown-error text.
    result.onSuccess { errorMessage.value = "好友请求已发送" }
        .onFailure { errorMessage.value = "添加失败: ${it.message ?: "未知错误"}" }
}
