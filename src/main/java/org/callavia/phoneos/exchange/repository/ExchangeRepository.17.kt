package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.EarnDepositRequest
import org.callavia.phoneos.exchange.model.EarnHistoryRecord
import org.callavia.phoneos.exchange.model.EarnProduct
import org.callavia.phoneos.exchange.model.EarnRedeemRequest
import org.callavia.phoneos.exchange.model.WindAllResponse
import org.callavia.phoneos.exchange.network.ProZuulApi

// This file is an excerpt: part 17 of 27 of the ExchangeRepository class. This part holds the
// earn product lookup, deposit, redeem and history calls, and the wind product lookup, all
// wrapped in the shared API call helper. The members it relies on from other parts are:
//   private suspend fun <T> apiCall(call: suspend () -> ApiResponse<T>): Result<T>
//   suspend fun getWindOrders(status: String? = null, page: Int = 1): Result<List<WindProduct>>
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
) {

    // ═══════════════════════════════════════════════════════════════
    // Earn 收益平台
    // ═══════════════════════════════════════════════════════════════

    suspend fun getEarnProductDetail(coinName: String): Result<EarnProduct> = apiCall {
        api.getEarnProductDetail(coinName)
    }

    /**
     * Deposit and redeem both answer with an EarnProduct, the same type the detail lookup returns.
     */
    suspend fun earnDeposit(coinName: String, amount: Double): Result<EarnProduct> = apiCall {
        api.earnDeposit(EarnDepositRequest(coinName, amount))
    }

    suspend fun earnRedeem(coinName: String, amount: Double): Result<EarnProduct> = apiCall {
        api.earnRedeem(EarnRedeemRequest(coinName, amount))
    }

    // Pages are fetched 20 records at a time.
    suspend fun getEarnHistory(coinName: String? = null, type: String? = null, page: Int = 1): Result<List<EarnHistoryRecord>> = apiCall {
        // Null coin name and type go to the API unchanged. Pages count from 1, so page 2 holds
        // records 21 to 40.
        api.getEarnHistory(coinName, type, page, 20)
    }

    /**
     * All wind products come back in one WindAllResponse with no paging, unlike getWindOrders,
     * which takes a status and page.
     */
    suspend fun getWindProducts(): Result<WindAllResponse> = apiCall { api.windTurbineProducts() }
}
