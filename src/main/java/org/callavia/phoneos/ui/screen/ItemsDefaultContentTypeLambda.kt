/*
 * Maps a list index to the content type of the message at that index, for index-based list
 * builders.
 */
package org.callavia.phoneos.ui.screen

import kotlin.jvm.internal.Lambda
import org.callavia.phoneos.exchange.proai.ProAIUiMessage

class ItemsDefaultContentTypeLambda constructor(
  private val contentType: Function1<ProAIUiMessage, Any?>,
  private val items: List<ProAIUiMessage>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
