/*
 * Declares the Retrofit endpoints for the AI chat service, covering messaging, trading, alerts,
 * airdrops and invites. Each method is a suspend function, so it must be called from a coroutine,
 * and each wraps its payload in ApiResponse. The paths have no leading slash, so Retrofit resolves
 * them against the path of the base URL.
 */
package org.callavia.phoneos.exchange.proai

import org.callavia.phoneos.exchange.model.ApiResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

// ═══════════════════════════════════════════════════════════════
// ProAI 聊天 API
// ═══════════════════════════════════════════════════════════════

interface ProAIChatApi {

    // ── 聊天核心 ──
    @POST("aiChat/message")
    suspend fun postMessage(@Body req: AiMessageReq): ApiResponse<AiMessageResp>

    /**
     * Like postMessage, this sends its request as a JSON body in a POST rather than as query
     * parameters.
     */
    @POST("aiChat/poll")
    suspend fun pollResponse(@Body req: AiPollReq): ApiResponse<AiPollResp>

    /**
     * A call with no argument still sends limit=20, giving aiChat/chat/history?limit=20.
     */
    @GET("aiChat/chat/history")
    suspend fun getHistory(@Query("limit") limit: Int = 20): ApiResponse<List<ChatHistoryItem>>

    // ── Agent ──
    @GET("aiChat/agent/me")
    suspend fun getAgentInfo(): ApiResponse<AgentInfo>

    // ── 交易确认 ──
    @POST("aiChat/trading/confirm")
    suspend fun confirmTrade(@Body req: ConfirmTradeReq): ApiResponse<ConfirmTradeResp>

    @POST("aiChat/card/update_status")
    suspend fun updateCardStatus(@Body req: UpdateCardStatusReq): ApiResponse<UpdateCardStatusResp>

    // ── DCA ──
    @GET("aiChat/dca/plans")
    suspend fun getDcaPlans(): ApiResponse<List<DcaPlanData>>

    // ── 价格预警 ──
    @GET("aiChat/alerts/list")
    suspend fun getAlertsList(): ApiResponse<List<PriceAlertData>>

    // ── 空投 ──
    @GET("aiChat/airdrop/balance")
    suspend fun getAirdropBalance(): ApiResponse<AirdropBalanceData>

    /**
     * Uses the same default as getHistory: limit is 20 unless the caller passes another value.
     */
    @GET("aiChat/airdrop/history")
    suspend fun getAirdropHistory(@Query("limit") limit: Int = 20): ApiResponse<List<AirdropEvent>>

    // ── 邀请 ──
    @GET("aiChat/invite/stats")
    suspend fun getInviteStats(): ApiResponse<InviteStatsData>
}
