package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.EarnProduct
import org.callavia.phoneos.exchange.model.EarnSummary
import org.callavia.phoneos.exchange.model.GridTradingPair
import org.callavia.phoneos.exchange.network.ProZuulApi

/**
 * One shared instance per injector; each method passes its ProZuulApi request through apiCall and
 * returns a Result, so callers branch on success or failure.
 */
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi
) {
    // ---- Grid trading ----

    suspend fun pauseGrid(id: Long): Result<Any> = apiCall { api.pauseGridStrategy(id) }

    /**
     * As with pauseGrid, the body is typed Any, so callers can rely only on success or failure.
     */
    suspend fun resumeGrid(id: Long): Result<Any> = apiCall { api.resumeGridStrategy(id) }

    suspend fun stopGrid(id: Long): Result<Any> = apiCall { api.stopGridStrategy(id) }

    // ---- Grid trading pairs ----

    suspend fun getGridTradingPairs(): Result<List<GridTradingPair>> = apiCall { api.getGridTradingPairs() }

    // ---- Earn ----

    suspend fun getEarnProducts(): Result<EarnSummary> = apiCall { api.getEarnProducts() }

    /**
     * Yields a bare product list, unlike getEarnProducts, which yields an EarnSummary.
     */
    suspend fun getEarnProductsPublic(): Result<List<EarnProduct>> = apiCall { api.getEarnProductsPublic() }

}
