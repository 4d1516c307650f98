package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.wallet.BridgeService

/**
 * Bridge UI state — top-level data class. Groups related state fields
 * for readability.
 */
data class BridgeUiState(
    val step: BridgeStep = BridgeStep.CONFIRM,
    val walletAddress: String = "",

    // Form inputs
    val recipient: String = "",
    val recipientLabel: String = "",
    val sourceChain: ChainConfig.Chain = ChainConfig.DEFAULT_CHAIN,
    val sourceSymbol: String = "PROBE",
    val sourceAmount: String = "5000",

    // Destination and quote
    val destChain: ChainConfig.Chain? = null,
    val destSymbol: String = "PROBE",
    val quote: BridgeService.BridgeQuote? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,

    // Submission
    val isSubmitting: Boolean = false,
    val submitError: String? = null,
    val submittedTxHash: String? = null,

    // Bridge status
    val statusInfo: BridgeService.BridgeStatusInfo? = null,
)
