/*
 * States of one feedback submission: idle, submitting, success, or an error carrying a message
 * key.
 */
package org.callavia.phoneos.feedback

sealed class FeedbackUiState {
    data object Idle : FeedbackUiState()
    data object Submitting : FeedbackUiState()
    data object Success : FeedbackUiState()
    data class Error(val message: String) : FeedbackUiState()
}
