/*
 * Retrofit endpoints that create, view, rotate and revoke the quant API token, the first three
 * returning QuantTokenBean. Open and view share one path and differ only by POST versus GET.
 */
package org.callavia.phoneos.exchange.quant.network

import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.quant.model.QuantTokenBean

import retrofit2.http.GET
import retrofit2.http.POST

interface QuantTokenApi {
    // 开通 Token
    @POST("userProbe/userApi/quant/token")
    suspend fun openToken(): ApiResponse<QuantTokenBean>

    // 查看当前 Token
    @GET("userProbe/userApi/quant/token")
    suspend fun viewToken(): ApiResponse<QuantTokenBean>

    // 重新生成 Token
    @POST("userProbe/userApi/quant/token/rotate")
    suspend fun rotateToken(): ApiResponse<QuantTokenBean>

    // 撤销
    @POST("userProbe/userApi/quant/token/revoke")
    suspend fun revokeToken(): ApiResponse<Any>
}
