package org.callavia.phoneos.ui.screen

/**
 * Default content-type lambda for list items: always returns null.
 */
object NullItemLambda : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(p1: Any?) = null
}
