package org.callavia.phoneos.exchange.ui.account

/**
 * Resolves the contentType for an item by delegating to a user-supplied slot.
 */
class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the slot receives the item, not its index.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
