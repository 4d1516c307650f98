/*
 * Releases the media player and recorder held in the shared states when its DisposableEffect
 * leaves composition.
 */
package org.callavia.phoneos.ui.screen

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MediaResourceDisposer(
  private val mediaPlayerState: MutableState<MediaPlayer?>,
  private val mediaRecorderState: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
  override fun dispose() {
    // Null-safe calls skip empty holders; the states still hold the released objects afterwards.
    mediaPlayerState.value?.release()
    mediaRecorderState.value?.release()
  }
}
