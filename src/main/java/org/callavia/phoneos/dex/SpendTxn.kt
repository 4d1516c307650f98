/*
 * Holds one card payment's display strings: merchant, amounts, icon, time.
 */
package org.callavia.phoneos.dex

data class SpendTxn(val merchant: String, val fiat: String, val crypto: String,
                    val icon: String, val time: String)
