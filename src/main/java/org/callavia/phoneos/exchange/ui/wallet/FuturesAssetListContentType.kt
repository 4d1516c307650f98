package org.callavia.phoneos.exchange.ui.wallet

/**
 * Index-based content-type adapter for the futures asset list items.
 */
public class FuturesAssetListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items' bounds, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
