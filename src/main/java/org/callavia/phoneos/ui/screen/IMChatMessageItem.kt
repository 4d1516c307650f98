/*
 * Renders one row of a lazy chat list. The message at the given index becomes either a
 * system-notice row or a bubble. The bubble's callbacks are small action objects built from the
 * constructor's shared state. Reply, delete and red-packet actions receive the screen's
 * MutableState holders, so the screen and every row share the same reply, message-list and
 * red-packet state.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import org.callavia.phoneos.social.OpenIMManager

internal class IMChatMessageItem(
  private val items: List<Message>,
  private val openIMManager: OpenIMManager,
  private val myUserId: String,
  private val convType: Int,
  private val clipboardManager: ClipboardManager,
  private val context: Context,
  private val onNavigateToUserProfile: (String) -> Unit,
  private val groupId: String,
  private val scope: CoroutineScope,
  private val title: String,
  private val replyingTo: MutableState<Message?>,
  private val messages: MutableState<List<Message>>,
  private val openingRedPacket: MutableState<CustomCard.RedPacket?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    // The index must lie within items; an out-of-range index throws.
    val message = items[index]

    // System notices skip the bubble and all its actions, showing only the extracted content.
    if (openIMManager.isSystemNotice(message)) {
      SystemNoticeRow(openIMManager.extractMessageContent(message))
    } else {
      // The isNotEmpty check stops an empty user id from matching a message whose sendID is also
      // empty.
      val isOwnMessage = myUserId.isNotEmpty() && myUserId == message.sendID
      // Sender names show only when convType equals 3.
      val showSenderName = convType == 3

      // The remember keys decide when each action is rebuilt; a new message at this index produces
      // fresh actions.
      val onReply = remember(message) {
        IMChatSetReplyingTo(message, replyingTo)
      }
      val onCopy = remember(openIMManager, message, clipboardManager, context) {
        IMChatCopyMessageAction(openIMManager, message, clipboardManager, context)
      }
      // Only the user's own messages get a delete action; for all others the bubble receives null.
      val onDelete = if (isOwnMessage) {
        remember(message, context) { IMChatDeleteMessageAction(context, messages, message) }
      } else {
        null
      }
      val onAvatarClick = remember(message, onNavigateToUserProfile) {
        IMChatOpenSenderProfileAction(message, onNavigateToUserProfile)
      }
      val onNameClick = remember(groupId, context, scope, title) {
        IMChatJoinMeetingAction(groupId, context, scope, title)
      }
      // Keyed on nothing, so one instance lasts through every recomposition of this item.
      val onOpenRedPacket = remember { IMChatOpenRedPacketAction(openingRedPacket) }
      IMMessageBubbleEnhanced(
        message = message,
        isOwnMessage = isOwnMessage,
        showSenderName = showSenderName,
        onReply = onReply, onCopy = onCopy, onDelete = onDelete,
        onAvatarClick = onAvatarClick, onNameClick = onNameClick,
        onOpenRedPacket = onOpenRedPacket
      )
    }
  }
}
