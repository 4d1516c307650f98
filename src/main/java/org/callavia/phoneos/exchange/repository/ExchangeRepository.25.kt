package org.callavia.phoneos.exchange.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.ui.prediction.PredictionBet

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {

    companion object

    // ========== 人工智能预测 ==========

    suspend fun getPredictionBets(symbol: String): List<PredictionBet> {
        return try {
            val parts = symbol.split("/")
            val baseCurrency = if (parts.isNotEmpty()) parts[0] else "TCO"
            val quoteCurrency = if (parts.size > 1) parts[1] else "SHKD"
            val userId = authManager.getUserId()
            val resp = api.getPredictionBets("https://exchange.example/prozuul/aiChat/prediction/bets/$baseCurrency/$quoteCurrency?userId=$userId")
            val betsData = resp["bets"] as? List<*> ?: emptyList<Any>()
            betsData.map { item ->
                val b = item as Map<*, *>
                PredictionBet(
                    betId = (b["betId"] ?: "").toString(),
                    roundId = (b["roundId"] ?: "").toString(),
                    symbol = (b["symbol"] ?: symbol).toString(),
                    isUp = b["isUp"] == true,
                    amount = (b["amount"] as? Number)?.toDouble() ?: 0.0,
                    payout = (b["payout"] as? Number)?.toDouble() ?: 0.0,
                    status = (b["status"] ?: "").toString(),
                    roundStatus = (b["roundStatus"] ?: "").toString(),
                    settlePrice = (b["settlePrice"] as? Number)?.toDouble(),
                    startTime = (b["startTime"] as? Number)?.toLong() ?: 0L,
                    endTime = (b["endTime"] as? Number)?.toLong() ?: 0L,
                    createTime = (b["createTime"] as? Number)?.toLong() ?: 0L
                )
            }
        } catch (e: Exception) {
            Log.e("ExchangeRepo", "getPredictionBets error: ${e.message}")
            emptyList()
        }
    }

    // ========== Wallet Backup ==========

    suspend fun uploadWalletBackup(encryptedPayload: String, walletAddress: String): Result<Any> {
        return apiCall {
            api.saveWalletBackup(
                mapOf(
                    "userId" to authManager.getUserId(),
                    "walletAddress" to walletAddress,
                    "encryptedData" to encryptedPayload,
                    "timestamp" to System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun downloadWalletBackup(walletAddress: String): Result<String> {
        return try {
            val resp = api.getWalletBackup(
                mapOf(
                    "userId" to authManager.getUserId(),
                    "walletAddress" to walletAddress
                )
            )
            if (resp.isSuccess && resp.data != null) {
                val payloadStr = resp.data?.get("encryptedData")?.toString()
                if (payloadStr.isNullOrEmpty()) Result.failure(Exception("No backup found"))
                else Result.success(payloadStr)
            } else {
                Result.failure(Exception(resp.message ?: "Backup not found"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ========== ID 一致性校验 ==========

    /**
     * 校验本地 userId 与后端是否一致。
     * 返回 false 表示发现污染并已清除令牌，其余情况返回 true。
     */
    suspend fun checkIdConsistency(): Boolean {
        if (!authManager.isAuthenticated()) return true
        return try {
            val resp = api.getUserInfo(authManager.getUserId())
            val serverUserId = resp.data?.userId ?: 0L
            val localUserId = authManager.getUserId()
            if (serverUserId > 0 && serverUserId != localUserId) {
                // 后端返回了不同的 userId，说明本地污染
                Log.e("ExchangeRepo", "ID MISMATCH: local=$localUserId, server=$serverUserId — possible contamination")
                authManager.clearTokens()
                return false
            }
            // 额外检查：后端 mobile 字段不为空时视为 phone 污染并清除令牌
            val serverMobile = resp.data?.mobile
            if (!serverMobile.isNullOrEmpty()) {
                Log.e("ExchangeRepo", "PHONE CONTAMINATION: wallet user has phone=${resp.data?.mobile}")
                authManager.clearTokens()
                return false
            }
            true
        } catch (e: Exception) {
            Log.w("ExchangeRepo", "ID consistency check failed: ${e.message}")
            true // 出错时视为校验通过
        }
    }
}
