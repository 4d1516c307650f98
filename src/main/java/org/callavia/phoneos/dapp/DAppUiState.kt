package org.callavia.phoneos.dapp

/**
 * Defaults describe an empty page with no pending requests; securityInfo starts true before any URL
 * loads.
 */
data class DAppUiState(
    val urlInput: String = "",
    val currentUrl: String = "",
    val isLoading: Boolean = false,
    val loadingProgress: Int = 0,
    val pageTitle: String = "",
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val securityInfo: Boolean = true,
    val pendingConnectionRequest: ConnectionRequest? = null,
    val pendingTransactionRequest: TransactionRequest? = null,
    val pendingSignRequest: SignRequest? = null,
    val isApprovingTx: Boolean = false,
    val error: String? = null,
)
