/*
 * Holds a member's name, emoji and an integer contributed count.
 */
package org.callavia.phoneos.dex

internal data class TeamMember(val name: String, val emoji: String, val contributed: Int)
