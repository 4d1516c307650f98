/*
 * Invoking it passes the stored text to callProAIBridge and returns its string.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context

internal class ProbeSmileResponse(
  private val context: Context,
  private val text: String,
) {
  operator fun invoke(): String = callProAIBridge(context, text)
}
