package org.callavia.phoneos.ui.screen

object ConversationItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
