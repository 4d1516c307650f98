/*
 * Immutable invite summary; the parent id and invite code may be null.
 */
package org.callavia.phoneos.exchange.model

data class InviteInfoData(
    val parentId: Long? = null,
    val count: Int = 0,
    val reward: Double = 0.0,
    val level: Int = 0,
    val inviteCode: String? = null
)
