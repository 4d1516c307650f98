package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.FundingRate
import org.callavia.phoneos.exchange.model.FuturesOrderRequest
import org.callavia.phoneos.exchange.model.FuturesSymbolConfig
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {
    /**
     * The body map adds authManager.userId, read when the request is built, so callers never pass
     * a user id; the amount goes as a Double.
     */
    suspend fun internalTransfer(coinName: String, amount: Double, from: String, to: String) =
        apiCall { api.internalTransfer(mapOf(
            "coinName" to coinName,
            "amount" to amount,
            "fromAccount" to from,
            "toAccount" to to,
            "userId" to authManager.userId
        )) }

    // Futures
    suspend fun getFuturesSymbols() = apiCall { api.getFuturesSymbols() }
    suspend fun getFuturesSymbolConfig(symbol: String) = apiCall { api.getFuturesSymbolConfig(symbol) }
    suspend fun getFundingRate(symbol: String) = apiCall { api.getFundingRate(symbol) }
    /**
     * The request is passed on unchanged; no check against the symbol config or funding rate is
     * made here.
     */
    suspend fun placeFuturesOrder(request: FuturesOrderRequest) = apiCall { api.placeFuturesOrder(request) }

}
