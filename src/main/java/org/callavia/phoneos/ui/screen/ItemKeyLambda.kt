package org.callavia.phoneos.ui.screen

/**
 * Item-key lambda: maps a list index to the key of the item at that index.
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
