package org.callavia.phoneos.dex

/**
 * One sponsored-gas record, amounts and time held as display strings.
 */
internal data class GasSponsorRecord(val action: String, val gasFiat: String, val status: String, val time: String)
