/*
 * Builds the cleanup result for a DisposableEffect. On dispose, it disconnects whatever room the
 * state holds at that moment, if any, and swallows any exception thrown.
 */
package org.callavia.phoneos.social.meeting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room

private fun roomDisposable(scope: DisposableEffectScope, roomState: MutableState<Room?>): DisposableEffectResult = object : DisposableEffectResult {
        override fun dispose() {
            runCatching {
                roomState.value?.disconnect()
            }
        }
    }
