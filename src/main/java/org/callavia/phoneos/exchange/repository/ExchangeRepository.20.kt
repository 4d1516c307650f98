package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.exchange.model.InviteInfoData
import org.callavia.phoneos.exchange.model.OrderBookData
import org.callavia.phoneos.exchange.model.UserInfo
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.WebSocketManager

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager,
    private val wsManager: WebSocketManager
) {
    companion object

    // ── 认证 ──

    suspend fun confirmCheckVerify(certifyId: String, realName: String, idCard: String): Result<UserInfo> {
        return try {
            val resp = api.checkVerify(mapOf("certifyId" to certifyId, "realName" to realName, "idCard" to idCard))
            val data = resp.data
            when {
                // A success response with null data is not treated as success; it falls through to
                // the code checks below.
                resp.isSuccess && data != null -> Result.success(data)
                // These two codes give a re-login message instead of the server's own message.
                resp.code == 9998 || resp.code == 9999 ->
                    Result.failure(Exception("登录已失效, 请重新登录"))
                else -> Result.failure(Exception("核验失败: ${resp.message?.takeIf { it.isNotBlank() } ?: "服务端 code=${resp.code}"}"))
            }
        } catch (e: Exception) {
            // The exception class name stands in when the exception has no message.
            Result.failure(Exception("核验请求失败: ${e.message ?: e.javaClass.simpleName}"))
        }
    }

    // ── 邀请码(项目 projId=1) ──

    /** 拉邀请信息: 从 getUserInfo 与 getInviteInfo 两个接口拼出来;
     *  任一接口失败时按无数据处理 */
    suspend fun getInviteInfo(): Result<InviteInfoData> {
        // A failed user-info call becomes null, so the invite-info call still runs.
        val userInfoResp = try { api.getUserInfo(authManager.userId) } catch (e: Exception) { null }
        val myInviteCodeFromUser = userInfoResp?.data?.inviteCode

        val infoResp = try { api.getInviteInfo() } catch (e: Exception) { null }
        return try {
            // If both calls fail, the result is still a success wrapping a default InviteInfoData.
            val d = infoResp?.data ?: InviteInfoData()
            // getInviteInfo 返回的 inviteCode 优先;空则用 getUserInfo 兜底
            Result.success(d.copy(inviteCode = if (d.inviteCode.isNullOrEmpty()) myInviteCodeFromUser else d.inviteCode))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 保存邀请码, 项目 projId=1 */
    suspend fun saveInviteCode(code: String): Result<Any?> = apiCall {
        // projId is sent as the string "1", not a number.
        api.saveInviteCode(mapOf("projId" to "1", "inviteCode" to code))
    }

    // ── 公告 ──

    /** 公告列表 */
    suspend fun getAnnouncements(page: Int = 1, pageSize: Int = 20): Result<List<Any>> =
        apiCall { api.getAnnouncements(page, pageSize) }

    /** 公告详情 */
    suspend fun getAnnouncementById(id: Long): Result<Map<String, Any?>> =
        apiCall { api.getAnnouncementById(id.toString()) }

    // ── 订单簿 WebSocket ──

    fun getOrderBook(): Flow<OrderBookData> = wsManager.orderBook
}
