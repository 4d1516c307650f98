/*
 * Immutable order record; as a data class its equality compares all five fields.
 */
package org.callavia.phoneos.dex

internal data class ParsedOrder(val side: String, val sym: String, val amountU: Int, val leverage: Int, val type: String)
