package org.callavia.phoneos.exchange.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.callavia.phoneos.exchange.model.ShkdExtractRecord
import org.callavia.phoneos.exchange.network.AuthManager

@Singleton
class ExchangeRepository @Inject constructor(
    private val authManager: AuthManager,
    private val gson: Gson,
    private val wanwuClient: OkHttpClient,
 ) {

    data class ExchangeTokenInfo(val exchangeId: Long, val mallUid: Long, val amount: Int, val expiresAt: String, val ref: String)

    data class BetResult(val betId: String, val upOdds: Int, val downOdds: Int)

    private data class HttpBodyAndResponse(val body: String, val response: Response)

    /**
     * Fetch a page of extract history records.
     * Headers: loginuserinfoid: <userId>, uid: <userId>
     * The response may be a bare JSON array, or an object holding the array
     * in `data.list` or `data`.
     */
    suspend fun getShkdExtractHistory(
        page: Int,
        size: Int,
    ): Result<List<ShkdExtractRecord>> =
        withContext(Dispatchers.IO) {
            /**
             * Every failure is recovered to an empty list, so the Result is always a success and
             * callers cannot tell an error from no records.
             */
            runCatching {
                val userId = authManager.getUserId()
                // A user id of zero or below returns an empty list without any request.
                if (userId <= 0) return@runCatching emptyList()

                val url = "https://mall.example/proai/aitv/progold/extract/records" +
                    "?pageNum=$page&pageSize=$size"

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("loginuserinfoid", "$userId")
                    .header("uid", "$userId")
                    .build()

                wanwuClient.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful || body.isBlank()) {
                        return@use emptyList()
                    }

                    // A body starting with "[" is used as is; otherwise the object's data.list is
                    // preferred over a data array, and "[]" when neither exists. A body that is
                    // neither an array nor an object makes JSONObject throw, which ends in an
                    // empty list.
                    val arrayJson = body
                        .trimStart()
                        .takeIf { it.startsWith("[") }
                        ?: JSONObject(body).run {
                            optJSONObject("data")?.optJSONArray("list")
                                ?: optJSONArray("data")
                        }?.toString()
                        ?: "[]"

                    // The anonymous subclass keeps the generic element type at runtime, which a
                    // plain class literal would lose.
                    val type = object : TypeToken<List<ShkdExtractRecord>>() {}.type
                    gson.fromJson<List<ShkdExtractRecord>>(
                        arrayJson,
                        type,
                    ).orEmpty()
                }
            }.recoverCatching {
                // Any failure falls back to an empty list.
                emptyList()
            }
        }

    companion object
}
