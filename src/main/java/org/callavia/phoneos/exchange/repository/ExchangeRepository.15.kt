package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.CreateGridRequest
import org.callavia.phoneos.exchange.model.GridDashboard
import org.callavia.phoneos.exchange.model.GridStrategy
import org.callavia.phoneos.exchange.model.SmartModeRequest
import org.callavia.phoneos.exchange.model.SmartModeResponse
import org.callavia.phoneos.exchange.network.ProZuulApi

/**
 * Singleton scope gives every injected caller the same instance and ProZuulApi.
 */
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi
) {

    /**
     * Only this method declares its type, Result<Any>; the others take theirs from apiCall.
     */
    suspend fun initiateP2POrder(offerId: String, amount: Double, payType: Int): Result<Any> = apiCall {
        // The keys are passed to ProZuulApi exactly as written, so renaming one changes what
        // initiateP2POrder receives.
        api.initiateP2POrder(mapOf("offerId" to offerId, "amount" to amount, "payType" to payType))
    }

    suspend fun getSmartGridParams(symbol: String, investment: Double) = apiCall {
        api.getSmartGridParams(SmartModeRequest(symbol, investment))
    }

    suspend fun createGridStrategy(request: CreateGridRequest) = apiCall {
        api.createGridStrategy(request)
    }

    /**
     * A null status is forwarded unchanged to getGridStrategies.
     */
    suspend fun getGridStrategies(status: String? = null) = apiCall {
        api.getGridStrategies(status)
    }

    suspend fun getGridDashboard(strategyId: Long) = apiCall {
        api.getGridDashboard(strategyId)
    }
}
