/*
 * Sends a spot buy order for the current user through api.spotBuy, and logs the request map and
 * the response in debug builds only.
 */
package org.callavia.phoneos.exchange.repository

import android.util.Log
import org.callavia.phoneos.BuildConfig
import org.callavia.phoneos.exchange.model.ApiResponse

internal suspend fun ExchangeRepository.placeBuyOrder(type: String, symbol: String, amount: Double, price: Double): ApiResponse<Any?> {
    // The type "MARKET" is sent as "2"; any other type string is sent as "1".
    val request = mapOf(
        "userId" to authManager.getUserId(), "symbol" to symbol, "volume" to amount, "price" to price,
        "source" to "1", "type" to if (type == "MARKET") "2" else "1", "_v" to "xh_s_c_1848"
    )
    if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "▶ BUY REQUEST: $request")
    val response = api.spotBuy(request)
    if (BuildConfig.DEBUG) Log.d("TRADE_DEBUG", "◀ BUY RESPONSE: code=${response.code} msg=${response.message} data=${response.data}")
    return response
}
