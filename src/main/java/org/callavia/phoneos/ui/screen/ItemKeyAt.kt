/*
 * Turns a per-member key function into a lookup by index over a fixed member list.
 */
package org.callavia.phoneos.ui.screen

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<org.callavia.phoneos.social.GroupManager.GroupMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
