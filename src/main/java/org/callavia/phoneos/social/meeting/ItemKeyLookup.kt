/*
 * Turns a per-item key function into a key lookup by index into items.
 */
package org.callavia.phoneos.social.meeting

private class ItemKeyLookup(private val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
