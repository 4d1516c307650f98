/*
 * A suspending wrapper that hands friend loading to the manager.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.OpenIMManager

suspend fun loadFriendsList(openIMManager: OpenIMManager) {
    openIMManager.loadFriends()
}
