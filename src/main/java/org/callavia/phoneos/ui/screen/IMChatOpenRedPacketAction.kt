/*
 * Stores the tapped red packet card in shared state so screens reading it can react.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState

internal class IMChatOpenRedPacketAction(
    private val openingRedPacketState: MutableState<CustomCard.RedPacket?>
) {
    operator fun invoke(card: CustomCard.RedPacket) {
        openingRedPacketState.value = card
    }
}
