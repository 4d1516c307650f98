/*
 * Holds the account screen's whole state as one immutable value: user and wallet data, loading and
 * error flags, backup secrets, the login badge, the account list with its active index, PID
 * resolution results, import and fund-password progress, and CNY subtotals. Every property has a
 * default, so a bare constructor call gives a not-logged-in, idle, empty state.
 */
package org.callavia.phoneos.exchange.ui.account

import org.callavia.phoneos.exchange.model.UserInfo
import org.callavia.phoneos.exchange.proai.AgentInfo

/**
 * As a data class it gets copy() for changing single fields, and its generated equals compares the
 * mnemonic CharArray by reference, not by contents.
 */
data class AccountUiState(
    val userInfo: UserInfo? = null,
    val walletAddress: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val mnemonic: CharArray? = null,
    val privateKey: String? = null,
    val authBadge: AuthBadgeState = AuthBadgeState.NotLoggedIn,
    val activeAccountIndex: Int = 0,
    val accountList: List<AccountSummary> = emptyList(),
    val isRetryingLogin: Boolean = false,
    val resolvedPid: Long? = null,
    val resolvedPidStatus: String? = null,
    val resolvedPidCandidates: List<Long>? = null,
    val isResolvingPid: Boolean = false,
    val isSwitching: Boolean = false,
    val isImporting: Boolean = false,
    val importError: String? = null,
    val showChooseBindDialog: Boolean = false,
    val bindLaterDismissed: Boolean = false,
    val agentInfo: AgentInfo? = null,
    val isSubmittingFundPwd: Boolean = false,
    val fundPwdResult: String? = null,
    val isLoggedIn: Boolean = false,
    val cexSubtotalCny: Double? = null,
    val chainSubtotalCny: Double? = null,
    val chainSubtotalFailed: Boolean = false,
    /** True when the active account is an asset wallet. */
    val activeIsAssetWallet: Boolean = false,
    /** True when active wallet is Solana. */
    val activeIsSolWallet: Boolean = false,
    /** Solana address for the active wallet. */
    val activeSolAddress: String? = null
)
