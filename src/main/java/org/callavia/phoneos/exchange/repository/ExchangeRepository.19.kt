package org.callavia.phoneos.exchange.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.UserInfo
import org.callavia.phoneos.exchange.model.WindWithdrawResult
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi

/**
 * Exchange 业务仓库
 *
 * 封装 API 调用与错误处理
 */
@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {

    companion object

    /** 风机提现; amount 为空或不大于 0 时不传金额 */
    suspend fun windWithdraw(amount: Double?): Result<WindWithdrawResult> {
        return apiCall {
            // Null, zero, negative or NaN amounts all send an empty body, because each fails the >
            // 0.0 test.
            api.windTurbineWithdraw(
                if (amount != null && amount > 0.0) mapOf("amount" to amount) else emptyMap()
            )
        }
    }

    // ═══ 统一鉴权: 获取用户信息并校验与本地登录态一致 ═══
    suspend fun getUserInfo(): Result<UserInfo> {
        return apiCall {
            val userId = authManager.getUserId()
            api.getUserInfo(userId)
        }.mapCatching { userInfo ->
            // ════ 安全防线: 服务端返回的 mobile 字段不应有值 ════
            // 一旦拿到带 mobile 的数据, 视为污染数据, 立即清空登录态
            val serverPhone = userInfo.mobile
            if (!serverPhone.isNullOrEmpty()) {
                Log.e("ExchangeRepo",
                    "🚨 POISONED state: ProbePhone user has phone=${userInfo.mobile}, clearing auth")
                // Tokens are cleared before throwing. Inside mapCatching the throw becomes
                // Result.failure, so the caller sees a failure with auth already reset.
                authManager.clearTokens()
                throw Exception("账户状态异常 (跨用户污染), 已清空登录态, 请重新进入")
            }

            // ════ 安全防线: 服务端 userId 应该等于本地存的 user_id ════
            // 如果服务端返回了与本地不一致的 userId, 也说明数据串了
            if (userInfo.userId > 0L && userInfo.userId != authManager.getUserId()) {
                // Only positive server userIds are compared, so 0 or a negative value passes
                // without a check.
                Log.e("ExchangeRepo",
                    "🚨 SECURITY: userId mismatch! local=${authManager.getUserId()}, server=${userInfo.userId}")
                authManager.clearTokens()
                throw Exception("用户ID不匹配, 已清空登录态, 请重新进入")
            }

            // 保存服务端返回的邀请码
            userInfo.inviteCode?.takeIf { it.isNotEmpty() }?.let {
                // A null or empty invite code leaves the stored one unchanged.
                authManager.saveInviteCode(it)
            }
            userInfo
        }
    }

    /** 查询交易密码设置状态 */
    suspend fun getFundPasswordSet(): Result<Boolean> {
        return try {
            val userId = authManager.getUserId()
            // This calls the API directly, so it skips the mobile and userId checks and the
            // invite-code save done in getUserInfo.
            val response = api.getUserInfo(userId)
            val data = response.data
            if (response.isSuccess && data != null) {
                Result.success(data.fundPasswordSet)
            } else {
                Result.failure(Exception("getFundPasswordSet code=${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 金融级实人认证
     *
     * 提交 realName / idCard, metaInfo 非空白时一并提交。
     *
     * @return Result 成功 -> 服务端返回的 data 字符串
     *         失败 -> 带友好文案的错误
     */
    suspend fun submitRealVerify(
        realName: String,
        idCard: String,
        metaInfo: String? = null
    ): Result<String> {
        return try {
            val body = HashMap<String, String>().apply {
                put("realName", realName)
                put("idCard", idCard)
                if (!metaInfo.isNullOrBlank()) put("metaInfo", metaInfo)
            }
            val response = api.realVerify(body)
            if (response.isSuccess && !response.data.isNullOrBlank()) {
                // data was checked non-blank just above, so the assertion holds.
                Result.success(response.data!!)
            } else when (response.code) {
                // These codes only get a re-login message. Tokens are not cleared here.
                9998, 9999 -> Result.failure(Exception("登录已失效, 请重新登录 (code=${response.code})"))
                else -> {
                    val detail = response.message?.takeIf { it.isNotBlank() }
                        ?: "服务端 code=${response.code}, 无附加信息"
                    Result.failure(Exception("金融级实人认证失败: $detail"))
                }
            }
        } catch (e: Exception) {
            // Only the message or class name is kept, and the original exception is not attached
            // as cause.
            Result.failure(Exception("金融级实人认证请求失败: ${e.message ?: e.javaClass.simpleName}"))
        }
    }

}
