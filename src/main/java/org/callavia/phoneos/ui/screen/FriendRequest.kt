/*
 * Immutable friend-request value compared by its fields; message is optional, and isSent defaults
 * to false.
 */
package org.callavia.phoneos.ui.screen

data class FriendRequest(
    val address: String,
    val nickname: String,
    val message: String = "",
    val isSent: Boolean = false,
)
