/*
 * No-argument callback that cancels the wrapped message's pending confirmation through the view
 * model.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.exchange.proai.ProAIUiMessage

internal class CancelConfirmationAction(
    private val viewModel: ProAIChatViewModel,
    private val msg: ProAIUiMessage
) : Function0<Unit> {

    override operator fun invoke() {
        // The cast is unchecked, so a message that is not a Confirmation throws
        // ClassCastException.
        viewModel.cancelConfirmation((msg as ProAIUiMessage.Confirmation).id)
    }
}
