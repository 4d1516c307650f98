package org.callavia.phoneos.exchange.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.CoinAddressBean
import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.exchange.model.P2pRecord
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

/**
 * Wraps ProZuulApi calls for the exchange screens. Every call treats response code 200 or 1 as
 * success.
 */
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {
    companion object {
        private const val TAG = "ExchangeRepo"
    }

    // ═══════════════════════════════════════
    // WITHDRAWABLE COINS
    // ═══════════════════════════════════════

    /**
     * Returns the coins that can be withdrawn and have a non-blank name.
     */
    suspend fun getWithdrawCoins(): List<CoinConfig> {
        return try {
            // Only the first page of up to 99 coins is fetched, so any coin beyond 99 is never
            // returned. The withdrawEnable flag is also checked again on each entry below.
            val resp = api.getCoinConfigPage(mapOf("pageNum" to 1, "pageSize" to 99, "withdrawEnable" to 1))
            if (resp.code == 200 || resp.code == 1) {
                (resp.data ?: emptyList()).filter { it.withdrawEnable && it.coinName.isNotBlank() }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            // Errors are logged and turned into an empty list, so callers cannot tell a failure
            // from having no coins.
            Log.e(TAG, "getWithdrawCoins error: ${e.message}")
            emptyList()
        }
    }

    // ═══════════════════════════════════════
    // ASSET WITHDRAWAL ADDRESS BOOK (提币地址簿)
    // ═══════════════════════════════════════

    /**
     * Returns one page (50 entries) of the user's withdrawal addresses,
     * optionally filtered by coin name. Entries with a blank address are dropped.
     */
    suspend fun getWithdrawAddressBook(coinName: String? = null, page: Int = 1): List<CoinAddressBean> {
        return try {
            val userId = authManager.getUserId()
            // A blank coin name is sent as null, which drops the filter rather than matching an
            // empty name.
            val resp = api.getWithdrawAddressBook(userId, coinName?.takeIf { it.isNotBlank() }, page, 50)
            if (resp.code == 200 || resp.code == 1) {
                (resp.data ?: emptyList()).filter { it.address.isNotBlank() }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWithdrawAddressBook error: ${e.message}")
            emptyList()
        }
    }

    // ═══════════════════════════════════════
    // C2C TRANSACTION RECORDS (C2C 交易记录)
    // ═══════════════════════════════════════

    /**
     * Returns one page (20 entries) of C2C records, optionally filtered by coin name.
     */
    suspend fun getC2CRecords(coinName: String? = null, page: Int = 1): List<P2pRecord> {
        return try {
            val reqData = mutableMapOf<String, Any>("pageNum" to page, "pageSize" to 20)
            // When coinName is null or blank, the key is left out of the request entirely.
            if (!coinName.isNullOrBlank()) reqData["coinName"] = coinName
            val resp = api.queryC2CList(reqData)
            if (resp.code == 200 || resp.code == 1) resp.data ?: emptyList()
            else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getC2CRecords error: ${e.message}")
            emptyList()
        }
    }

    // ═══════════════════════════════════════
    // FIAT ASSET TRANSFER (法币资产划转)
    // ═══════════════════════════════════════

    /**
     * Transfers an amount of a coin for the current user.
     * @param coinId coin ID
     * @param coinName coin name
     * @param amount transfer amount
     * @param transType transfer type
     * @param chain chain, 8 by default
     */
    suspend fun fiatAssetTransfer(coinId: Int, coinName: String, amount: Double, transType: Int, chain: Int = 8) = apiCall {
        api.fiatAssetTrans(mapOf("userId" to authManager.getUserId(), "coinId" to coinId, "coinName" to coinName, "amount" to amount, "transType" to transType, "chain" to chain))
    }

    /**
     * Returns the "fee" and "tcoFee" values for a coin (0.0 where missing),
     * or null if the request fails.
     */
    suspend fun getWithdrawFeeDynamic(coinName: String): Pair<Double, Double>? {
        return try {
            val resp = api.getWithdrawFee(mapOf("coinName" to coinName))
            if (resp.code == 200 || resp.code == 1) {
                // If data is not a map, both fees fall back to 0.0 rather than null. Null is
                // returned only for a non-success code or an exception.
                val d = resp.data as? Map<*, *>
                val fee = (d?.get("fee") as? Number)?.toDouble() ?: 0.0
                val tcoFee = (d?.get("tcoFee") as? Number)?.toDouble() ?: 0.0
                Pair(fee, tcoFee)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWithdrawFeeDynamic error: ${e.message}")
            null
        }
    }

}
