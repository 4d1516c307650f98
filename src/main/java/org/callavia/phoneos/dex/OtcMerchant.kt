/*
 * One OTC merchant entry as shown in the onramp screen's rows.
 */
package org.callavia.phoneos.dex

internal data class OtcMerchant(val name: String, val price: Double, val rangeMin: Int,
    val rangeMax: Int, val orders: Int, val completion: Int, val pays: String, val online: Boolean)
