/*
 * Fetches deposit addresses and deposit and withdrawal history, and submits withdrawals, returning
 * each outcome as a Result. Most calls go through apiCall and tag requests with the user id from
 * authManager. fetchDepositAddress instead encrypts its parameters into a token and builds its own
 * Result, and withdraw checks the password before building its parameter map.
 */
package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.DepositAddress
import org.callavia.phoneos.exchange.model.TransactionRecord
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.RsaCryptoUtil

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {
    companion object

    // 充值地址列表
    suspend fun getDepositAddress(): Result<List<DepositAddress>> {
        return apiCall { api.getDepositAddress() }
    }

    /**
     * 获取指定链的充值地址（返回字符串）
     * @param chain 链ID
     */
    suspend fun fetchDepositAddress(chain: Int): Result<String> {
        return try {
            val params = mapOf("userId" to authManager.getUserId(), "chain" to chain)
            // 参数先经 RSA 加密为查询串
            val aesToken = RsaCryptoUtil.encryptParamsAsQueryString(params)
                ?: throw Exception("RSA加密失败")
            val resp = api.getDepositAddressString(aesToken)
            // The == true check treats both missing and empty data as failure.
            if (resp.isSuccess && resp.data?.isNotEmpty() == true) {
                Result.success(resp.data!!)
            } else {
                // Falls back to a fixed message when the server gives none.
                Result.failure(Exception(resp.message ?: "获取地址失败"))
            }
        } catch (e: Exception) {
            // Any exception from encryption or the network call becomes a failed Result instead of
            // propagating.
            Result.failure(e)
        }
    }

    // 充值记录
    suspend fun getDepositHistory(page: Int = 1): Result<List<TransactionRecord>> {
        return apiCall { api.getDepositHistory(authManager.getUserId(), page) }
    }

    // 提现记录
    suspend fun getWithdrawHistory(page: Int = 1): Result<List<TransactionRecord>> {
        return apiCall { api.getWithdrawHistory(authManager.getUserId(), page) }
    }

    // 提现
    suspend fun withdraw(
        coinName: String, amount: Double, address: String,
        password: String, chainType: String? = null,
        coinId: Int = 0, fee: Double = 0.0
    ): Result<Any> {
        // A blank password fails at once, before any request is built.
        if (password.isBlank()) {
            return Result.failure(IllegalArgumentException("资金密码不能为空"))
        }
        return apiCall {
            // The amount goes in both as a number and as a string, and the address under both
            // address and wallet_address_id.
            val params = buildMap<String, Any> {
                put("trade_password", password)
                put("amount", amount)
                put("address", address)
                put("pro_coin_id", coinId)
                put("wallet_address_id", address)
                put("coin_name", coinName)
                put("number", amount.toString())
                put("fees", fee.toString())
                put("userId", authManager.getUserId())
                // The chainType key is left out entirely when null.
                chainType?.let { put("chainType", it) }
            }
            api.withdraw(params)
        }
    }
}
