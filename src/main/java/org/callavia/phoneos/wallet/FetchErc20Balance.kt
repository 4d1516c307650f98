/*
 * Reads an owner's ERC-20 token balance with a read-only eth_call: it builds the balanceOf call,
 * ABI-encodes it, runs it against the latest block and decodes the single uint256 result into a
 * raw BigInteger.
 */
package org.callavia.phoneos.wallet

import java.math.BigInteger

import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction

/**
 * Read `balanceOf(address)` on an ERC-20 contract, returning the raw
 * on-chain integer amount.
 *
 * Pure ABI-encode + eth_call. No signing, no state mutation.
 */
internal suspend fun fetchErc20Balance(
    ownerAddress: String,
    web3: Web3j,
    tokenContract: String,
): BigInteger {
    val function = org.web3j.abi.datatypes.Function(
        "balanceOf",
        listOf(org.web3j.abi.datatypes.Address(ownerAddress)),
        listOf(
            object : TypeReference<org.web3j.abi.datatypes.generated.Uint256>() {},
        ),
    )
    val encoded = FunctionEncoder.encode(function)
    val response = web3.ethCall(
        Transaction.createEthCallTransaction(null, tokenContract, encoded),
        DefaultBlockParameterName.LATEST,
    ).send()
    // An RPC error throws, so callers see a failure instead of a zero balance.
    if (response.hasError()) {
        throw IllegalStateException(
            "balanceOf rpc error: ${response.error?.message}",
        )
    }
    // A blank or bare "0x" reply carries no return data, so it yields zero instead of reaching the
    // decoder.
    val raw = response.value?.takeIf { it.isNotBlank() && it != "0x" } ?: return BigInteger.ZERO
    val decoded = FunctionReturnDecoder.decode(raw, function.outputParameters)
    // The decoded list follows the one output type declared above, so index 0 holds the Uint256.
    val uint = decoded[0] as org.web3j.abi.datatypes.generated.Uint256
    return uint.value
}
