package org.callavia.phoneos.dapp

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.wallet.TransactionSigner
import org.callavia.phoneos.wallet.WalletManager
import org.web3j.protocol.Web3j

/**
 * The dissipative agent's auto-trader: with the wallet's key, it sends the trade it finds worth making
 * through [TransactionSigner] and reports the outcome.
 */
@Singleton
class AutoTradeService @Inject constructor(
    private val walletManager: WalletManager,
    private val transactionSigner: TransactionSigner,
) {
    enum class TradeOutcome { EXECUTED, FAILED, SKIPPED }

    data class Result(
        val outcome: TradeOutcome,
        val gasEstimateGwei: Long = 0,
        val txHash: String? = null,
        val message: String,
    )

    suspend fun scanAndExecute(web3: Web3j): Result {
        val credentials = walletManager.getCredentials()
            ?: return Result(TradeOutcome.SKIPPED, message = "No wallet credentials")
        val trade = findTrade()
            ?: return Result(TradeOutcome.SKIPPED, message = "No profitable trade")
        val tx = transactionSigner.signAndSend(web3, credentials, trade)
        return if (tx.status == TransactionSigner.TxStatus.PENDING) {
            Result(TradeOutcome.EXECUTED, tx.gasEstimateGwei, tx.hash, "Trade sent")
        } else {
            Result(TradeOutcome.FAILED, tx.gasEstimateGwei, null, "Trade transaction failed")
        }
    }

    /**
     * No trade source exists yet: the ProSwap router the arbitrage scan needs is never configured, so
     * there is never a trade to make.
     */
    private fun findTrade(): TransactionSigner.TxRequest? = null
}
