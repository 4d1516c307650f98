package org.callavia.phoneos.protocol.erc8004

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Local cache of verified ERC-8004 agents with trust scoring.
 *
 * Caches [AgentDiscoveryProtocol] results in memory.
 *
 * Trust levels:
 *   UNVERIFIED — no on-chain registration found
 *   BASIC      — exactly one chain registration exists, or 2-3 with negative reputation
 *   VERIFIED   — 2-3 chain registrations with non-negative reputation
 *   HIGH       — 4-6 chain registrations
 *   ELITE      — any other case (e.g. 7 or more chain registrations)
 */
@Singleton
class TrustedAgentRegistry @Inject constructor(
    private val discoveryProtocol: AgentDiscoveryProtocol
) {

    companion object {
        private const val TAG = "TrustedAgentRegistry"
        private const val MAX_CHAINS = 8
    }

    // --------------- state ---------------

    private val _registry = MutableStateFlow<Map<String, TrustedAgent>>(emptyMap())
    val registry: StateFlow<Map<String, TrustedAgent>> = _registry.asStateFlow()

    private val _trustedAgents = MutableStateFlow<List<TrustedAgent>>(emptyList())
    val trustedAgents: StateFlow<List<TrustedAgent>> = _trustedAgents.asStateFlow()

    // --------------- data ---------------

    enum class TrustLevel { UNVERIFIED, BASIC, VERIFIED, HIGH, ELITE }

    data class TrustedAgent(
        val address: String,
        val chainRegistrations: List<AgentDiscoveryProtocol.DiscoveredAgent>,
        val avgReputation: Double,
        val trustLevel: TrustLevel
    ) {
        val chainCount: Int get() = chainRegistrations.size
        /**
         * Empty when every registration has blank metadata.
         */
        val bestMetadata: String get() =
            chainRegistrations.firstOrNull { it.metadata.isNotBlank() }?.metadata ?: ""
    }

    // --------------- public API ---------------

    /**
     * Resolve ERC-8004 registrations for [ownerAddress] and cache the result.
     * If the address is already cached and the caller just wants to refresh,
     * this will re-query all chains and update the entry.
     */
    suspend fun resolveAndCache(ownerAddress: String): TrustedAgent? = withContext(Dispatchers.IO) {
        val discovered = discoveryProtocol.discoverAgentsByOwner(ownerAddress)
        if (discovered.isEmpty()) {
            Log.d(TAG, "No ERC-8004 registrations for $ownerAddress")
            return@withContext null
        }

        // Fetch reputation from the first few registrations
        val avgRep = fetchAverageReputation(ownerAddress, discovered)

        val agent = buildTrustedAgent(ownerAddress, discovered, avgRep)

        // Keys are lowercased so lookups by mixed-case addresses hit the same entry.
        _registry.update { it + (ownerAddress.lowercase() to agent) }

        refreshTrustedList()
        Log.d(TAG, "Cached $ownerAddress — chains=${agent.chainCount}, trust=${agent.trustLevel}")
        agent
    }

    /**
     * Batch resolve and cache multiple addresses.
     */
    suspend fun resolveAll(addresses: List<String>): List<TrustedAgent> = coroutineScope {
        // Resolves run concurrently. The result keeps input order and drops addresses with no
        // registrations.
        addresses.map { addr ->
            async { resolveAndCache(addr) }
        }.awaitAll().filterNotNull()
    }

    /**
     * Look up a cached agent. Returns null if not in cache.
     */
    fun lookup(address: String): TrustedAgent? {
        // Lowercased to match how resolveAndCache stores keys.
        return _registry.value[address.lowercase()]
    }

    /**
     * Filter cached agents by minimum trust level.
     */
    fun filterByTrust(minLevel: TrustLevel): List<TrustedAgent> {
        // Compares enum ordinals, so this depends on TrustLevel declaration order running from
        // lowest to highest.
        return _trustedAgents.value.filter { agent ->
            agent.trustLevel.ordinal >= minLevel.ordinal
        }
    }

    /**
     * Clear the local cache.
     */
    fun clearCache() {
        // Both flows are cleared so the sorted list never shows agents that are gone from the map.
        _registry.value = emptyMap()
        _trustedAgents.value = emptyList()
    }

    /**
     * Query reputation for a specific chain registration.
     */
    suspend fun queryChainReputation(
        tokenId: Long,
        chain: AgentDiscoveryProtocol.ChainConfig,
        tag: String = ""
    ): Double? {
        return discoveryProtocol.getReputationScore(tokenId, chain, tag)
    }

    /**
     * Check if an address has a registered agent on a specific chain.
     */
    suspend fun isRegisteredOn(address: String, chain: AgentDiscoveryProtocol.ChainConfig): Long? =
        withContext(Dispatchers.IO) {
            try {
                val discovered = discoveryProtocol.discoverAgentsByOwner(address)
                // Takes the first registration on that chain. Because exceptions are swallowed,
                // null means either not registered or the query failed.
                discovered.find { it.chainId == chain.chainId }?.tokenId
            } catch (e: Exception) {
                Log.w(TAG, "isRegisteredOn(${chain.name}): ${e.message}")
                null
            }
        }

    /**
     * Get a summary map of chain registrations for an address.
     * Key = chain name, Value = token ID.
     */
    suspend fun getChainRegistrationSummary(address: String): Map<String, Long> =
        withContext(Dispatchers.IO) {
            val discovered = discoveryProtocol.discoverAgentsByOwner(address)
            // If two registrations share a chain name, the later one's token ID wins.
            discovered.associate { it.chainName to it.tokenId }
        }

    // --------------- internal ---------------

    private suspend fun fetchAverageReputation(
        address: String,
        registrations: List<AgentDiscoveryProtocol.DiscoveredAgent>
    ): Double {
        // Query reputation on the first 3 registrations only
        val sampleRegs = registrations.take(3)
        var totalScore = 0.0
        var count = 0
        for (reg in sampleRegs) {
            // Registrations whose chainId is not in SUPPORTED_CHAINS are skipped and do not count
            // toward the average.
            val chain = AgentDiscoveryProtocol.SUPPORTED_CHAINS.find { it.chainId == reg.chainId }
            if (chain != null) {
                val score = discoveryProtocol.getReputationScore(reg.tokenId, chain)
                if (score != null) {
                    totalScore += score
                    count++
                }
            }
        }
        // Averages only the scores that came back. For example, 4.0, null and -1.0 give 1.5. With
        // no scores at all it returns 0.0, which the trust rules treat as non-negative.
        return if (count > 0) totalScore / count else 0.0
    }

    private fun buildTrustedAgent(
        address: String,
        registrations: List<AgentDiscoveryProtocol.DiscoveredAgent>,
        avgReputation: Double
    ): TrustedAgent {
        val trustLevel = when {
            registrations.isEmpty() -> TrustLevel.UNVERIFIED
            registrations.size == 1 -> TrustLevel.BASIC
            // Branch order matters here. The line below only catches 2-3 registrations with a
            // negative average. Two registrations with no reputation data average 0.0 and land on
            // VERIFIED.
            registrations.size in 2..3 && avgReputation >= 0.0 -> TrustLevel.VERIFIED
            registrations.size in 2..3 -> TrustLevel.BASIC
            registrations.size in 4..6 -> TrustLevel.HIGH
            else -> TrustLevel.ELITE
        }

        return TrustedAgent(
            address = address.lowercase(),
            chainRegistrations = registrations,
            avgReputation = avgReputation,
            trustLevel = trustLevel
        )
    }

    private fun refreshTrustedList() {
        // Highest trust level comes first, and ties are broken by higher average reputation. The
        // list is rebuilt from the whole registry after every write.
        _trustedAgents.value = _registry.value.values
            .sortedWith(
                compareByDescending<TrustedAgent> { it.trustLevel.ordinal }
                    .thenByDescending { it.avgReputation }
            )
    }
}
