package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.AccountHealth
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.FuturesUserConfig
import org.callavia.phoneos.exchange.model.P2POffer
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val authManager: AuthManager,
    private val api: ProZuulApi
) {

    // === Futures Extra ===

    suspend fun getFuturesUserConfig(symbol: String): Result<FuturesUserConfig> = apiCall {
        // The user id is read from authManager on each call rather than held here.
        api.getFuturesUserConfig(symbol, authManager.getUserId())
    }

    suspend fun updateFuturesConfig(symbol: String, leverage: Int, marginMode: String): Result<Any> = apiCall {
        // Unlike the config read, no user id is added to this body.
        api.updateFuturesUserConfig(mapOf("symbol" to symbol, "leverage" to leverage, "marginMode" to marginMode))
    }

    /**
     * Either target may be null, and it is still put in the body as a null entry.
     */
    suspend fun setTpSl(positionId: String, takeProfit: Double?, stopLoss: Double?): Result<Any> = apiCall {
        api.setTpSl(mapOf("positionId" to positionId, "takeProfit" to takeProfit, "stopLoss" to stopLoss))
    }

    // === Account Health ===

    suspend fun getAccountHealth(): Result<AccountHealth> = apiCall {
        api.getAccountHealth(authManager.getUserId())
    }

    // === P2P Offers ===

    suspend fun getP2POffers(
        coinName: String? = null, priceCoin: String? = null,
        payType: Int? = null, page: Int = 1
    ): Result<List<P2POffer>> = apiCall {
        // Page size is fixed at 10, and filters left null still go into the map as null values
        // rather than being omitted.
        api.getP2PPricing(mapOf(
            "coinName" to coinName, "priceCoin" to priceCoin,
            "payType" to payType, "pageNum" to page, "pageSize" to 10
        ))
    }

}
