/*
 * Holds reply text and context; invoking it suspends on playTtsForReply with them.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context

internal class PlayReplyTts(
  private val replyText: String,
  private val context: Context,
) {
  suspend operator fun invoke() {
    playTtsForReply(replyText, context)
  }
}
