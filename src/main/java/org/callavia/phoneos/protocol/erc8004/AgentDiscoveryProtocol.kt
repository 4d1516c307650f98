/*
 * Registers, looks up and rates agent identities in ERC-8004 registry contracts over JSON-RPC,
 * across a fixed list of chains. Every public method runs on Dispatchers.IO, builds its own Web3j
 * client from the chain's rpc URL and shuts it down in a finally block, so no connection is shared
 * between calls. Reads go through the private eth_call helpers, which encode a Function, query the
 * latest block and decode the outputs, giving null on an RPC error, an empty "0x" result or an
 * exception. Writes are handed to TransactionSigner.callContract. The multi-chain methods walk
 * SUPPORTED_CHAINS in order and log and skip a failing chain instead of aborting.
 */
package org.callavia.phoneos.protocol.erc8004

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Int256
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService

/**
 * AgentDiscoveryProtocol - ERC-8004 registry interaction.
 *
 * Provides:
 *   1. Register self on all chains
 *   2. Discover other agents by owner address
 *   3. Resolve agent identity to wallet address
 *   4. Query reputation scores
 *   5. Submit validation requests
 */
@Singleton
class AgentDiscoveryProtocol @Inject constructor() {

    /**
     * Holds the log tag, the two sets of registry addresses and the chain list; everything here is
     * static and read-only.
     */
    companion object {
        private const val TAG = "AgentDiscoveryProtocol"

        // ERC-8004 mainnet registry addresses (EVM chains)
        const val IDENTITY_REGISTRY_MAINNET = "0x8004A169FB4a3325136EB29fA0ceB6D2e539a432"
        const val REPUTATION_REGISTRY_MAINNET = "0x8004BAa17C55a88189AE136b182e5fdA19dE9b63"
        const val VALIDATION_REGISTRY_MAINNET = "0x8004Cc8439f36fd5F9F049D9fF86523Df6dAAB58"

        // ERC-8004 testnet addresses
        const val IDENTITY_REGISTRY_TESTNET = "0x8004A818BFB912233c491871b3d84c89A494BD9e"
        const val REPUTATION_REGISTRY_TESTNET = "0x8004B663056A597Dffe9eCcC1965A193B7388713"
        const val VALIDATION_REGISTRY_TESTNET = "0x8004Cb1BF31DAf7788923b405b754f57acEB4272"

        /**
         * Eight entries, visited in this order by registerSelfOnChains and discoverAgentsByOwner;
         * the first seven share the mainnet registry addresses and only the last uses the testnet
         * set.
         */
        val SUPPORTED_CHAINS = listOf(
            ChainConfig(
                chainId = 1L,
                name = "Ethereum",
                rpc = "https://eth.llamarpc.com",
                identityRegistry = IDENTITY_REGISTRY_MAINNET,
                reputationRegistry = REPUTATION_REGISTRY_MAINNET,
                validationRegistry = VALIDATION_REGISTRY_MAINNET,
            ),
            ChainConfig(
                chainId = 8453L,
                name = "Base",
                rpc = "https://mainnet.base.org",
                identityRegistry = IDENTITY_REGISTRY_MAINNET,
                reputationRegistry = REPUTATION_REGISTRY_MAINNET,
                validationRegistry = VALIDATION_REGISTRY_MAINNET,
            ),
            ChainConfig(
                chainId = 42161L,
                name = "Arbitrum",
                rpc = "https://arb1.arbitrum.io/rpc",
                identityRegistry = IDENTITY_REGISTRY_MAINNET,
                reputationRegistry = REPUTATION_REGISTRY_MAINNET,
                validationRegistry = VALIDATION_REGISTRY_MAINNET,
            ),
            ChainConfig(
                chainId = 10L,
                name = "Optimism",
                rpc = "https://mainnet.optimism.io",
                identityRegistry = IDENTITY_REGISTRY_MAINNET,
                reputationRegistry = REPUTATION_REGISTRY_MAINNET,
                validationRegistry = VALIDATION_REGISTRY_MAINNET,
            ),
            ChainConfig(
                chainId = 137L,
                name = "Polygon",
                rpc = "https://polygon-rpc.com",
                identityRegistry = IDENTITY_REGISTRY_MAINNET,
                reputationRegistry = REPUTATION_REGISTRY_MAINNET,
                validationRegistry = VALIDATION_REGISTRY_MAINNET,
            ),
            ChainConfig(
                chainId = 56L,
                name = "BSC",
                rpc = "https://bsc-dataseed.binance.org",
                identityRegistry = IDENTITY_REGISTRY_MAINNET,
                reputationRegistry = REPUTATION_REGISTRY_MAINNET,
                validationRegistry = VALIDATION_REGISTRY_MAINNET,
            ),
            ChainConfig(
                chainId = 43114L,
                name = "Avalanche",
                rpc = "https://api.avax.network/ext/bc/C/rpc",
                identityRegistry = IDENTITY_REGISTRY_MAINNET,
                reputationRegistry = REPUTATION_REGISTRY_MAINNET,
                validationRegistry = VALIDATION_REGISTRY_MAINNET,
            ),
            // CallaVia (uses the testnet registry addresses)
            ChainConfig(
                chainId = 8004L,
                name = "CallaVia",
                rpc = "https://rpc.chain.example/rpc",
                identityRegistry = IDENTITY_REGISTRY_TESTNET,
                reputationRegistry = REPUTATION_REGISTRY_TESTNET,
                validationRegistry = VALIDATION_REGISTRY_TESTNET,
            ),
        )
    }

    /**
     * Per-chain settings: rpc feeds HttpService, and the three registry strings are used as
     * contract addresses for calls and transactions.
     */
    data class ChainConfig(
        val chainId: Long,
        val name: String,
        val rpc: String,
        val identityRegistry: String,
        val reputationRegistry: String,
        val validationRegistry: String,
    )

    /**
     * One agent record. boundWallet and metadata hold "" when their lookup gave nothing.
     * ownerAddress is the caller's input in discovery but the decoded ownerOf result in
     * resolveAgent.
     */
    data class DiscoveredAgent(
        val tokenId: Long,
        val ownerAddress: String,
        val boundWallet: String,
        val metadata: String,
        val chainId: Long,
        val chainName: String,
    )

    /**
     * Register our own agent identity on all supported chains.
     * Returns a map of chainId -> tokenId.
     */
    suspend fun registerSelfOnChains(
        credentials: Credentials,
        metadata: String,
        signer: TransactionSigner,
    ): Map<Long, Long> = withContext(Dispatchers.IO) {
        /**
         * Only chains whose registration returned a positive value get an entry, so failed or
         * non-pending chains are simply absent.
         */
        val results = mutableMapOf<Long, Long>()

        for (chain in SUPPORTED_CHAINS) {
            try {
                // The value stored is what registerOnChain returns, which is 1 for a pending
                // transaction rather than an id read from the chain.
                val tokenId = registerOnChain(credentials, metadata, chain, signer)
                if (tokenId > 0) {
                    results[chain.chainId] = tokenId
                    Log.d(TAG, "Registered on ${chain.name}: tokenId=$tokenId")
                }
            } catch (e: Exception) {
                // registerOnChain already catches its own errors, so this only sees exceptions
                // raised outside its try block, such as from building the client.
                Log.w(TAG, "Registration failed on ${chain.name}: ${e.message}")
            }
        }

        results
    }

    /**
     * Register on a single chain.
     * Returns 1 when the register() transaction is pending, 0 otherwise.
     */
    suspend fun registerOnChain(
        credentials: Credentials,
        metadata: String,
        chain: ChainConfig,
        signer: TransactionSigner,
    ): Long = withContext(Dispatchers.IO) {
        // Starting at 0 means every path that does not reach the PENDING check returns 0.
        var tokenId = 0L
        // A fresh client per call; it is released in the finally block below.
        val w3j = Web3j.build(HttpService(chain.rpc))

        try {
            // Call register(string) on the Identity Registry
            val function = Function(
                "register",
                listOf(Utf8String(metadata)),
                listOf(object : TypeReference<Uint256>() {}),
            )

            // The signer does the signing and sending. The declared Uint256 output is never
            // decoded here; only the status and hash of the result are read.
            val rawTx = signer.callContract(
                web3j = w3j,
                credentials = credentials,
                function = function,
                contractAddress = chain.identityRegistry,
                chainId = chain.chainId,
            )

            // Only PENDING counts as success; for example, any other status leaves tokenId at 0
            // and the chain is left out of registerSelfOnChains' map.
            if (rawTx.status == TransactionSigner.TxStatus.PENDING) {
                tokenId = 1L
                Log.d(TAG, "register() tx on ${chain.name}: ${rawTx.hash}")
            }

        } catch (e: Exception) {
            Log.w(TAG, "registerOnChain(${chain.name}): ${e.message}")
        } finally {
            // Runs after success, failure or the caught exception, so the HTTP client is not left
            // open.
            w3j.shutdown()
        }

        tokenId
    }

    /**
     * Discover agents by their owner address.
     * Searches all supported chains for Identity NFTs owned by this address.
     */
    suspend fun discoverAgentsByOwner(
        ownerAddress: String,
    ): List<DiscoveredAgent> = withContext(Dispatchers.IO) {
        val agents = mutableListOf<DiscoveredAgent>()

        // Chains are queried one after another, so total time is the sum of each chain's round
        // trips.
        for (chain in SUPPORTED_CHAINS) {
            try {
                val chainResults = queryAgentsByOwner(ownerAddress, chain)
                agents.addAll(chainResults)
            } catch (e: Exception) {
                Log.w(TAG, "Discovery failed on ${chain.name}: ${e.message}")
            }
        }

        agents
    }

    /**
     * Resolve an agent identity to its wallet address on a specific chain.
     */
    suspend fun resolveAgent(
        tokenId: Long,
        chain: ChainConfig,
    ): DiscoveredAgent? = withContext(Dispatchers.IO) {
        // The same client serves all three lookups for this token.
        val w3j = Web3j.build(HttpService(chain.rpc))

        try {
            // A missing owner ends the lookup with null; the early return still passes through
            // finally, so the client is shut down.
            val owner = callOwnerOf(w3j, chain.identityRegistry, tokenId)
                ?: return@withContext null
            // Unlike the owner, a failed wallet or metadata lookup does not reject the agent; it
            // becomes "" in the result.
            val wallet = callGetAgentWallet(w3j, chain.identityRegistry, tokenId)
            val metadata = callGetMetadata(w3j, chain.identityRegistry, tokenId)

            DiscoveredAgent(
                tokenId = tokenId,
                ownerAddress = owner,
                boundWallet = wallet ?: "",
                metadata = metadata ?: "",
                chainId = chain.chainId,
                chainName = chain.name,
            )
        } catch (e: Exception) {
            Log.w(TAG, "resolveAgent(tokenId=$tokenId, ${chain.name}): ${e.message}")
            null
        } finally {
            w3j.shutdown()
        }
    }

    /**
     * Get reputation score for an agent from the ERC-8004 Reputation Registry.
     */
    suspend fun getReputationScore(
        agentTokenId: Long,
        chain: ChainConfig,
        tag: String = "",
    ): Double? = withContext(Dispatchers.IO) {
        // Returns null on any RPC error, empty result, short decode or exception, so callers
        // cannot tell "no score" from "unreachable".
        val w3j = Web3j.build(HttpService(chain.rpc))

        try {
            val function = Function(
                "getSummary",
                listOf(
                    Uint256(agentTokenId),
                    Address("0x0000000000000000000000000000000000000000"), // no client filter
                    Utf8String(tag),
                ),
                listOf(
                    object : TypeReference<Int256>() {},
                    object : TypeReference<Uint256>() {},
                ),
            )

            // Encodes and calls directly instead of using the ethCall helper, but applies the same
            // error and "0x" checks.
            val encodedFunction = org.web3j.abi.FunctionEncoder.encode(function)
            val response = w3j.ethCall(
                org.web3j.protocol.core.methods.request.Transaction.createEthCallTransaction(
                    null, chain.reputationRegistry, encodedFunction,
                ),
                org.web3j.protocol.core.DefaultBlockParameterName.LATEST,
            ).send()

            // "0x" is what a node returns when the call yields no data, for example when no
            // contract code sits at the address.
            if (response.hasError() || response.value == "0x") {
                return@withContext null
            }

            // Both declared outputs are decoded, but only the first, the signed Int256 value, is
            // used.
            val decoded = org.web3j.abi.FunctionReturnDecoder.decode(
                response.value, function.outputParameters,
            )
            if (decoded.size >= 1) {
                val avgValue = (decoded[0] as Int256).value
                // Assume decimals=18 for normalization → divide by 1e18
                val decimals = java.math.BigDecimal.TEN.pow(18)
                java.math.BigDecimal(avgValue).divide(decimals).toDouble()
            } else {
                null
            }
        } catch (e: Exception) {
            // Errors are logged and turned into null rather than passed to the caller.
            Log.w(TAG, "getReputationScore(${chain.name}): ${e.message}")
            null
        } finally {
            w3j.shutdown()
        }
    }

    /**
     * Submit a validation request to the ERC-8004 Validation Registry.
     */
    suspend fun submitValidationRequest(
        credentials: Credentials,
        targetAgentId: Long,
        score: Long,
        tag: String,
        chain: ChainConfig,
        signer: TransactionSigner,
    ): TransactionSigner.TxResult = withContext(Dispatchers.IO) {
        // Unlike the other methods, this one has no catch: exceptions from encoding or the signer
        // reach the caller, and only the client shutdown is guaranteed.
        val w3j = Web3j.build(HttpService(chain.rpc))

        try {
            // No outputs are declared because the result comes from the signer's TxResult, not
            // from decoding return data.
            val function = Function(
                "validationRequest",
                listOf(
                    Uint256(targetAgentId),
                    Uint256(score),
                    Utf8String(tag),
                ),
                emptyList<TypeReference<*>>(),
            )

            // This call's TxResult is the method's result as the last expression of the try block.
            signer.callContract(
                web3j = w3j,
                credentials = credentials,
                function = function,
                contractAddress = chain.validationRegistry,
                chainId = chain.chainId,
            )
        } finally {
            w3j.shutdown()
        }
    }

    // ── Internal query helpers ────────────────────────────────

    private suspend fun queryAgentsByOwner(
        ownerAddress: String,
        chain: ChainConfig,
    ): List<DiscoveredAgent> {
        val w3j = Web3j.build(HttpService(chain.rpc))
        val results = mutableListOf<DiscoveredAgent>()

        try {
            // If balanceOf fails, the early return still runs the finally block and yields an
            // empty list for this chain.
            val balance = callBalanceOf(w3j, chain.identityRegistry, ownerAddress)
                ?: return emptyList()

            // A balance of 0 skips the loop entirely. Each index costs up to three eth_calls, so n
            // tokens mean 1 + 3n round trips on this chain.
            for (i in 0 until balance) {
                // An index whose token lookup fails is skipped, so the list can be shorter than
                // the balance.
                val tokenId = callTokenOfOwnerByIndex(w3j, chain.identityRegistry, ownerAddress, i)
                    ?: continue
                val wallet = callGetAgentWallet(w3j, chain.identityRegistry, tokenId)
                val metadata = callGetMetadata(w3j, chain.identityRegistry, tokenId)

                results.add(
                    DiscoveredAgent(
                        tokenId = tokenId,
                        ownerAddress = ownerAddress,
                        boundWallet = wallet ?: "",
                        metadata = metadata ?: "",
                        chainId = chain.chainId,
                        chainName = chain.name,
                    ),
                )
            }
        } finally {
            w3j.shutdown()
        }

        return results
    }

    /**
     * The Uint256 balance is narrowed with BigInteger.toLong, which keeps only the low 64 bits.
     */
    private fun callBalanceOf(w3j: Web3j, contract: String, owner: String): Long? {
        val function = Function(
            "balanceOf",
            listOf(Address(owner)),
            listOf(object : TypeReference<Uint256>() {}),
        )
        return ethCall(w3j, contract, function)?.let { (it[0] as Uint256).value.toLong() }
    }

    /**
     * Index-based token lookup that pairs with callBalanceOf to enumerate an owner's tokens; the
     * id is narrowed to Long the same way.
     */
    private fun callTokenOfOwnerByIndex(
        w3j: Web3j, contract: String, owner: String, index: Long,
    ): Long? {
        val function = Function(
            "tokenOfOwnerByIndex",
            listOf(Address(owner), Uint256(index)),
            listOf(object : TypeReference<Uint256>() {}),
        )
        return ethCall(w3j, contract, function)?.let { (it[0] as Uint256).value.toLong() }
    }

    /**
     * Returns the decoded owner address, or null when the call gives nothing, which resolveAgent
     * treats as "no such agent".
     */
    private fun callOwnerOf(w3j: Web3j, contract: String, tokenId: Long): String? {
        val function = Function(
            "ownerOf",
            listOf(Uint256(tokenId)),
            listOf(object : TypeReference<Address>() {}),
        )
        return ethCall(w3j, contract, function)?.let { (it[0] as Address).value }
    }

    /**
     * Reads the wallet bound to a token; null here becomes "" in DiscoveredAgent.
     */
    private fun callGetAgentWallet(w3j: Web3j, contract: String, tokenId: Long): String? {
        val function = Function(
            "getAgentWallet",
            listOf(Uint256(tokenId)),
            listOf(object : TypeReference<Address>() {}),
        )
        return ethCall(w3j, contract, function)?.let { (it[0] as Address).value }
    }

    /**
     * Reads the token's metadata string; null here becomes "" in DiscoveredAgent.
     */
    private fun callGetMetadata(w3j: Web3j, contract: String, tokenId: Long): String? {
        val function = Function(
            "getMetadata",
            listOf(Uint256(tokenId)),
            listOf(object : TypeReference<Utf8String>() {}),
        )
        return ethCall(w3j, contract, function)?.let { (it[0] as Utf8String).value }
    }

    /**
     * Shared read path for the call* helpers: callers cast element 0 to the single output type
     * they declared, so the Function must have exactly the output they expect.
     */
    private fun ethCall(
        w3j: Web3j,
        contract: String,
        function: Function,
    ): List<Type<*>>? {
        return try {
            val encoded = org.web3j.abi.FunctionEncoder.encode(function)
            val response = w3j.ethCall(
                org.web3j.protocol.core.methods.request.Transaction.createEthCallTransaction(
                    null, contract, encoded,
                ),
                org.web3j.protocol.core.DefaultBlockParameterName.LATEST,
            ).send()

            // Same error and empty-result checks as getReputationScore.
            if (response.hasError() || response.value == "0x") {
                null
            } else {
                org.web3j.abi.FunctionReturnDecoder.decode(
                    response.value, function.outputParameters,
                )
            }
        } catch (e: Exception) {
            // Exceptions are swallowed without logging, so a network fault and a missing value
            // both show up as null.
            null
        }
    }
}
