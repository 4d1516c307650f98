/*
 * Immutable friend record compared by value; unless given, a friend counts as offline with
 * lastMessageTime zero.
 */
package org.callavia.phoneos.ui.screen

data class FriendItem(
    val address: String,
    val nickname: String,
    val isOnline: Boolean = false,
    val lastMessageTime: Long = 0
)
