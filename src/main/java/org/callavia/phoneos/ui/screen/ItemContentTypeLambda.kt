package org.callavia.phoneos.ui.screen

/**
 * Content-type lambda: maps a list index to the content type of the item at that index.
 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must index into items, or the list access throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
