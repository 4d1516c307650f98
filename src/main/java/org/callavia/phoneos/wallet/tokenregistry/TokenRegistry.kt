/*
 * Keeps the per-chain token lists a wallet shows by layering tokens fetched from a gateway and
 * tokens the user added on top of the lists bundled in ChainConfig. Construction loads both layers
 * from SharedPreferences. refresh replaces the fetched layer when the server reports a new
 * version, and addUserToken updates the user layer and saves it. tokensFor merges both layers over
 * the bundled list on every call. Each layer is a map held in a volatile field and replaced as a
 * whole, so a reader sees either the old map or the new one.
 */
package org.callavia.phoneos.wallet.tokenregistry

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.callavia.phoneos.core.ChainConfig

@Singleton
class TokenRegistry @Inject constructor(
    @ApplicationContext private val context: Context,
    private val baseHttpClient: OkHttpClient
) {

    /**
     * Shared shape for server tokens and user-added tokens; a null address is treated as
     * NATIVE_ADDRESS when merged or listed.
     */
    private data class OfficialToken(
        val symbol: String,
        val name: String,
        val address: String?,
        val decimals: Int,
        val native: Boolean,
        val sortNum: Int,
        val visible: Boolean
    )

    private val gatewayUrl: String = "https://gateway.example/".trimEnd('/')

    /**
     * Keyed by chain id; each map is swapped as a whole and never mutated in place.
     */
    @Volatile private var officialByChain: Map<Long, List<OfficialToken>> = emptyMap()
    @Volatile private var userByChain: Map<Long, List<OfficialToken>> = emptyMap()

    /**
     * Stays -1 until a cache or server response sets it, so the first server version can never
     * match it.
     */
    @Volatile private var loadedVersion: Long = -1L
    @Volatile private var lastRefreshAtMs: Long = 0L

    init {
        loadCache()
        loadUserCache()
    }

    /**
     * - 官方 visible=false            → remove
     * - 官方 visible=true             → add (bundled 缺失) 或 override (bundled 同名)
     * - 服务端 native 项                → ignore (以 bundled 的原生币为准)
     * - 用户导入代币                    → 与官方同地址时覆盖官方，否则追加
     */
    fun tokensFor(chainId: Long): List<ChainConfig.Token> {
        val bundled = ChainConfig.findByChainId(chainId)?.tokens ?: emptyList()
        val officials = officialByChain[chainId] ?: emptyList()
        val user = userByChain[chainId] ?: emptyList()
        // With nothing to overlay, the bundled list is returned as-is and the merge is skipped.
        if (officials.isEmpty() && user.isEmpty()) return bundled
        // User tokens come after the officials and carry sortNum 9999, so the stable sort applies
        // them after any official with a lower sortNum, and they win on the same key.
        return merge(chainId, officials + user, bundled)
    }

    private fun merge(
        chainId: Long,
        official: List<OfficialToken>,
        bundled: List<ChainConfig.Token>
    ): List<ChainConfig.Token> {
        val chain = ChainConfig.findByChainId(chainId)
        // Unknown chains are treated as EVM, so their addresses compare case-insensitively.
        val isEvm = chain?.isEvm ?: true

        // Insertion order is kept: a replaced key stays in its bundled position, and new keys are
        // appended in sortNum order. Example: bundled [n:ETH, a:0xabc], an official DAI with
        // sortNum 1 and a hidden entry at 0xABC give [n:ETH, a:<dai address>].
        val byKey = LinkedHashMap<String, ChainConfig.Token>()
        for (b in bundled) byKey[mergeKeyOf(isEvm, b.symbol, b.address, b.isNative)] = b

        // Native server entries are dropped, and server entries are keyed by address only, so
        // bundled native keys ("n:" prefix) can't be replaced or removed.
        for (o in official.filter { !it.native }.sortedBy { it.sortNum }) {
            // A missing or blank address becomes NATIVE_ADDRESS, so all such entries share one key
            // and the last one in order wins.
            val addr = o.address?.takeIf { it.isNotBlank() } ?: NATIVE_ADDRESS
            val key = mergeKeyOf(isEvm, o.symbol, addr, false)
            // Hiding only removes what is already in the map at this point; a later visible entry
            // with the same key adds it back.
            if (!o.visible) {
                byKey.remove(key)
                continue
            }
            byKey[key] = ChainConfig.Token(
                symbol = o.symbol,
                name = o.name,
                address = addr,
                decimals = o.decimals,
                isNative = false
            )
        }
        return byKey.values.toList()
    }

    /**
     * Runs on the IO dispatcher because execute blocks. Returns true when the data is current or
     * replaced. Returns false on a non-2xx response, an empty body, a parse result with no chains,
     * or any exception, and the previous data is kept.
     */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = "$gatewayUrl/api/v1/wallet/tokens"
            val req = Request.Builder().url(url).get().build()
            client().newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (!resp.isSuccessful || body.isNullOrBlank()) {
                    Log.w(TAG, "refresh non-2xx/empty: ${resp.code}")
                    return@withContext false
                }
                val json = JSONObject(body)
                val newVersion = json.optLong("version", 0L)
                // Same version with data already loaded: parsing and the cache write are skipped.
                if (newVersion == loadedVersion && officialByChain.isNotEmpty()) {
                    return@withContext true
                }
                val parsed = parse(json)
                // A missing or empty "chains" object never clears loaded data.
                if (parsed.isEmpty()) return@withContext false
                officialByChain = parsed
                loadedVersion = newVersion
                // The raw body is cached rather than the parsed map, so loadCache runs it through
                // the same parse.
                saveCache(body)
                Log.d(TAG, "token registry refreshed: version=$newVersion, chains=${parsed.size}")
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed: ${e::class.simpleName}")
            false
        }
    }

    /**
     * Throttles refresh: within minIntervalMs of the last attempt it returns false without a
     * request. The timestamp is set before the call, so a failed attempt also counts. Returns true
     * only if loadedVersion changed, e.g. 5 to 6; an unchanged version gives false even when
     * refresh succeeded.
     */
    suspend fun refreshIfStale(minIntervalMs: Long = 30_000): Boolean =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            if (now - lastRefreshAtMs < minIntervalMs) return@withContext false
            lastRefreshAtMs = now
            val before = loadedVersion
            refresh()
            return@withContext loadedVersion != before
        }

    /**
     * Builds a map from the "chains" object, whose keys are chain ids as decimal strings.
     * Non-numeric keys, non-array values and non-object items are skipped. Defaults are decimals
     * 18, visible true, native false and sortNum 0; name falls back to symbol, and a blank address
     * becomes null.
     */
    private fun parse(json: JSONObject): Map<Long, List<OfficialToken>> {
        val chainsObj = json.optJSONObject("chains") ?: return emptyMap()
        val result = HashMap<Long, List<OfficialToken>>()
        val keys = chainsObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val chainId = key.toLongOrNull() ?: continue
            val arr = chainsObj.optJSONArray(key) ?: continue
            val list = ArrayList<OfficialToken>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    OfficialToken(
                        symbol = o.optString("symbol"),
                        name = o.optString("name").ifBlank { o.optString("symbol") },
                        address = if (o.isNull("address")) null
                                  else o.optString("address").takeIf { it.isNotBlank() },
                        decimals = o.optInt("decimals", 18),
                        native = o.optBoolean("native", false),
                        sortNum = o.optInt("sortNum", 0),
                        visible = o.optBoolean("visible", true)
                    )
                )
            }
            // A chain whose array is empty still gets an entry, which keeps the map non-empty.
            result[chainId] = list
        }
        return result
    }

    /**
     * Runs from init; on any error the registry starts with no official tokens and loadedVersion
     * stays -1.
     */
    private fun loadCache() {
        try {
            val sp = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            val raw = sp.getString(KEY_JSON, null) ?: return
            val json = JSONObject(raw)
            officialByChain = parse(json)
            loadedVersion = json.optLong("version", 0L)
            Log.d(TAG, "token registry cache loaded: version=$loadedVersion")
        } catch (e: Exception) {
            Log.w(TAG, "loadCache failed: ${e.message}")
        }
    }

    /**
     * apply writes asynchronously; failures are only logged.
     */
    private fun saveCache(rawBody: String) {
        try {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, rawBody)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "saveCache failed: ${e.message}")
        }
    }

    /**
     * Adds or replaces a user token for chainId. Any user token with the same address
     * (case-insensitive on EVM or unknown chains) is dropped and the new one is appended. Then the
     * whole user layer is saved.
     */
    fun addUserToken(
        chainId: Long,
        symbol: String,
        name: String,
        address: String,
        decimals: Int
    ) {
        val chain = ChainConfig.findByChainId(chainId)
        val isEvm = chain?.isEvm ?: true
        val newT = OfficialToken(
            symbol = symbol,
            name = name.ifBlank { symbol },
            address = address,
            decimals = decimals,
            native = false,
            sortNum = 9999,
            visible = true
        )
        // Copy, change, then swap the reference, since the map behind userByChain is never changed
        // in place.
        val cur = userByChain.toMutableMap()
        val existing = cur[chainId] ?: emptyList()
        val filtered = existing.filterNot {
            (it.address ?: "").equals(address, ignoreCase = isEvm)
        }
        cur[chainId] = filtered + newT
        userByChain = cur
        saveUserCache()
    }

    /**
     * Returns only the user layer in insertion order, without merging it with bundled or official
     * tokens.
     */
    fun userTokensFor(chainId: Long): List<ChainConfig.Token> {
        val list = userByChain[chainId] ?: return emptyList()
        return list.map {
            ChainConfig.Token(
                symbol = it.symbol,
                name = it.name,
                address = it.address ?: NATIVE_ADDRESS,
                decimals = it.decimals,
                isNative = false
            )
        }
    }

    private fun loadUserCache() {
        try {
            val sp = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            val raw = sp.getString(KEY_USER_JSON, null) ?: return
            // Read with the same parse as server data, so the format saveUserCache writes must
            // stay readable by parse.
            userByChain = parse(JSONObject(raw))
        } catch (e: Exception) {
            Log.w(TAG, "loadUserCache failed: ${e.message}")
        }
    }

    /**
     * Rewrites every chain's user tokens each time in the "chains" shape parse expects. native and
     * visible are written as constants, matching how addUserToken creates user tokens.
     */
    private fun saveUserCache() {
        try {
            val chainsObj = JSONObject()
            for ((chainId, list) in userByChain) {
                val arr = JSONArray()
                for (t in list) {
                    val o = JSONObject()
                    o.put("symbol", t.symbol)
                    o.put("name", t.name)
                    o.put("address", t.address)
                    o.put("decimals", t.decimals)
                    o.put("native", false)
                    o.put("sortNum", t.sortNum)
                    o.put("visible", true)
                    arr.put(o)
                }
                chainsObj.put(chainId.toString(), arr)
            }
            val doc = JSONObject()
            doc.put("chains", chainsObj)
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_USER_JSON, doc.toString()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "saveUserCache failed: ${e.message}")
        }
    }

    /**
     * Built per call from the injected client, adding an 8-second limit on the whole call;
     * OkHttp's newBuilder shares the base client's connection pool and dispatcher.
     */
    private fun client(): OkHttpClient = baseHttpClient.newBuilder()
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "TokenRegistry"
        private const val NATIVE_ADDRESS = "0x0000000000000000000000000000000000000000"

        // Key used to match tokens in merge: native tokens match by upper-cased symbol and others
        // by address, lower-cased on EVM and kept as-is otherwise. Example: "0xAbC" gives
        // "a:0xabc" on EVM and "a:0xAbC" elsewhere.
        private fun mergeKeyOf(
            isEvm: Boolean,
            symbol: String,
            address: String,
            isNative: Boolean
        ): String = when {
            isNative   -> "n:${symbol.uppercase()}"
            isEvm      -> "a:${address.lowercase()}"
            else       -> "a:$address"
        }

        private const val CACHE_PREFS = "wallet_token_registry"
        private const val KEY_JSON = "tokens_json"
        private const val KEY_USER_JSON = "user_tokens_json"
    }
}
