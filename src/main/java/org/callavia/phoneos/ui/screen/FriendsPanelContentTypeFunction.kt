/*
 * Turns a per-item content-type lambda into a function that looks up the item at an index in the
 * list.
 */
package org.callavia.phoneos.ui.screen

internal class FriendsPanelContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
