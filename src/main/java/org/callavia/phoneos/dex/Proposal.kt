package org.callavia.phoneos.dex

/**
 * A governance proposal; voted is null until the user votes.
 */
internal data class Proposal(val id: String, val title: String, val plain: String, val forPct: Int, val endsIn: String, val advice: String, val voted: String? = null)
