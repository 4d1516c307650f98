/*
 * Turns a per-item key lambda into a function that looks up the item at an index in the list.
 */
package org.callavia.phoneos.ui.screen

internal class FriendsPanelKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
