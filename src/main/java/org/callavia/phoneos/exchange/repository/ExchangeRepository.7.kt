/*
 * Builds spot-trading requests for ProZuulApi in one shared repository, reading the user id from
 * AuthManager each time a request map is built. Every public call is passed through apiCall. Buy
 * and sell orders send the same map shape. Raw order-list responses can be turned into SpotOrder
 * objects.
 */
package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.SpotOrder
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    internal val authManager: AuthManager,
) {
    suspend fun getSymbolTypes() = apiCall { api.getSymbolTypeList() }

    suspend fun getSymbolConfigs() = apiCall { api.findSymbolConfig() }

    /**
     * The price is always sent as orderStopLossPrice, while proceeds carries it only for LIMIT
     * orders: type "MARKET" with price 10.0 sends proceeds as null.
     */
    suspend fun placeBuyOrder(symbol: String, price: Double, amount: Double, type: String = "LIMIT") =
        apiCall {
            api.spotPlaceOrder(mapOf(
                "userId" to authManager.getUserId(),
                "shareSymbol" to symbol,
                "tradeType" to "BUY",
                "type" to type,
                "amount" to amount,
                "orderStopLossPrice" to price,
                "proceeds" to (if (type == "LIMIT") price else null),
            ))
        }

    /**
     * Identical to placeBuyOrder except for tradeType SELL, so changes to either map should be
     * kept in step.
     */
    suspend fun placeSellOrder(symbol: String, price: Double, amount: Double, type: String = "LIMIT") =
        apiCall {
            api.spotPlaceOrder(mapOf(
                "userId" to authManager.getUserId(),
                "shareSymbol" to symbol,
                "tradeType" to "SELL",
                "type" to type,
                "amount" to amount,
                "orderStopLossPrice" to price,
                "proceeds" to (if (type == "LIMIT") price else null),
            ))
        }

    // Cancel pending order; the id is sent as a number when it parses as one
    suspend fun cancelSpotOrder(orderId: String, symbol: String = "TCO/SHKD") =
        apiCall { api.spotCancelOrder(mapOf(
            "id" to (orderId.toLongOrNull() ?: orderId),
            "userId" to authManager.getUserId(),
            "symbol" to symbol,
        )) }

    /**
     * A null map, or an OrderList key that is missing or not a list, gives an empty list, and list
     * entries that are not maps are skipped.
     */
    private fun parseOrderList(data: Map<String, Any?>?): List<SpotOrder> {
        if (data == null) return emptyList()
        val list = data["OrderList"] as? List<*> ?: return emptyList()

        return list.filterIsInstance<Map<*, *>>().map { m ->
            @Suppress("UNCHECKED_CAST")
            val raw = m as Map<String, Any?>
            // Missing fields fall back to an empty string or zero. Numbers must arrive as Number,
            // so a price of "1.5" gives 0.0, yet status goes through toString, so both 2 and "2"
            // give 2.
            SpotOrder(
                orderId = raw["orderId"]?.toString() ?: "",
                symbol = raw["symbol"]?.toString() ?: "",
                side = raw["side"]?.toString() ?: "",
                price = (raw["price"] as? Number)?.toDouble() ?: 0.0,
                volume = (raw["volume"] as? Number)?.toDouble() ?: 0.0,
                dealVolume = (raw["dealVolume"] as? Number)?.toDouble() ?: 0.0,
                dealMoney = (raw["dealMoney"] as? Number)?.toDouble() ?: 0.0,
                avgPrice = (raw["avgPrice"] as? Number)?.toDouble() ?: 0.0,
                status = raw["status"]?.toString()?.toIntOrNull() ?: 0,
                createTime = (raw["createTime"] as? Number)?.toLong() ?: 0L,
                fee = (raw["fee"] as? Number)?.toDouble() ?: 0.0,
            )
        }
    }
}
