/*
 * Turns a per-member content-type function into a lookup by index over a fixed member list.
 */
package org.callavia.phoneos.ui.screen

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<org.callavia.phoneos.social.GroupManager.GroupMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
