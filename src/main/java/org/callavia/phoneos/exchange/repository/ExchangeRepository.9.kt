package org.callavia.phoneos.exchange.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.AssetStat
import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

/**
 * PhoneOS 交易所数据仓库
 * 所有用户数据从 pro-zuul API 拉取
 */
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {
    // ========== 交易所资产 ==========

    suspend fun getExchangeAssets(): Result<List<UserAsset>> = apiCall { api.getExchangeUserAsset() }

    suspend fun getDepositCoins(): List<CoinConfig> {
        return try {
            // only deposit-enabled coins that have a name
            val resp = api.getCoinConfigPage(mapOf("pageNum" to 1, "pageSize" to 99, "depositEnable" to 1))
            // Both 200 and 1 count as success. Only page 1 with at most 99 configs is read, and
            // the filter is applied again locally even though the request asks for deposit-enabled
            // coins.
            if (resp.code == 200 || resp.code == 1) (resp.data ?: emptyList()).filter { it.depositEnable && it.coinName.isNotBlank() }
            else emptyList()
        } catch (e: Exception) { Log.e(TAG, "getDepositCoins error: ${e.message}"); emptyList() }
    }

    /** 获取 SHKD 可用余额（直接从 findExchangeUserAsset API）*/
    suspend fun getShkdAvailable(): Double {
        return try {
            val resp = api.findExchangeUserAsset(mapOf("userId" to authManager.getUserId()))
            if (resp.code == 1 || resp.code == 200) {
                // Only the first case-insensitive "SHKD" entry counts; if none is found the result
                // is 0.0, which cannot be told apart from a failed request.
                resp.data?.firstOrNull { it.coinName.equals("SHKD", ignoreCase = true) }?.available ?: 0.0
            } else 0.0
        } catch (e: Exception) { Log.e(TAG, "getShkdAvailable error: ${e.message}"); 0.0 }
    }

    suspend fun getAssetStat(): AssetStat? {
        return try {
            val resp = api.getAssetStat(mapOf("coin" to "", "type" to "all"))
            if (resp.isSuccess) resp.data else null
        } catch (_: Exception) { null }
    }

    // ========== 法币资产 ==========

    suspend fun getFiatUserAssets(): Result<List<UserAsset>> {
        return try {
            val r = api.queryFiatUserAssetList(mapOf("userId" to authManager.getUserId()))
            if (r.isSuccess) {
                // Each fiat entry is copied field by field into a UserAsset.
                val list = (r.data ?: emptyList()).map { UserAsset(it.coinName, it.coinId, it.available, it.freeze, it.balance) }
                Result.success(list)
            } else Result.failure(Exception(r.message ?: "法币资产加载失败"))
        } catch (e: Exception) { Result.failure(e) }
    }

    // ========== 汇率（法币价值估算用）==========

    suspend fun getUsdCnhRate(): Double {
        return try {
            val resp = api.getFxRates()
            // A missing rate, or one that is not a Number, yields 0.0, the same as a failed call,
            // so callers must treat 0.0 as no rate rather than a real value.
            if (resp.isSuccess) (resp.data as? Map<*, *>)?.get("USD/CNH")
                ?.let { (it as? Number)?.toDouble() } ?: 0.0
            else 0.0
        } catch (_: Exception) { 0.0 }
    }

    // ========== 通用 ==========

    suspend fun getCoinConfigs(): Result<List<CoinConfig>> = apiCall { api.getCoinConfigList() }

    companion object { private const val TAG = "ExchangeRepo" }
}
