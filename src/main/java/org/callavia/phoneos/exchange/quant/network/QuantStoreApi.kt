/*
 * Retrofit suspend endpoints for the quant strategy store, each returning its payload wrapped in
 * ApiResponse. The paths are relative, so they resolve against the base URL of the Retrofit
 * instance that creates this interface. Reads pass their inputs as query parameters. Writes
 * (eligibility, backtest, start, pauseResume, stop, adjust) send an untyped map body.
 * @JvmSuppressWildcards keeps that body's Java type as Map<String, Object> rather than a wildcard
 * type, so Retrofit can pick a request converter for it.
 */
package org.callavia.phoneos.exchange.quant.network

import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.quant.model.QuantCurvePoint
import org.callavia.phoneos.exchange.quant.model.QuantEligibilityBean
import org.callavia.phoneos.exchange.quant.model.QuantMyListBean
import org.callavia.phoneos.exchange.quant.model.QuantOrderBean
import org.callavia.phoneos.exchange.quant.model.QuantOverviewBean
import org.callavia.phoneos.exchange.quant.model.QuantPerfBean
import org.callavia.phoneos.exchange.quant.model.QuantRecommendBean
import org.callavia.phoneos.exchange.quant.model.QuantRuntimeBean
import org.callavia.phoneos.exchange.quant.model.QuantTradeBean

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * A query parameter whose value is null is left out of the URL by Retrofit, so recommend(null) or
 * myBots(null, …) asks without a symbol or status filter. openOrders, tradeLog and performance
 * take non-null ids, so the parameter is always sent. myBots pages by offset: limit 20 with offset
 * 40 requests the third page. The map bodies are not checked at compile time, so callers must use
 * the key names the server expects.
 */
interface QuantStoreApi {
    // 按币种查询推荐策略
    @GET("strategies")
    suspend fun recommend(@Query("symbol") symbol: String?): ApiResponse<QuantRecommendBean>

    // 准入检查
    @POST("eligibility")
    suspend fun eligibility(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<QuantEligibilityBean>

    // 回测
    @POST("backtest")
    suspend fun backtest(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>

    // 启动策略
    @POST("strategy/start")
    suspend fun start(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>

    // 查看全局收益
    @GET("portfolio/curve")
    suspend fun portfolioCurve(@Query("range") range: String): ApiResponse<List<QuantCurvePoint>>

    // 我的量化机器人列表
    @GET("strategy/my-list")
    suspend fun myBots(
        @Query("status") status: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): ApiResponse<QuantMyListBean>

    // 运行状态
    @GET("strategy/status")
    suspend fun status(@Query("strategyId") strategyId: String?): ApiResponse<QuantRuntimeBean>

    // 当前委托单
    @GET("strategy/orders")
    suspend fun openOrders(@Query("strategyId") strategyId: String): ApiResponse<List<QuantOrderBean>>

    // 历史成交日志
    @GET("strategy/trades")
    suspend fun tradeLog(
        @Query("strategyId") strategyId: String,
        @Query("limit") limit: Int
    ): ApiResponse<List<QuantTradeBean>>

    // 收益数据
    @GET("strategy/performance")
    suspend fun performance(
        @Query("strategyId") strategyId: String,
        @Query("period") period: String
    ): ApiResponse<QuantPerfBean>

    // 概览
    @GET("overview")
    suspend fun overview(): ApiResponse<QuantOverviewBean>

    // 暂停 / 恢复
    @POST("strategy/pause-resume")
    suspend fun pauseResume(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>

    // 终止
    @POST("strategy/stop")
    suspend fun stop(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>

    // 调整策略
    @POST("strategy/adjust")
    suspend fun adjust(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>
}
