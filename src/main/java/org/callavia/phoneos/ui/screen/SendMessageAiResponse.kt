/*
 * Each invocation runs callProAIBridge with the query on the caller's thread and returns its
 * string.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context

internal class SendMessageAiResponse(
  private val context: Context,
  private val query: String,
) {
  operator fun invoke(): String = callProAIBridge(context, query)
}
