/*
 * Sends an ERC-20 transfer on one chain. It builds a copy of the shared HTTP client with 10-second
 * timeouts and opens a Web3j connection on the chain's first RPC URL. It then has
 * TransactionSigner send the transfer and shuts the connection down afterwards.
 */
package org.callavia.phoneos.ui.screen

import java.math.BigInteger
import java.util.concurrent.TimeUnit
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService

internal class SendTokenTxLambda(
    private val viewModel: MultiChainWalletViewModel,
    private val chain: ChainConfig.Chain,
    private val credentials: Credentials,
    private val contractAddress: String,
    private val toAddress: String,
    private val amountMin: BigInteger,
) {
    suspend operator fun invoke(): TransactionSigner.TxResult {
        val signer = TransactionSigner()
        val client = viewModel.baseHttpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        // first() throws if the chain lists no RPC URLs; that happens before the try, so there is
        // no connection to shut down.
        val web3j = Web3j.build(HttpService(chain.rpcUrls.first(), client))
        try {
            // amountMin goes to the transfer as it is; no unit conversion happens here.
            return signer.sendErc20(
                web3j, credentials, contractAddress, toAddress,
                amountMin, chain.chainId,
            )
        } finally {
            // Runs on both success and failure, so the Web3j client is always released.
            web3j.shutdown()
        }
    }
}
