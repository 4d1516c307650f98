package org.callavia.phoneos.social.meeting

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room

private suspend fun toggleMicrophone(
    room: Room,
    ctx: Context,
    micMuted: MutableState<Boolean>
) {
    try {
        // Enabling the mic while muted (and vice versa), then flipping the muted flag
        room.localParticipant.setMicrophoneEnabled(micMuted.value)
        // Only reached if setMicrophoneEnabled did not throw, so on failure the flag stays
        // unchanged and a toast shows the message.
        micMuted.value = !micMuted.value
    } catch (e: Throwable) {
        Toast.makeText(ctx, "麦克风操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
