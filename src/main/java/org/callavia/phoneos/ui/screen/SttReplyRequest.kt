/*
 * On invocation, sends sttText to callProAIBridge and returns the string it yields.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context

internal class SttReplyRequest(
  private val context: Context,
  private val sttText: String,
) {
  operator fun invoke(): String = callProAIBridge(context, sttText)
}
