package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.exchange.model.SpotOrder
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {

    /** Get open orders from beginTime=0 to now. */
    suspend fun getOpenOrders(symbol: String? = null, page: Int = 1): Result<List<SpotOrder>> {
        return try {
            // Using beginTime 0 through the current time covers every order. A null symbol is sent
            // as "ALL", and pages hold 20 orders.
            val params = mapOf(
                "userId" to authManager.userId,
                "symbol" to (symbol ?: "ALL"),
                "side" to "0",
                "beginTime" to 0L,
                "endTime" to System.currentTimeMillis(),
                "source" to "3",
                "pageNum" to page,
                "pageSize" to 20,
            )
            val resp = api.findOpenOrders(params)
            if (resp.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                val dataMap = resp.data as Map<String, Any>
                Result.success(parseOrderList(dataMap))
            } else {
                Result.failure(Exception(resp.message ?: "Failed"))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /** Get order history. Same params, different endpoint. */
    suspend fun getOrderHistory(symbol: String? = null, page: Int = 1): Result<List<SpotOrder>> {
        return try {
            val params = mapOf(
                "userId" to authManager.userId,
                "symbol" to (symbol ?: "ALL"),
                "side" to "0",
                "beginTime" to 0L,
                "endTime" to System.currentTimeMillis(),
                "source" to "3",
                "pageNum" to page,
                "pageSize" to 20,
            )
            val resp = api.findHistoryOrders(params)
            if (resp.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                val dataMap = resp.data as Map<String, Any>
                Result.success(parseOrderList(dataMap))
            } else {
                Result.failure(Exception(resp.message ?: "Failed"))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Get user assets via [getUserAssetsPaged], which combines two calls:
     * 1. findExchangeUserAsset → per-coin balances (available, frozen, total)
     * 2. getCoinConfigPage → a page of coin configs with their deposit/withdraw flags
     * These are matched by uppercase(coinName). Only deposit/withdraw flags come from the config;
     * balances come from the user asset response.
     */
    suspend fun getUserAssets(): Result<List<UserAsset>> {
        val result = getUserAssetsPaged(pageSize = 200)
        return if (result.isSuccess) {
            // Only configs from page 1, up to 200 coins, are listed. The hasMore flag is
            // discarded.
            Result.success(result.getOrThrow().first)
        } else {
            // A failed Result always carries an exception, so this never throws.
            Result.failure(result.exceptionOrNull()!!)
        }
    }

    /**
     * Paginated variant. Returns (assets, hasMore).
     */
    suspend fun getUserAssetsPaged(pageSize: Int = 200): Result<Pair<List<UserAsset>, Boolean>> {
        return try {
            // Call 1: per-coin balances
            val userParams = mapOf("userId" to authManager.userId)
            val userResp = api.findExchangeUserAsset(userParams)
            // Balances count as loaded on code 1 or 200. Any other code yields an empty map, so
            // every coin below shows zero balances and the call still succeeds. Keys are
            // uppercased so config and balance names match regardless of case; if a name appears
            // twice, associateBy keeps the last entry.
            val userCoins: Map<String, UserAsset> = if (userResp.code == 1 || userResp.code == 200) {
                (userResp.data ?: emptyList()).associateBy { it.coinName.uppercase() }
            } else emptyMap()

            // Call 2: page of coin configs
            val coinParams = mapOf(
                "pageNum" to 1,
                "pageSize" to pageSize,
                "asset" to true,
                "c2cEnable" to false,
            )
            val coinResp = api.getCoinConfigPage(coinParams)
            // The config call only accepts code 200. Any other code gives no coins, so the result
            // is an empty list with hasMore false.
            val coins: List<CoinConfig> = if (coinResp.code == 200) coinResp.data ?: emptyList() else emptyList()

            // Pro-Zuul pagination: when pageSize coins returned, there may be more
            val hasMore = coins.size >= pageSize

            // Merge by coin: iterate configs and look up balances
            val rawAssets = coins.map { config ->
                val coinKey = config.coinName.uppercase()
                // A configured coin with no balance entry is listed with all amounts at 0.0. A
                // balance entry whose coin is absent from this page of configs is dropped.
                val balance = userCoins[coinKey]
                UserAsset(
                    coinName = config.coinName,
                    coinId = config.id,
                    available = balance?.available ?: 0.0,
                    frozen = balance?.frozen ?: 0.0,
                    totalBalance = balance?.totalBalance ?: 0.0,
                    usdtValue = balance?.usdtValue ?: 0.0,
                    depositEnable = config.depositEnable,
                    withdrawEnable = config.withdrawEnable,
                )
            }

            // Sort: holding coins first (available > 0 or frozen > 0), then by USDT value and
            // total balance descending, then by coinId ascending.
            val assets = rawAssets.sortedWith(
                compareByDescending<UserAsset> { it.available > 0 || it.frozen > 0 }
                    .thenByDescending { it.usdtValue }
                    .thenByDescending { it.totalBalance }
                    .thenBy { it.coinId }
            )
            Result.success(assets to hasMore)
        } catch (e: Exception) {
            // Fallback: single call path
            val resp = apiCall { api.findExchangeUserAsset(mapOf("userId" to authManager.userId)) }
            // This path lists balances from findExchangeUserAsset alone, with no config merge and
            // no sorting, and always reports hasMore false.
            if (resp.isSuccess) Result.success(resp.getOrThrow() to false)
            else Result.failure(resp.exceptionOrNull()!!)
        }
    }

    companion object
}
