package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.OpenIMManager

internal class FriendTapAction(
    private val onTapFriend: (OpenIMManager.FriendInfo) -> Unit,
    private val f: OpenIMManager.FriendInfo,
) : () -> Unit {
    override fun invoke() = onTapFriend(f)
}
