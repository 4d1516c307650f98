/*
 * Checks an exchange token with a GET request to the mall's verify endpoint and turns the
 * response's data object into an ExchangeTokenInfo. Any thrown error, from an HTTP status or from
 * JSON parsing, comes back as a failed Result.
 */
package org.callavia.phoneos.exchange.repository

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal suspend fun verifyExchangeToken(
    repository: ExchangeRepository,
    token: String
): Result<ExchangeRepository.ExchangeTokenInfo> = runCatching {
    // Encoding keeps characters such as + or & inside the token query value.
    val encoded = URLEncoder.encode(token, "UTF-8")
    val url = "https://mall.example/proai/exchange/verify_token?token=$encoded"
    val request = Request.Builder()
        .url(url)
        .get()
        .build()
    repository.wanwuClient.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // 400 means the code is invalid or used, 404 means it was already credited, and 410
            // means it expired. Any other failure gets a generic retry message.
            val msg = when (response.code) {
                400 -> "二维码无效或已被使用"
                404 -> "此次兑换已经入账过了"
                410 -> "二维码已过期, 请回到商城重新发起"
                else -> "校验失败, 请稍后重试"
            }
            throw Exception(msg)
        }
        val json = JSONObject(body)
        val data = json.optJSONObject("data") ?: throw Exception("数据解析失败")
        // The opt getters fill missing fields with 0 or an empty string instead of throwing.
        ExchangeRepository.ExchangeTokenInfo(
            exchangeId = data.optLong("exchange_id"),
            mallUid = data.optLong("mall_uid"),
            amount = data.optInt("amount"),
            expiresAt = data.optString("expires_at"),
            ref = data.optString("ref")
        )
    }
}
