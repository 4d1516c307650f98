package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.FuturesBalance
import org.callavia.phoneos.exchange.model.FuturesOpenOrder
import org.callavia.phoneos.exchange.model.FuturesPosition
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

/**
 * One shared instance that stores no user; authManager.getUserId() is read inside each request
 * block, so calls follow the currently signed-in user.
 */
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {

    suspend fun cancelFuturesOrder(orderId: String): Result<Any> {
        // Only the order id is sent here; unlike the other calls, no user id is attached.
        return apiCall { api.cancelFuturesOrder(orderId) }
    }

    suspend fun getFuturesPositions(symbol: String? = null): Result<List<FuturesPosition>> {
        // A null symbol is passed to the API unchanged rather than filtered here.
        return apiCall { api.getFuturesPositions(symbol, uid = authManager.getUserId()) }
    }

    suspend fun getFuturesOpenOrders(symbol: String? = null): Result<List<FuturesOpenOrder>> {
        return apiCall { api.getFuturesOpenOrders(symbol, uid = authManager.getUserId()) }
    }

    suspend fun getFuturesBalance(symbol: String): Result<FuturesBalance> {
        return apiCall { api.getFuturesBalance(symbol, authManager.getUserId()) }
    }

    suspend fun getFuturesBalanceList(): Result<List<FuturesBalance>> {
        return apiCall { api.getFuturesBalanceList(uid = authManager.getUserId()) }
    }
}
