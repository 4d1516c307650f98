/*
 * Sends a spot sell order for the current user through api.spotSell; "MARKET" maps to type "2",
 * anything else to "1".
 */
package org.callavia.phoneos.exchange.repository

import org.callavia.phoneos.exchange.model.ApiResponse

internal suspend fun ExchangeRepository.placeSellOrder(type: String, symbol: String, amount: Double, price: Double): ApiResponse<Any?> =
    api.spotSell(mapOf("userId" to authManager.getUserId(), "symbol" to symbol, "volume" to amount, "price" to price, "source" to "1", "type" to if (type == "MARKET") "2" else "1", "_v" to "xh_s_c_1848"))
