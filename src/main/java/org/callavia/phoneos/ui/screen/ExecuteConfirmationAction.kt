/*
 * Runs the wrapped confirmation message as a callback. It reads the parsed AI response on the
 * message and passes that response's confirmation id, its intent and the message id to the
 * matching view-model execute method. A price warning is sent on as a new market trading order,
 * and any other response kind does nothing.
 */
package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.exchange.proai.ParsedAiResponse
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.exchange.proai.ProAIUiMessage
import org.callavia.phoneos.exchange.proai.TradingIntent

internal class ExecuteConfirmationAction(
    private val msg: ProAIUiMessage,
    private val viewModel: ProAIChatViewModel
) : Function0<Unit> {

    override operator fun invoke() {
        // The message must be a Confirmation, or the cast throws ClassCastException before any
        // view-model call.
        val pp = (msg as ProAIUiMessage.Confirmation).parsed
        when (pp) {
            is ParsedAiResponse.TradingConfirmation -> {
                viewModel.executeTradingConfirmation(pp.confirmationId, pp.intent, msg.id)
            }
            is ParsedAiResponse.FuturesConfirmation -> {
                viewModel.executeFuturesConfirmation(pp.confirmationId, pp.intent, msg.id)
            }
            is ParsedAiResponse.EarnConfirmation -> {
                viewModel.executeEarnConfirmation(pp.confirmationId, pp.intent, msg.id)
            }
            is ParsedAiResponse.WindConfirmation -> {
                viewModel.executeWindConfirmation(pp.confirmationId, pp.intent, msg.id)
            }
            is ParsedAiResponse.PriceWarning -> {
                // Re-submit as a market order at the price shown in the warning
                viewModel.executeTradingConfirmation(pp.data.newConfirmationId, TradingIntent(pp.data.side, pp.data.symbol, pp.data.quantity, "market", pp.data.currentPrice), msg.id)
            }
            else -> {}
        }
    }
}
