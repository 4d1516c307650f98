/*
 * Turns a key function over messages into one over indexes by looking up items[index] first.
 */
package org.callavia.phoneos.ui.screen

import kotlin.jvm.internal.Lambda
import org.callavia.phoneos.exchange.proai.ProAIUiMessage

class ItemsDefaultKeyLambda constructor(
  private val key: Function1<ProAIUiMessage, Any>,
  private val items: List<ProAIUiMessage>,
) : Lambda<Any>(1), Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
