/*
 * Adapts a per-item content type function into a lookup by index into items.
 */
package org.callavia.phoneos.social.meeting

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
