/*
 * Turns each raw AI reply string from a flow into a chat message on the view model. For each reply
 * it removes the pending entry, parses the text through the repository, then adds an assistant or
 * confirmation message. When auto-speak is on, plain text and video-card replies are also spoken
 * in the given scope.
 */
package org.callavia.phoneos.exchange.proai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class SendInternalCollector(
    private val viewModel: ProAIChatViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.removePending()
        val parsed = viewModel.repo.parseAiContent(value)
        when (parsed) {
            is ParsedAiResponse.PlainText -> {
                viewModel.appendMessage(
                    ProAIUiMessage.Assistant(viewModel.uid("a"), parsed.text)
                )
                if (viewModel._autoSpeak.value) {
                    // Launching here lets emit return without waiting for playback to finish.
                    scope.launch { viewModel.ttsPlayer.speak(parsed.text) }
                }
            }
            is ParsedAiResponse.VideoCardResponse -> {
                viewModel.appendMessage(
                    ProAIUiMessage.Confirmation(viewModel.uid("vc"), parsed)
                )
                if (viewModel._autoSpeak.value) {
                    val speak = parsed.message
                    // A null or blank message skips speech, but the card is still added.
                    if (!speak.isNullOrBlank()) {
                        scope.launch { viewModel.ttsPlayer.speak(speak) }
                    }
                }
            }
            else -> {
                // Every other parsed kind becomes a confirmation card and is never spoken, even
                // with auto-speak on.
                viewModel.appendMessage(
                    ProAIUiMessage.Confirmation(viewModel.uid("c"), parsed)
                )
            }
        }
    }
}
