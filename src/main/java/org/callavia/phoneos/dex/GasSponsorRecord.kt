package org.callavia.phoneos.dex

/**
 * Private, so only code in this file can create or read these records.
 */
private data class GasSponsorRecord(val action: String, val gasFiat: String, val status: String, val time: String)
