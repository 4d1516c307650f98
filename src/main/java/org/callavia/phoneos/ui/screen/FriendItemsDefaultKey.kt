package org.callavia.phoneos.ui.screen

object FriendItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
