/*
 * No-argument callback for dismissing a confirmation, which calls the same view-model cancel path
 * as CancelConfirmationAction.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.exchange.proai.ProAIUiMessage

internal class DismissConfirmationAction(
    private val viewModel: ProAIChatViewModel,
    private val msg: ProAIUiMessage
) : Function0<Unit> {

    override operator fun invoke() {
        // The message must be a Confirmation, or the cast throws.
        viewModel.cancelConfirmation((msg as ProAIUiMessage.Confirmation).id)
    }
}
