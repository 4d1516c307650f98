/*
 * Retrofit interface whose suspend calls fetch discovery data and token detail, and post a
 * WalletConnect pairing request.
 */
package org.callavia.phoneos.dapp

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface DAppApi {
    @GET("dapp/discover")
    suspend fun getDiscover(): DiscoverResponse

    /**
     * Retrofit fills the {symbol} segment from the argument, URL-encoding it by default.
     */
    @GET("token/{symbol}/detail")
    suspend fun getTokenDetail(@Path("symbol") symbol: String): TokenDetailResponse

    @POST("dapp/wc/pair")
    suspend fun pairWalletConnect(@Body req: WcPairRequest): WcPairResponse
}
