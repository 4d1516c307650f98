package org.callavia.phoneos.social.meeting

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

// In lecture mode only the host may speak; everyone else is muted.
internal suspend fun enforceSpeakPermission(
    isHost: Boolean,
    lectureModeEnabled: MutableState<Boolean>,
    room: Room,
    micMuted: MutableState<Boolean>,
) {
    val canSpeak = !(lectureModeEnabled.value && !isHost)
    // Allowed callers are left untouched; this never unmutes.
    if (!canSpeak) {
        // A failure is swallowed, and micMuted is still set true.
        runCatching { room.localParticipant.setMicrophoneEnabled(false) }
        micMuted.value = true
    }
}
