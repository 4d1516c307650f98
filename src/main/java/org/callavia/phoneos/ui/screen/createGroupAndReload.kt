/*
 * Creates a named group through the manager's proxy. On success it reloads the conversations, and
 * on failure it stores an error text, with the loading flag raised for the whole call.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState

import org.callavia.phoneos.social.OpenIMManager

suspend fun createGroupAndReload(
    openIMManager: OpenIMManager,
    name: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showCreateGroupDialog: MutableState<Boolean>,
) {
    isLoading.value = true
    try {
        openIMManager.createGroupViaProxy(name).onSuccess {
            openIMManager.loadConversations() // 刷新会话列表
        }.onFailure {
            errorMessage.value = "创建群失败: ${it.message}"
        }
    } finally {
        // The finally block clears the loading flag and closes the dialog on every outcome,
        // including a thrown exception.
        isLoading.value = false
        showCreateGroupDialog.value = false
    }
}
