package org.callavia.phoneos.proai.tools

import org.callavia.phoneos.ui.cards.AiCardEnvelope

/**
 * Tool-level ACL: decides which card envelope a tool may return.
 */
enum class ToolPermission {
    /** Read-only. Card variant is `InfoCard` or `EduCard`. */
    READ,

    /** Single-choice routing — `SelectCard`. */
    SELECT,

    /** Capability authorisation — `AuthCard`. */
    AUTHORIZE,

    /** Risky action — `RiskCard`. */
    DANGER,

    /** Pure refusal path — no card is allowed; excluded from tool definitions. */
    DECLINE;

    /** Whether [env] is a card type this permission may surface to the UI. */
    fun validateEnvelope(env: AiCardEnvelope): Boolean = when (this) {
        // READ is the only permission that accepts two card types.
        READ      -> env is AiCardEnvelope.InfoCard ||
                     env is AiCardEnvelope.EduCard
        SELECT    -> env is AiCardEnvelope.SelectCard
        AUTHORIZE -> env is AiCardEnvelope.AuthCard
        DANGER    -> env is AiCardEnvelope.RiskCard
        // No envelope passes, so any Card from a DECLINE tool becomes an Error in
        // ToolRegistry.execute.
        DECLINE   -> false
    }
}
