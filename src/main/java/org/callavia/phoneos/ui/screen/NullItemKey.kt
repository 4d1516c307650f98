/*
 * Key function that ignores its item and always returns null.
 */
package org.callavia.phoneos.ui.screen

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
