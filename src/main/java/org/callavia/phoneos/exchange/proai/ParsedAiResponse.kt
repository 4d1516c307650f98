/*
 * Represents each shape a parsed AI reply can take as a subclass of a sealed class, so a `when`
 * over a value can cover every case without an else branch. The four confirmation variants share
 * an id, message and expiry, and differ only in their intent type.
 */
package org.callavia.phoneos.exchange.proai

/**
 * Parsed AI response types.
 */
sealed class ParsedAiResponse {
    /**
     * message is nullable here, as in PortfolioCard and VideoCardResponse, so callers must handle
     * a card with no text.
     */
    data class MarketCard(val data: MarketCardData, val message: String?) : ParsedAiResponse()
    data class PortfolioCard(val data: PortfolioCardData, val message: String?) : ParsedAiResponse()
    data class TradingConfirmation(val confirmationId: String, val message: String, val expiresIn: Int, val intent: TradingIntent) : ParsedAiResponse()
    data class OrderExecuted(val data: OrderExecutedData, val message: String) : ParsedAiResponse()
    data class FuturesConfirmation(val confirmationId: String, val message: String, val expiresIn: Int, val intent: FuturesIntent) : ParsedAiResponse()
    data class EarnConfirmation(val confirmationId: String, val message: String, val expiresIn: Int, val intent: EarnIntent) : ParsedAiResponse()
    data class WindConfirmation(val confirmationId: String, val message: String, val expiresIn: Int, val intent: WindIntent) : ParsedAiResponse()
    /**
     * This is the only variant without any message or text field.
     */
    data class InvitePoster(val data: InviteInfo) : ParsedAiResponse()
    data class VideoCardResponse(val data: VideoCardData, val message: String?) : ParsedAiResponse()
    data class PriceWarning(val data: PriceWarningData, val message: String) : ParsedAiResponse()
    data class PlainText(val text: String) : ParsedAiResponse()
}
