package org.callavia.phoneos.ui.screen

import io.openim.android.sdk.models.ConversationInfo

class ConversationItemsContentType(
    private val contentType: (ConversationInfo) -> Any?,
    private val items: List<ConversationInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
