package org.callavia.phoneos.dapp.walletconnect

import com.reown.walletkit.client.Wallet

/**
 * Immutable snapshot of the WalletConnect screen. Every field has an idle default, so WcUiState()
 * means no sessions, nothing pending and no pairing in progress; a new state needs copy() or a new
 * instance.
 */
data class WcUiState(
    /** Currently staged pair URI the user typed/pasted but hasn't confirmed yet. */
    val pairUriInput: String = "",
    /** Active sessions. */
    val sessions: List<WcSession> = emptyList(),
    /** A proposal that arrived and is waiting for user approval. */
    val pendingProposal: Wallet.Model.SessionProposal? = null,
    /** A signing request that arrived and is waiting for user approval. */
    val pendingRequest: Wallet.Model.SessionRequest? = null,
    /** Verification context for the origin of [pendingProposal], if known. */
    val pendingVerify: Wallet.Model.VerifyContext? = null,
    /** Brief status toast for pairing / errors. */
    val toast: String? = null,
    /** True while we're actively pairing. */
    val pairing: Boolean = false,
    /** Static-analysis result for the currently-pending sign request, if any. */
    val pendingSignAnalysis: PersonalSignAnalyzer.Result? = null,
    /** True when the user has consented past the sign-risk warning. */
    val signRiskConsented: Boolean = false
)
