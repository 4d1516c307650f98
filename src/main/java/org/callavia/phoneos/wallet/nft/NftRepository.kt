/*
 * Fetches the NFTs held by a wallet address from a remote service over HTTP and turns the JSON
 * into NftItem values. loadOwned drives the flow on the IO dispatcher: it reads the group list,
 * keeps the groups that report owned goods, then pages through each kept group's assets in
 * parallel coroutines. Both requests go through postForData, which adds client headers, checks the
 * HTTP status and the envelope code, and returns the raw data field. An exception from either
 * stage becomes a failed Result rather than propagating.
 */
package org.callavia.phoneos.wallet.nft

import android.util.Log
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.callavia.phoneos.core.Constants

/**
 * NFT 数据仓储：
 *  - POST /nft/groupList（分组，带 osType/versionName/versionNum/language 头），返回 `data` 直接是数组（无分页包）；
 *  - POST /nft/walletAssets（每组分页拉取，pageSize 100），返回 `data` 直接是数组，分页靠"取满一页就翻下一页"。
 * 仅取 myGoodsNum > 0 的组，各组并发拉完后合并为 [NftItem]。
 */
@Singleton
class NftRepository @Inject constructor(
    baseHttpClient: OkHttpClient,
) {
    /**
     * The derived client keeps the injected client's configuration and overrides only the connect
     * and read timeouts.
     */
    private val client = baseHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** 拉取钱包内全部 NFT；网络/解析异常非致命 → 返回 Result.failure。 */
    suspend fun loadOwned(address: String): Result<List<NftItem>> = withContext(Dispatchers.IO) {
        // A blank address returns an empty success without making any request.
        if (address.isBlank()) return@withContext Result.success(emptyList())
        try {
            val groups = fetchGroups(address).filter { it.myGoodsNum > 0 }
            if (groups.isEmpty()) return@withContext Result.success(emptyList())
            // Inside coroutineScope, the first group fetch that throws cancels the other fetches
            // and rethrows here. The catch below then reports a single failure instead of partial
            // results.
            val items = coroutineScope {
                groups.map { group -> async { fetchAssets(address, group.id) } }
                    .awaitAll()
                    .flatten()
            }
            Result.success(items)
        } catch (e: Exception) {
            // Only the message is logged; the full exception is carried in the returned failure.
            Log.w(TAG, "loadOwned failed: ${e.message}")
            Result.failure(e)
        }
    }

    /** groupList 的 `data` 直接是数组（无分页包），用 optJSONObject 逐项读取（容错）。 */
    private fun fetchGroups(address: String): List<NftGroup> {
        val body = JSONObject().put("userAddress", address).toString()
        // A null or non-array data value yields no groups, not an error.
        val arr = postForData("groupList", body) as? JSONArray ?: return emptyList()
        val out = ArrayList<NftGroup>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped. A missing myGoodsNum reads as 0, so that group is
            // dropped by the filter in loadOwned.
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optInt("id")
            // The Chinese name is preferred, and the English name is used when the Chinese one is
            // blank.
            val name = obj.optString("zhName").ifBlank { obj.optString("enName") }
            out.add(
                NftGroup(
                    id = id,
                    name = name,
                    chainName = obj.optString("chainName"),
                    image = obj.optString("image"),
                    myGoodsNum = obj.optInt("myGoodsNum"),
                )
            )
        }
        return out
    }

    /**
     * 拉取指定组的全部资产（分页，每页 [PAGE_SIZE]）。
     * 分页判定：当前页 < pageSize → 这是末页，停；否则继续下一页。
     * 防护：循环上限 [MAX_PAGES]、空页提前退出。
     */
    private fun fetchAssets(address: String, groupId: Int): List<NftItem> {
        val out = ArrayList<NftItem>()
        var page = 1
        while (page <= MAX_PAGES) {
            val body = JSONObject()
                .put("pageSize", PAGE_SIZE)
                .put("pageNum", page)
                .put("userAddress", address)
                .put("groupId", groupId)
                .toString()
            // A non-array data value ends paging but keeps the items already collected from
            // earlier pages.
            val arr = postForData("walletAssets", body) as? JSONArray ?: break
            if (arr.length() == 0) break
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The title falls back from fractallerNftNo to the Chinese or English name. The
                // subtitle falls back from worldChangeMachineNo to albumName.
                val fractNo = o.optString("fractallerNftNo")
                val zhName = o.optString("zhName").ifBlank { o.optString("enName") }
                val machineNo = o.optString("worldChangeMachineNo")
                val albumName = o.optString("albumName")
                out.add(
                    NftItem(
                        id = o.optInt("id"),
                        image = o.optString("image"),
                        title = fractNo.ifBlank { zhName },
                        subtitle = machineNo.ifBlank { albumName },
                        albumName = albumName,
                        chainTokenId = o.optString("chainTokenId"),
                        price = o.optString("price"),
                        status = o.optString("status"),
                        statusText = o.optString("statusText"),
                    )
                )
            }
            // Pages of 100, 100 and 37 items stop after page 3 with 237 items. A group of exactly
            // 200 needs a third request, which returns an empty page and breaks at the length
            // check. MAX_PAGES caps a group at 1000 items.
            if (arr.length() < PAGE_SIZE) break
            page++
        }
        return out
    }

    /** POST JSON 到 `api/nft/<path>`，成功返回 `data`（可能是 JSONArray），失败抛异常。 */
    private fun postForData(path: String, jsonBody: String): Any? {
        val req = Request.Builder()
            .url(BASE + path)
            .header("osType", "1")
            .header("versionName", Constants.APP_VERSION_NAME)
            .header("versionNum", Constants.APP_VERSION_CODE.toString())
            .header("language", Locale.getDefault().language.ifBlank { "zh" })
            .post(jsonBody.toRequestBody(jsonMedia))
            .build()
        // use closes the response on every path, including the error() throws. A non-2xx status
        // throws IllegalStateException naming the path and status code.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("$path http ${resp.code}")
            val s = resp.body?.string().orEmpty()
            // An empty body returns null, which callers treat as no data.
            if (s.isBlank()) return null
            val json = JSONObject(s)
            // A missing code reads as -1 and fails the check. Both 200 and 0 count as success.
            val code = json.optInt("code", -1)
            if (code != 200 && code != 0) error("$path code=$code msg=${json.optString("msg")}")
            // An explicit JSON null becomes Kotlin null; otherwise the raw value is returned and
            // callers check its type with as?.
            return if (json.isNull("data")) null else json.opt("data")
        }
    }

    companion object {
        private const val TAG = "NftRepository"
        /**
         * BASE must end with a slash because the path is appended to it directly.
         */
        private const val BASE = "https://nft-service.example/probe/api/nft/"
        private const val PAGE_SIZE = 100
        private const val MAX_PAGES = 10
    }
}
