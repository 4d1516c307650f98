package org.callavia.phoneos.ui.screen

import io.openim.android.sdk.models.ConversationInfo

class ConversationItemsKey(
    private val key: (ConversationInfo) -> Any,
    private val items: List<ConversationInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
