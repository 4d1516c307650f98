package org.callavia.phoneos.ui.screen

/**
 * Domain model for the custom cards carried inside a session.
 */
internal sealed class CustomCard {
    /** Red packet card. */
    data class RedPacket(
        val redpacketId: String,
        val senderName: String,
        val senderUid: String,
        val totalAmount: Int,
        val count: Int,
        val currency: String,
        val message: String,
    ) : CustomCard()

    /** Meeting invite card. */
    data class MeetingInvite(
        val roomId: String,
        val hostNick: String,
        val hostUid: String,
        val groupId: String,
        val startedAt: Long,
    ) : CustomCard()

    /** Card of an unrecognised type. */
    object Other : CustomCard()
}
