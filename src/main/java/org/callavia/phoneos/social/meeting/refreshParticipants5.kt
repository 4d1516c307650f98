package org.callavia.phoneos.social.meeting

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/**
 * Forwards every argument unchanged and in order to rebuildParticipants; adds no logic.
 */
internal fun refreshParticipants5(
    isHost: Boolean,
    hostNick: String,
    activeSpeakers: MutableState<Set<String>>,
    micMuted: MutableState<Boolean>,
    participants: MutableState<List<ParticipantItem>>,
    room: Room,
) {
    rebuildParticipants(isHost, hostNick, activeSpeakers, micMuted, participants, room)
}
