/*
 * Sends the chain's native coin. It converts the decimal amount to wei and wraps it with the
 * recipient in a TxRequest. TransactionSigner then signs and broadcasts the request over a Web3j
 * connection to the chain's first RPC URL, using 10-second timeouts, and the connection is closed
 * afterwards.
 */
package org.callavia.phoneos.ui.screen

import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Convert

internal class SendTxLambda(
    private val viewModel: MultiChainWalletViewModel,
    private val chain: ChainConfig.Chain,
    private val credentials: Credentials,
    private val toAddress: String,
    private val amountDecimal: BigDecimal,
) {
    suspend operator fun invoke(): TransactionSigner.TxResult {
        val signer = TransactionSigner()
        val client = viewModel.baseHttpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        val web3j = Web3j.build(HttpService(chain.rpcUrls.first(), client))
        try {
            // Scales the amount by 10^18 and drops any fraction, so 0.5 becomes 500000000000000000
            // wei and any digits past the 18th decimal place are lost.
            val valueWei = Convert
                .toWei(amountDecimal, Convert.Unit.ETHER)
                .toBigInteger()
            val request = TransactionSigner.TxRequest(
                to = toAddress,
                valueWei = valueWei,
            )
            return signer.signAndSend(web3j, credentials, request, chain.chainId)
        } finally {
            // Shuts Web3j down whether sending succeeds or throws.
            web3j.shutdown()
        }
    }
}
