package org.callavia.phoneos.exchange.ui.wallet

/**
 * No-op content type for the futures asset list items.
 */
public object FuturesAssetListNoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so no item gets its own content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
