package org.callavia.phoneos.social.meeting

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/**
 * Rebuilds the participant list from the room and the current speaker and mute states.
 */
internal fun refreshParticipants4(
    isHost: Boolean,
    hostNick: String,
    activeSpeakers: MutableState<Set<String>>,
    micMuted: MutableState<Boolean>,
    participants: MutableState<List<ParticipantItem>>,
    room: Room,
) {
    participants.value = rebuildParticipants(isHost, hostNick, activeSpeakers.value, micMuted.value, room)
}
