package org.callavia.phoneos.social.meeting

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication

/**
 * Subscribes every remote publication not yet subscribed (listeners hear the room in either mode), then
 * applies the lecture mode's speak permission to the local microphone.
 */
internal suspend fun subscribeToRemoteAudioIfNeeded(
    isHost: Boolean,
    lectureModeEnabled: MutableState<Boolean>,
    room: Room,
    micMuted: MutableState<Boolean>,
) {
    room.remoteParticipants.values.forEach { remote ->
        remote.trackPublications.values.forEach { pub ->
            if (pub is RemoteTrackPublication && !pub.subscribed) runCatching { pub.setSubscribed(true) }
        }
    }
    enforceSpeakPermission(isHost, lectureModeEnabled, room, micMuted)
}
