package org.callavia.phoneos.dapp.walletconnect

/**
 * WalletConnect 事件.
 *
 * 事件类型:
 * - SessionApproved(dappName): dApp 在我们这边建立 session
 * - PairSuccess(uri): 已配对但未批准 session
 * - Error(message): 配对失败 / SDK 异常
 */
sealed interface WcEvent {
    /**
     * Pairing is done, but no session has been approved yet.
     */
    data class PairSuccess(val uri: String) : WcEvent
    data class SessionApproved(val dappName: String) : WcEvent
    data class Error(val message: String) : WcEvent
}
