/*
 * Drives hold-to-record voice input from one press gesture: recording starts into shared Compose
 * state, the gesture waits for the finger to lift, then the clip goes to one of two send paths.
 * Recorder, file path, start time and recording flag are shared with the helper functions, so
 * start, then stop or cancel, must run against the same state holders. With isProbeSmile set the
 * clip goes to the AI path with its own loading flag; otherwise it is sent to the conversation
 * chosen by convType, userId and groupId.
 */
package org.callavia.phoneos.ui.screen

import android.Manifest
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import org.callavia.phoneos.social.OpenIMManager

/**
 * Launches the record-audio permission request and starts recording on press.
 * On release the recording is sent; if the press is cancelled or fails, it is discarded.
 */
internal class IMChatPressRecordGesture(
    private val recordPermLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val isProbeSmile: Boolean,
    private val context: android.content.Context,
    private val mediaRecorderState: MutableState<android.media.MediaRecorder?>,
    private val recordFilePathState: MutableState<String?>,
    private val recordStartTimeState: MutableLongState,
    private val isRecordingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val probeSmileLoadingState: MutableState<Boolean>,
    private val openIMManager: OpenIMManager,
    private val messagesState: MutableState<List<Message>>,
    private val errorMessageState: MutableState<Pair<Int, String?>?>,
    private val convType: Int,
    private val userId: String,
    private val groupId: String
) {
    suspend fun invoke(scope: PressGestureScope, offset: androidx.compose.ui.geometry.Offset) {
        // The permission request is fired without waiting for the answer, so recording starts at
        // once on each press.
        recordPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
        startRecording(context, mediaRecorderState, recordFilePathState, recordStartTimeState, isRecordingState)
        try {
            // True when the finger lifts normally, false when the gesture is cancelled.
            if (scope.tryAwaitRelease()) {
                if (isProbeSmile) {
                    // this.scope is the coroutine scope field; the parameter named scope is the
                    // gesture scope.
                    stopRecordingAndSendToAI(
                        context, this.scope, isRecordingState, recordStartTimeState, mediaRecorderState,
                        recordFilePathState, probeSmileLoadingState, openIMManager, messagesState, errorMessageState
                    )
                } else {
                    stopRecordingAndSend(
                        context, this.scope, isRecordingState, recordStartTimeState, mediaRecorderState,
                        recordFilePathState, convType, userId, openIMManager, groupId, messagesState, errorMessageState
                    )
                }
            } else {
                cancelRecording(isRecordingState, mediaRecorderState, recordFilePathState)
            }
        } catch (e: Throwable) {
            // An error while waiting or sending also discards the recording.
            cancelRecording(isRecordingState, mediaRecorderState, recordFilePathState)
        }
    }
}
