package org.callavia.phoneos.exchange.ui.wallet

/**
 * Index-based key adapter for the futures asset list items.
 */
public class FuturesAssetListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items' bounds, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
