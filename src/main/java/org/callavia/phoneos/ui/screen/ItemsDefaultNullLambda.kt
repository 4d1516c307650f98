/*
 * Function that returns null for any argument, shared as one static INSTANCE field for Java
 * callers.
 */
package org.callavia.phoneos.ui.screen

import kotlin.jvm.internal.Lambda

class ItemsDefaultNullLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = ItemsDefaultNullLambda()
    }
}
