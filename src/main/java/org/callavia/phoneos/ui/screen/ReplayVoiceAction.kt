/*
 * Callback that replays a user message's voice recording by passing its voice URL and text to the
 * view model.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.exchange.proai.ProAIUiMessage

internal class ReplayVoiceAction(
    private val viewModel: ProAIChatViewModel,
    private val msg: ProAIUiMessage
) : Function0<Unit> {

    override operator fun invoke() {
        // The message must be a User message, or the cast throws.
        viewModel.replayVoice(
            (msg as ProAIUiMessage.User).voiceUrl,
            msg.text
        )
    }
}
