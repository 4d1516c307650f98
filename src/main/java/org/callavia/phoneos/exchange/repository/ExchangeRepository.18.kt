package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.PageRequest
import org.callavia.phoneos.exchange.model.WindEarnings
import org.callavia.phoneos.exchange.model.WindOrderDetailRequest
import org.callavia.phoneos.exchange.model.WindOrderRecord
import org.callavia.phoneos.exchange.model.WindOrdersRequest
import org.callavia.phoneos.exchange.model.WindProduct
import org.callavia.phoneos.exchange.model.WindPurchaseRequest
import org.callavia.phoneos.exchange.network.ProZuulApi

/**
 * One shared instance serves every injection site.
 */
@Singleton
class ExchangeRepository @Inject constructor(
    internal val api: ProZuulApi
) {
    // 风力发电
    suspend fun getWindOrders(status: String, page: Int): Result<List<WindProduct>> = apiCall { api.windTurbineOrders(WindOrdersRequest(page, 20, status)) }
    /**
     * The fund password is passed into the request unchanged, alongside the id and level; nothing
     * here checks it first.
     */
    suspend fun windPurchase(id: String, level: String, fundPassword: String): Result<Any> = apiCall { api.windTurbinePurchase(WindPurchaseRequest(id, level, fundPassword)) }
    suspend fun getWindOrderDetail(id: String): Result<WindProduct> = apiCall { api.windTurbineOrderDetail(WindOrderDetailRequest(id)) }
    suspend fun getWindEarnings(): Result<WindEarnings> = apiCall { api.windTurbineEarnings() }
    /**
     * Page size is fixed at 20, the same as the order list, and the page defaults to 1 when none
     * is given.
     */
    suspend fun getWindWithdrawRecords(page: Int = 1): Result<List<WindOrderRecord>> = apiCall { api.windTurbineWithdrawRecords(PageRequest(page, 20)) }

}
