/*
 * Resolves one free-text query into an explorer result, and builds the Rydberg panel from two REST
 * calls. `search` trims the input and picks one private lookup by regex, in a fixed order. EVM
 * hashes and block numbers go to Rydberg endpoints, and bare 64-hex hashes go to the Bitcoin API.
 * Anything else becomes an address balance through `MultichainQueryService`. Each lookup turns the
 * JSON into an `ExplorerResult` variant, and failures become `Error` or zeroed panel data rather
 * than thrown exceptions.
 */
package org.callavia.phoneos.explorer

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Single search bar across the PROBE chains.
 *
 * Search auto-detects what the user is looking for:
 * - EVM tx hash (0x + 64 hex)   → look up on Rydberg chain
 * - Bitcoin tx hash (64 hex)    → look up on Bitcoin
 * - Block number (numeric)      → look up on Rydberg chain
 * - Anything else               → balance lookup on the detected chain
 *
 * Also provides Rydberg-specific data for the explorer panel
 * (recent txs, block height, TPS, agent count).
 */
@Singleton
class BlockExplorerClient @Inject constructor(
    private val multichainQueryService: MultichainQueryService,
    private val client: OkHttpClient
) {
    private val TAG = "BlockExplorerClient"

    /**
     * Unified search across all chains.
     */
    suspend fun search(query: String): ExplorerResult {
        // The private lookups call the blocking `execute()` directly, so they are only run inside
        // this IO context.
        return withContext(Dispatchers.IO) {
            try {
                val trimmed = query.trim()
                // Order matters: "0x"+64 hex is tested before bare 64 hex, and a 64-digit
                // all-numeric string is taken as a Bitcoin hash before the block-number rule.
                // "123" reaches `searchBlockNumber(123)`.
                when {
                    // EVM tx hash (0x + 64 hex)
                    Regex("^0x[0-9a-fA-F]{64}$").matches(trimmed) -> searchEvmTxHash(trimmed)

                    // Bitcoin tx hash (64 hex, no 0x)
                    Regex("^[0-9a-fA-F]{64}$").matches(trimmed) -> searchBtcTxHash(trimmed)

                    // Block number
                    Regex("^\\d+$").matches(trimmed) -> searchBlockNumber(trimmed.toLong())

                    // Anything else is treated as an address
                    else -> searchAddress(trimmed)
                }
            } catch (e: Exception) {
                // Catches network, JSON parse and `toLong` overflow failures. An over-long digit
                // string such as 20 nines fails `toLong` and ends up here.
                ExplorerResult.Error("Search error: ${e.message}")
            }
        }
    }

    private fun searchEvmTxHash(hash: String): ExplorerResult {
        val url = "${ChainProvider.RYDBERG.apiBaseUrl}/getTransactionByHash?hash=$hash"
        val body = client.newCall(ChainProvider.getRequest(url)).execute().body?.string()
            ?: return ExplorerResult.Error("No response")
        val json = JSONObject(body)
        // `optInt` gives 0 when "code" is absent, so a response without code 1 is reported as not
        // found.
        if (json.optInt("code") != 1) return ExplorerResult.Error("Not found on Rydberg")
        val data = json.optJSONObject("data") ?: return ExplorerResult.Error("Empty data")
        return ExplorerResult.Transaction(
            hash = hash,
            from = data.optString("from"),
            to = data.optString("to"),
            value = data.optString("value", "0"),
            status = if (data.optBoolean("status", true)) "success" else "failed"
        )
    }

    private fun searchBtcTxHash(hash: String): ExplorerResult {
        val url = "${ChainProvider.BITCOIN.apiBaseUrl}/api/tx/$hash"
        val body = client.newCall(ChainProvider.getRequest(url)).execute().body?.string()
            ?: return ExplorerResult.Error("No response")
        val json = JSONObject(body)
        // Sender and receiver are left empty, and the value shown is the response's "fee" field.
        return ExplorerResult.Transaction(
            hash = hash,
            from = "",
            to = "",
            value = json.optString("fee", "0"),
            status = if (json.optJSONObject("status")?.optBoolean("confirmed") == true) "confirmed" else "mempool"
        )
    }

    private fun searchBlockNumber(blockNumber: Long): ExplorerResult {
        val url = "${ChainProvider.RYDBERG.apiBaseUrl}/getBlockByNumber?number=$blockNumber"
        val body = client.newCall(ChainProvider.getRequest(url)).execute().body?.string()
            ?: return ExplorerResult.Error("No response")
        val json = JSONObject(body)
        if (json.optInt("code") != 1) return ExplorerResult.Error("Block not found")
        val data = json.optJSONObject("data") ?: return ExplorerResult.Error("Empty data")
        return ExplorerResult.Block(
            number = blockNumber.toString(),
            hash = data.optString("hash"),
            timestamp = data.optLong("timestamp", 0),
            txCount = data.optInt("transactionCount", 0)
        )
    }

    private suspend fun searchAddress(address: String): ExplorerResult {
        // `detectChain` picks the chain, and the balance string is suffixed with that chain's
        // symbol.
        val chain = ChainProvider.detectChain(address)
        val balance = multichainQueryService.getBalance(address, chain)
        return ExplorerResult.Address(
            address = address,
            balance = "${balance.balance} ${chain.symbol}",
            chain = chain
        )
    }

    // ═══════════════════════════════════════════════════════════
    // Rydberg-specific panel data
    // ═══════════════════════════════════════════════════════════

    suspend fun getRydbergPanelData(): RydbergPanelData {
        return withContext(Dispatchers.IO) {
            try {
                val host = ChainProvider.RYDBERG.apiBaseUrl
                // If this request or its parse throws, the outer catch returns all-zero data and
                // drops any recent transactions.
                val statsBody = client.newCall(ChainProvider.getRequest("$host/home/getStatistics"))
                    .execute().body?.string()

                // With no body, `statsData` stays null and every statistic below falls back to 0.
                val statsData = if (statsBody != null) JSONObject(statsBody).optJSONObject("data") else null

                val recentTxs = mutableListOf<String>()
                try {
                    val txBody = client.newCall(ChainProvider.getRequest("$host/home/getLatestTransactions"))
                        .execute().body?.string() ?: ""
                    val list = JSONObject(txBody).optJSONObject("data")?.optJSONArray("list")
                    // Takes at most the first five entries of "list".
                    if (list != null) for (i in 0 until minOf(list.length(), 5)) {
                        val tx = list.getJSONObject(i)
                        // Keeps only the sender's last eight characters. "0xabcdef0123456789"
                        // becomes "0x…23456789 → transfer" when "methodName" is absent.
                        val from = tx.optString("from", "").takeLast(8)
                        recentTxs.add("0x…$from → ${tx.optString("methodName", "transfer")}")
                    }
                } catch (e: Throwable) {
                    // Recent transactions are optional; keep whatever was collected
                }

                RydbergPanelData(
                    latestBlock = statsData?.optLong("latestBlock", 0) ?: 0,
                    totalAgents = statsData?.optInt("totalAgents", 0) ?: 0,
                    activePoBNodes = statsData?.optInt("activePoBNodes", 0) ?: 0,
                    tps = statsData?.optDouble("tps", 0.0) ?: 0.0,
                    recentActivity = recentTxs
                )
            } catch (e: Exception) {
                Log.w(TAG, "Rydberg panel error: ${e.message}")
                // Fallback used when the statistics call or its JSON fails.
                RydbergPanelData(0, 0, 0, 0.0, emptyList())
            }
        }
    }
}
