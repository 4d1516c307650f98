package org.callavia.phoneos.ui.screen

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Releases the active voice MediaPlayer and clears it on dispose. */
class ActiveVoicePlayerDisposable(
    private val activeVoicePlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Released first, then cleared, so no caller reuses a released player.
        activeVoicePlayer.value?.release()
        activeVoicePlayer.value = null
    }
}
