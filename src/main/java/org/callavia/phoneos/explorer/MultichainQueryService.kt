/*
 * Fetches native balances, recent transactions, ERC-20 token holdings and fee levels for an
 * address by calling each chain's public HTTP API and parsing the JSON reply. Each public suspend
 * method switches to Dispatchers.IO and picks a private per-chain fetcher from chain.type. Any
 * thrown error turns into a fallback value instead of propagating: a "0" balance, an empty list or
 * placeholder fees. All requests share one OkHttp client. Raw smallest-unit integers are scaled to
 * whole-coin decimal strings with BigDecimal.
 */
package org.callavia.phoneos.explorer

import android.util.Log
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 多链只读查询服务
 * 通过公共 API 获取余额、交易历史、Token 列表、Gas 费用
 */
@Singleton
class MultichainQueryService @Inject constructor(
    baseClient: OkHttpClient
) {
    /**
     * newBuilder keeps the injected client's connection pool and dispatcher but caps each whole
     * call, body read included, at 8 seconds. A slow endpoint therefore ends in the catch blocks
     * as an exception rather than stalling the coroutine.
     */
    private val client = baseClient.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
    private val TAG = "MultichainQuery"
    /**
     * Content type for the POST bodies sent to the Solana JSON-RPC endpoint and the RYDBERG
     * transaction list.
     */
    private val JSON = "application/json".toMediaType()

    // ══════════════════════════════════════════════════════════
    //  原生余额
    // ══════════════════════════════════════════════════════════

    suspend fun getBalance(address: String): ChainBalance = getBalance(address, ChainProvider.detectChain(address))

    /**
     * Catching Throwable means timeouts, HTTP failures and malformed JSON all come back as a "0"
     * balance. Callers cannot tell a failed query from an empty address.
     */
    suspend fun getBalance(address: String, chain: ChainConfig): ChainBalance = withContext(Dispatchers.IO) {
        try {
            when (chain.type) {
                // These chain types share one fetcher. RYDBERG differs only in URL and response
                // shape, handled inside blockscoutBalance.
                ChainType.MAINNET, ChainType.ETHEREUM, ChainType.RYDBERG,
                ChainType.BSC, ChainType.POLYGON, ChainType.BASE,
                ChainType.ARBITRUM, ChainType.OPTIMISM -> blockscoutBalance(address, chain)
                ChainType.BITCOIN -> btcBalance(address)
                ChainType.TON -> tonBalance(address)
                ChainType.SOLANA -> solanaBalance(address)
                ChainType.TRON -> tronBalance(address)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Balance [${chain.name}]: ${e.message}")
            ChainBalance(chain, address, "0")
        }
    }

    /**
     * The HTTP status is not checked, so an error page's body still reaches JSONObject; if it is
     * not JSON, the constructor throws into getBalance's catch.
     */
    private fun blockscoutBalance(address: String, chain: ChainConfig): ChainBalance {
        val url = if (chain.type == ChainType.RYDBERG)
            "${chain.apiBaseUrl}/home/getAddressBalance?address=$address"
        else
            "${chain.apiBaseUrl}/api/v2/addresses/$address"
        val resp = client.newCall(ChainProvider.getRequest(url)).execute().body?.string() ?: return ChainBalance(chain, address, "0")
        val json = JSONObject(resp)
        // RYDBERG nests the amount under data.balance, while the others use top-level
        // coin_balance. Either way a missing field yields "0".
        val raw = if (chain.type == ChainType.RYDBERG) {
            json.optJSONObject("data")?.optString("balance", "0") ?: "0"
        } else {
            json.optString("coin_balance", "0")
        }
        // The raw integer string is scaled by chain.decimals, e.g. "1500000000000000000" with 18
        // decimals becomes "1.5".
        return ChainBalance(chain, address, formatBalance(raw, chain.decimals))
    }

    private fun btcBalance(address: String): ChainBalance {
        val resp = client.newCall(ChainProvider.getRequest("${ChainProvider.BITCOIN.apiBaseUrl}/api/address/$address"))
            .execute().body?.string() ?: return ChainBalance(ChainProvider.BITCOIN, address, "0")
        val json = JSONObject(resp)
        val stats = json.optJSONObject("chain_stats")
        // Only chain_stats is read, so mempool amounts are not counted. Balance in satoshis is
        // funded minus spent.
        val funded = stats?.optLong("funded_txo_sum", 0) ?: 0L
        val spent = stats?.optLong("spent_txo_sum", 0) ?: 0L
        // Example: funded 150000000 and spent 50000000 give 100000000, which moves 8 places to
        // "1.00000000". Unlike formatBalance, trailing zeros are kept.
        val balance = BigDecimal.valueOf(funded - spent).movePointLeft(8).toPlainString()
        return ChainBalance(ChainProvider.BITCOIN, address, balance)
    }

    private fun tonBalance(address: String): ChainBalance {
        val resp = client.newCall(ChainProvider.getRequest("${ChainProvider.TON.apiBaseUrl}/v2/accounts/$address"))
            .execute().body?.string() ?: return ChainBalance(ChainProvider.TON, address, "0")
        val json = JSONObject(resp)
        val nanotons = json.optLong("balance", 0)
        // Nanotons scale by 9 places, e.g. 2500000000 becomes "2.500000000".
        val balance = BigDecimal.valueOf(nanotons).movePointLeft(9).toPlainString()
        return ChainBalance(ChainProvider.TON, address, balance)
    }

    private fun solanaBalance(address: String): ChainBalance {
        // JSON-RPC getBalance takes the address as its only param and answers with result.value in
        // lamports, scaled by 9 places below.
        val body = JSONObject()
            .put("jsonrpc", "2.0").put("id", 1).put("method", "getBalance")
            .put("params", JSONArray().put(address)).toString()
        val req = Request.Builder().url(ChainProvider.SOLANA.apiBaseUrl)
            .post(body.toRequestBody(JSON)).header("Content-Type", "application/json").build()
        val resp = client.newCall(req).execute().body?.string() ?: return ChainBalance(ChainProvider.SOLANA, address, "0")
        val json = JSONObject(resp)
        val lamports = json.optJSONObject("result")?.optLong("value", 0) ?: 0L
        val balance = BigDecimal.valueOf(lamports).movePointLeft(9).toPlainString()
        return ChainBalance(ChainProvider.SOLANA, address, balance)
    }

    private fun tronBalance(address: String): ChainBalance {
        val resp = client.newCall(ChainProvider.getRequest("${ChainProvider.TRON.apiBaseUrl}/api/account?address=$address"))
            .execute().body?.string() ?: return ChainBalance(ChainProvider.TRON, address, "0")
        val json = JSONObject(resp)
        val sun = json.optLong("balance", 0)
        // Sun scales by 6 places, e.g. 1234567 becomes "1.234567".
        val balance = BigDecimal.valueOf(sun).movePointLeft(6).toPlainString()
        return ChainBalance(ChainProvider.TRON, address, balance)
    }

    // ══════════════════════════════════════════════════════════
    //  交易历史
    // ══════════════════════════════════════════════════════════

    suspend fun getTransactionHistory(address: String, chain: ChainConfig, limit: Int = 20): List<ChainTransaction> = withContext(Dispatchers.IO) {
        // Like getBalance, any failure yields an empty list, indistinguishable from an address
        // with no history.
        try {
            when (chain.type) {
                ChainType.MAINNET, ChainType.ETHEREUM, ChainType.RYDBERG,
                ChainType.BSC, ChainType.POLYGON, ChainType.BASE,
                ChainType.ARBITRUM, ChainType.OPTIMISM -> blockscoutTxHistory(address, chain, limit)
                ChainType.BITCOIN -> btcTxHistory(address, limit)
                ChainType.TON -> tonTxHistory(address, limit)
                ChainType.TRON -> tronTxHistory(address, limit)
                // No request is made for Solana; the result is always empty.
                ChainType.SOLANA -> emptyList()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "TxHistory [${chain.name}]: ${e.message}")
            emptyList()
        }
    }

    private fun blockscoutTxHistory(address: String, chain: ChainConfig, limit: Int): List<ChainTransaction> {
        val url: String; val req: Request
        // RYDBERG takes a JSON POST for page 1 with pageSize = limit. The other types use a GET
        // whose filter is the URL-encoded text "to | from".
        if (chain.type == ChainType.RYDBERG) {
            url = "${chain.apiBaseUrl}/getAccountTransactions"
            val body = JSONObject().put("address", address).put("page", 1).put("pageSize", limit).toString()
            req = Request.Builder().url(url).post(body.toRequestBody(JSON))
                .header("Content-Type", "application/json").build()
        } else {
            url = "${chain.apiBaseUrl}/api/v2/addresses/$address/transactions?filter=to%20%7C%20from&limit=$limit"
            req = ChainProvider.getRequest(url)
        }
        val resp = client.newCall(req).execute().body?.string() ?: return emptyList()
        val json = JSONObject(resp)
        val txArray = if (chain.type == ChainType.RYDBERG)
            json.optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
        else
            json.optJSONArray("items") ?: return emptyList()

        // The server may return more items than asked, so the loop stops at limit. Both response
        // shapes are read with the same field names; missing strings become "" and a missing
        // timestamp becomes 0.
        return (0 until minOf(txArray.length(), limit)).map { i ->
            val tx = txArray.getJSONObject(i)
            ChainTransaction(
                hash = tx.optString("hash"),
                from = tx.optString("from"), to = tx.optString("to"),
                value = tx.optString("value", "0"),
                timestamp = tx.optLong("timestamp", 0),
                status = tx.optString("status", "ok")
            )
        }
    }

    private fun btcTxHistory(address: String, limit: Int): List<ChainTransaction> {
        val resp = client.newCall(ChainProvider.getRequest("${ChainProvider.BITCOIN.apiBaseUrl}/api/address/$address/txs"))
            .execute().body?.string() ?: return emptyList()
        // This endpoint returns a bare JSON array, not an object. From, to and value are left
        // empty or "0" because only the txid and status are read.
        val arr = JSONArray(resp)
        return (0 until minOf(arr.length(), limit)).map { i ->
            val tx = arr.getJSONObject(i)
            ChainTransaction(
                hash = tx.optString("txid"), from = "", to = "", value = "0",
                timestamp = tx.optJSONObject("status")?.optLong("block_time", 0) ?: 0,
                status = if (tx.optJSONObject("status")?.optBoolean("confirmed") == true) "confirmed" else "pending"
            )
        }
    }

    private fun tonTxHistory(address: String, limit: Int): List<ChainTransaction> {
        // Only the event id and timestamp are taken from each TON event; status is fixed to "ok".
        val resp = client.newCall(ChainProvider.getRequest("${ChainProvider.TON.apiBaseUrl}/v2/accounts/$address/events?limit=$limit"))
            .execute().body?.string() ?: return emptyList()
        val json = JSONObject(resp)
        val events = json.optJSONArray("events") ?: return emptyList()
        return (0 until minOf(events.length(), limit)).map { i ->
            val ev = events.getJSONObject(i)
            ChainTransaction(
                hash = ev.optString("event_id"), from = "", to = "", value = "0",
                timestamp = ev.optLong("timestamp", 0), status = "ok"
            )
        }
    }

    private fun tronTxHistory(address: String, limit: Int): List<ChainTransaction> {
        val resp = client.newCall(ChainProvider.getRequest("${ChainProvider.TRON.apiBaseUrl}/api/transaction?address=$address&limit=$limit"))
            .execute().body?.string() ?: return emptyList()
        val json = JSONObject(resp)
        val data = json.optJSONArray("data") ?: return emptyList()
        return (0 until minOf(data.length(), limit)).map { i ->
            val tx = data.getJSONObject(i)
            ChainTransaction(
                hash = tx.optString("hash"),
                from = tx.optString("ownerAddress", ""),
                to = tx.optString("toAddress", ""),
                value = tx.optString("amount", "0"),
                timestamp = tx.optLong("timestamp", 0) / 1000,
                status = "ok"
            )
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Token 列表 (ERC-20)
    // ══════════════════════════════════════════════════════════

    suspend fun getTokenList(address: String, chain: ChainConfig): List<TokenBalance> = withContext(Dispatchers.IO) {
        // Only the types served by the shared fetcher reach the request; Bitcoin, TON, Solana and
        // Tron get an empty list without any network call. RYDBERG is included here and queried on
        // the v2 token-balances path.
        if (chain.type !in listOf(ChainType.RYDBERG, ChainType.MAINNET, ChainType.ETHEREUM,
                ChainType.BSC, ChainType.POLYGON, ChainType.BASE, ChainType.ARBITRUM, ChainType.OPTIMISM))
            return@withContext emptyList()
        try {
            val url = "${chain.apiBaseUrl}/api/v2/addresses/$address/token-balances"
            val resp = client.newCall(ChainProvider.getRequest(url)).execute().body?.string() ?: return@withContext emptyList()
            // The response must be a top-level array. Entries without a token object are dropped,
            // and balance is the raw value string, not scaled by any decimals.
            val arr = JSONArray(resp)
            (0 until arr.length()).mapNotNull { i ->
                val item = arr.getJSONObject(i)
                val token = item.optJSONObject("token") ?: return@mapNotNull null
                TokenBalance(
                    symbol = token.optString("symbol"),
                    name = token.optString("name"),
                    balance = item.optString("value", "0"),
                    contractAddress = token.optString("address")
                )
            }
        } catch (_: Throwable) { emptyList() }
    }

    // ══════════════════════════════════════════════════════════
    //  Gas 费用
    // ══════════════════════════════════════════════════════════

    suspend fun getGasFee(chain: ChainConfig): GasFee = withContext(Dispatchers.IO) {
        try {
            when (chain.type) {
                // Bitcoin is the only chain with live fee data. A missing field uses the given
                // default, e.g. no halfHourFee gives "20 sat/vB".
                ChainType.BITCOIN -> {
                    val resp = client.newCall(ChainProvider.getRequest("${ChainProvider.BITCOIN.apiBaseUrl}/api/v1/fees/recommended"))
                        .execute().body?.string() ?: return@withContext GasFee(chain.type, "10", "20", "50")
                    val json = JSONObject(resp)
                    GasFee(chain.type,
                        slow = "${json.optInt("hourFee", 10)} sat/vB",
                        normal = "${json.optInt("halfHourFee", 20)} sat/vB",
                        fast = "${json.optInt("fastestFee", 50)} sat/vB")
                }
                else -> GasFee(chain.type, slow = "1 Gwei", normal = "2 Gwei", fast = "5 Gwei")
            }
        } catch (_: Throwable) { GasFee(chain.type, "–", "–", "–") }
    }

    // ══════════════════════════════════════════════════════════
    //  工具
    // ══════════════════════════════════════════════════════════

    private fun formatBalance(raw: String, decimals: Int): String {
        // stripTrailingZeros drops padding after scaling, e.g. "1000000000000000000" with 18
        // decimals gives "1". toPlainString avoids exponent notation. A raw value that is not a
        // number is returned unchanged.
        return try {
            BigDecimal(raw).movePointLeft(decimals).stripTrailingZeros().toPlainString()
        } catch (_: Throwable) { raw }
    }
}
