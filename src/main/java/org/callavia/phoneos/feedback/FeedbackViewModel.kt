/*
 * Checks a feedback form, builds a record with device and OS details, and passes it to the
 * repository on the view-model's coroutine scope. Progress goes out through one state flow that
 * starts Idle, moves to Submitting and ends as Success or Error. resetState sets it back to Idle.
 */
package org.callavia.phoneos.feedback

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.callavia.phoneos.db.entity.FeedbackEntity

@HiltViewModel
class FeedbackViewModel @Inject constructor(
    private val repository: FeedbackRepository,
) : ViewModel() {

    /**
     * Only this class writes the mutable state; observers get the read-only uiState view of it.
     */
    private val _uiState = MutableStateFlow<FeedbackUiState>(FeedbackUiState.Idle)
    val uiState: StateFlow<FeedbackUiState> = _uiState.asStateFlow()

    fun submit(
        title: String,
        type: FeedbackType,
        description: String,
        walletAddress: String,
        appVersion: String,
        rpcEndpoint: String,
    ) {
        // The checks run in order, so a form with both fields blank reports only title_empty, and
        // the state never passes through Submitting.
        if (title.isBlank()) {
            _uiState.value = FeedbackUiState.Error("title_empty")
            return
        }
        if (description.isBlank()) {
            _uiState.value = FeedbackUiState.Error("description_empty")
            return
        }

        viewModelScope.launch {
            _uiState.value = FeedbackUiState.Submitting
            try {
                // Text fields are trimmed and blank optional values get defaults. For example,
                // release 14 at SDK level 34 gives the OS string Android 14 (API 34).
                val entity = FeedbackEntity(
                    title = title.trim(),
                    type = type.key,
                    description = description.trim(),
                    deviceModel = Build.MANUFACTURER + " " + Build.MODEL,
                    osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                    appVersion = appVersion,
                    walletAddress = walletAddress.ifBlank { "N/A" },
                    rpcEndpoint = rpcEndpoint.ifBlank { "https://chain-rpc.example/rpc" },
                    timestamp = System.currentTimeMillis(),
                )
                val result = repository.submitFeedback(entity)
                // A failed Result and a thrown exception both end in the same submit_failed key.
                _uiState.value = if (result.isSuccess) {
                    FeedbackUiState.Success
                } else {
                    FeedbackUiState.Error("submit_failed")
                }
            } catch (e: Exception) {
                _uiState.value = FeedbackUiState.Error("submit_failed")
            }
        }
    }

    fun resetState() {
        _uiState.value = FeedbackUiState.Idle
    }
}
