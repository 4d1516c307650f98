package org.callavia.phoneos.dex

/**
 * File-private, so only code in this file can use it; voted is nullable.
 */
private data class Proposal(val id: String, val title: String, val plain: String, val forPct: Int, val endsIn: String, val advice: String, val voted: String?)
