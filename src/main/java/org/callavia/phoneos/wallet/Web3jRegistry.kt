package org.callavia.phoneos.wallet

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.OkHttpClient

import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService

/**
 * Singleton [Web3j] factory over one shared [OkHttpClient].
 *
 * [Web3j] instances are cached by key, so repeat calls reuse the same
 * instance and its connection pool instead of rebuilding them.
 *
 * Usage
 * ─────
 *   val service = web3jRegistry.forChainId(chainId, rpcUrl)
 *   service.ethChainId().send()
 *
 * If the `rpcUrl` for a chain changes, the stale entry stays around until
 * [shutdownChain] or [shutdownAll] is called.
 */
@Singleton
class Web3jRegistry @Inject constructor(
    /**
     * Base OkHttp client; its configuration is kept, only the call
     * timeout is overridden below.
     */
    baseHttpClient: OkHttpClient,
) {

    /**
     * Shared client; kept as one instance so the underlying ConnectionPool
     * is reused across every Web3j we hand out.
     */
    private val sharedHttpClient: OkHttpClient = baseHttpClient.newBuilder()
        // Total call budget per RPC request.
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    private val instances = ConcurrentHashMap<String, Web3j>()

    /**
     * Last RPC URL reported as working per chainId. Overwritten on every
     * report; absent until the first report this session.
     */
    private val lastGoodRpc = ConcurrentHashMap<Long, String>()

    fun noteGoodRpc(chainId: Long, rpcUrl: String) {
        // forChainId never reads this map, so callers must pass the remembered URL themselves.
        lastGoodRpc[chainId] = rpcUrl
    }

    /** Last working RPC URL for a chain, or null if none was reported yet. */
    fun goodRpcFor(chainId: Long): String? = lastGoodRpc[chainId]

    /**
     * Get (or lazily build and cache) a [Web3j] for the given chain.
     * Subsequent calls with the same chainId return the same instance,
     * even if a different rpcUrl is passed.
     */
    fun forChainId(chainId: Long, rpcUrl: String): Web3j {
        // The "chain:" and "rpc:" prefixes keep the two key spaces apart. A chain and its URL
        // fetched both ways hold separate instances.
        val key = "chain:$chainId"
        // computeIfAbsent builds at most one instance per key under concurrent first calls. Once
        // the key exists, rpcUrl is ignored.
        return instances.computeIfAbsent(key) {
            Web3j.build(HttpService(rpcUrl, sharedHttpClient))
        }
    }

    /**
     * Get (or lazily build and cache) a [Web3j] keyed by the RPC URL itself.
     */
    fun forRpcUrl(rpcUrl: String): Web3j {
        val key = "rpc:$rpcUrl"
        return instances.computeIfAbsent(key) {
            Web3j.build(HttpService(rpcUrl, sharedHttpClient))
        }
    }

    /**
     * Drop and shut down a particular chain's Web3j. The registry doesn't
     * auto-rebuild on config change.
     */
    fun shutdownChain(chainId: Long) {
        // The entry is removed before shutdown, so later calls build a fresh instance. An absent
        // chain is a no-op.
        instances.remove("chain:$chainId")?.shutdown()
    }

    /** Shut down and drop every cached instance. */
    fun shutdownAll() {
        instances.values.forEach { it.shutdown() }
        instances.clear()
    }
}
