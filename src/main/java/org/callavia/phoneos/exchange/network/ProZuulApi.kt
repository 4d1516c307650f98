/*
 * Declares the Retrofit service for the exchange backend, grouped by area: sign-in and account,
 * spot and futures trading, deposits and withdrawals, fiat and P2P, grid strategies, invites, earn
 * products, wind turbine orders, and a set of calls whose full address the caller supplies.
 * Retrofit builds the implementation, turns each annotation into an HTTP request, and runs every
 * call as a suspend function, so callers must invoke them from a coroutine. Most calls decode into
 * the ApiResponse envelope with a typed or map payload. The @Url calls instead decode straight
 * into a raw map. The interface holds no state of its own; call order matters for the paired
 * challenge and signed-request steps described in the existing comments.
 */
package org.callavia.phoneos.exchange.network

import org.callavia.phoneos.exchange.model.AccountHealth
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.AssetStat
import org.callavia.phoneos.exchange.model.CoinAddressBean
import org.callavia.phoneos.exchange.model.CoinConfig
import org.callavia.phoneos.exchange.model.CreateGridRequest
import org.callavia.phoneos.exchange.model.DepositAddress
import org.callavia.phoneos.exchange.model.EarnDepositRequest
import org.callavia.phoneos.exchange.model.EarnHistoryRecord
import org.callavia.phoneos.exchange.model.EarnProduct
import org.callavia.phoneos.exchange.model.EarnRedeemRequest
import org.callavia.phoneos.exchange.model.EarnSummary
import org.callavia.phoneos.exchange.model.FiatUserAsset
import org.callavia.phoneos.exchange.model.FundingRate
import org.callavia.phoneos.exchange.model.FuturesBalance
import org.callavia.phoneos.exchange.model.FuturesOpenOrder
import org.callavia.phoneos.exchange.model.FuturesOrderRequest
import org.callavia.phoneos.exchange.model.FuturesPosition
import org.callavia.phoneos.exchange.model.FuturesSymbolConfig
import org.callavia.phoneos.exchange.model.FuturesUserConfig
import org.callavia.phoneos.exchange.model.GridDashboard
import org.callavia.phoneos.exchange.model.GridStrategy
import org.callavia.phoneos.exchange.model.GridTradingPair
import org.callavia.phoneos.exchange.model.InviteInfoData
import org.callavia.phoneos.exchange.model.LoginResponse
import org.callavia.phoneos.exchange.model.MarketTicker
import org.callavia.phoneos.exchange.model.P2POffer
import org.callavia.phoneos.exchange.model.P2pRecord
import org.callavia.phoneos.exchange.model.PageRequest
import org.callavia.phoneos.exchange.model.ProbePhoneAssetPwdResetRequest
import org.callavia.phoneos.exchange.model.ProbePhoneLoginRequest
import org.callavia.phoneos.exchange.model.ProbePhoneResetChallenge
import org.callavia.phoneos.exchange.model.ResolvePidChallenge
import org.callavia.phoneos.exchange.model.ResolvePidRequest
import org.callavia.phoneos.exchange.model.ResolvePidResult
import org.callavia.phoneos.exchange.model.SmartModeRequest
import org.callavia.phoneos.exchange.model.SmartModeResponse
import org.callavia.phoneos.exchange.model.SymbolConfig
import org.callavia.phoneos.exchange.model.SymbolType
import org.callavia.phoneos.exchange.model.TransactionRecord
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.exchange.model.UserInfo
import org.callavia.phoneos.exchange.model.WindAllResponse
import org.callavia.phoneos.exchange.model.WindEarnings
import org.callavia.phoneos.exchange.model.WindOrderDetailRequest
import org.callavia.phoneos.exchange.model.WindOrderRecord
import org.callavia.phoneos.exchange.model.WindOrdersRequest
import org.callavia.phoneos.exchange.model.WindProduct
import org.callavia.phoneos.exchange.model.WindPurchaseRequest
import org.callavia.phoneos.exchange.model.WindWithdrawResult
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL given to its builder
 * and keeps any path segments that base URL already has. For suspend methods that return a body
 * type, Retrofit throws HttpException on a non-2xx status and lets I/O and decoding errors
 * propagate. An ApiResponse therefore reaches the caller only for a successful HTTP response.
 */
interface ProZuulApi {

    // =============================================
    // User APIs
    // =============================================

    // Account APIs

    /** Step 1: fetches the challenge for the given wallet address. */
    @GET("userProbe/userLogin/user/resolvePidChallenge")
    suspend fun resolvePidChallenge(
        @Query("walletAddress") walletAddress: String,
    ): ApiResponse<ResolvePidChallenge>

    /** Step 2: submits the signed request to resolve the PID. */
    @POST("userProbe/userLogin/user/resolvePidBySign")
    suspend fun resolvePidBySign(@Body request: ResolvePidRequest): ApiResponse<ResolvePidResult>

    /**
     * The request object is serialized by the configured converter. Nothing here stores the
     * returned LoginResponse, so keeping any session data is up to the caller.
     */
    @POST("userProbe/userLogin/user/probePhoneLogin")
    suspend fun probePhoneLogin(@Body request: ProbePhoneLoginRequest): ApiResponse<LoginResponse>

    /** Asset password reset, step 1: requests the reset challenge. */
    @POST("userProbe/userUser/probePhoneAssetPwdResetChallenge")
    suspend fun probePhoneAssetPwdResetChallenge(): ApiResponse<ProbePhoneResetChallenge>

    /** Asset password reset, step 2: submits the signed reset request. */
    @POST("userProbe/userUser/resetAssetPwdByProbePhoneSign")
    suspend fun resetAssetPwdByProbePhoneSign(
        @Body req: ProbePhoneAssetPwdResetRequest,
    ): ApiResponse<Any?>

    @POST("userProbe/userLogin/refreshSession")
    suspend fun refreshSession(): ApiResponse<UserInfo?>

    // Wallet Backup

    @POST("userProbe/walletBackup/save")
    suspend fun saveWalletBackup(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    @POST("userProbe/walletBackup/get")
    suspend fun getWalletBackup(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, @JvmSuppressWildcards Any?>?>

    // User Info

    @POST("userProbe/userUser/checkVerify")
    suspend fun checkVerify(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<UserInfo>

    /**
     * The payload is declared as Any, so the converter decodes it into a generic structure rather
     * than a model and the caller must inspect its shape. Unlike most calls here, the payload is
     * not declared nullable.
     */
    @GET("userProbe/userLogin/getPublicKey")
    suspend fun getPublicKey(): ApiResponse<Any>

    @FormUrlEncoded
    @POST("userProbe/userUser/initAssetPwd")
    suspend fun initAssetPwd(@Field("newPwd") newPwd: String): ApiResponse<Any?>

    /**
     * Both fields go into one form body, for example oldPwd=a&newPwd=b, with each value
     * URL-encoded by Retrofit. Both parameters are non-null Strings, so neither can be left out.
     */
    @FormUrlEncoded
    @POST("userProbe/userUser/updateAssetPwd")
    suspend fun updateAssetPwd(
        @Field("oldPwd") oldPwd: String,
        @Field("newPwd") newPwd: String
    ): ApiResponse<Any?>

    /**
     * The id is substituted into the path, so getUserInfo(42) requests
     * userProbe/userUser/getUserUserById/42.
     */
    @GET("userProbe/userUser/getUserUserById/{userId}")
    suspend fun getUserInfo(
        @Path("userId") userId: Long
    ): ApiResponse<UserInfo>

    /**
     * The payload is a nullable String rather than a model, so the converter can decode it only
     * when the server sends a string or null in that position.
     */
    @POST("userProbe/userUser/realVerify")
    suspend fun realVerify(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<String?>

    /**
     * Only the keys the caller puts into the map appear in the request body, so the map alone
     * decides which profile fields are sent.
     */
    @POST("userProbe/userUser/updateByPrimaryKeySelective")
    suspend fun updateUserProfile(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    // Announcements

    @GET("userProbe/userNewInfo/getPageUserNewInfo")
    suspend fun getAnnouncements(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 10,
        @Query("showType") showType: Int? = null,
        @Query("type") type: Int? = null,
        @Query("infoType") infoType: Int? = null,
        @Query("Language") language: String = "zh_CN"
    ): ApiResponse<List<Any>?>

    /**
     * The String id becomes a path segment, and Retrofit percent-encodes any reserved characters
     * in it. The payload is an untyped map that callers read by key.
     */
    @GET("userProbe/userNewInfo/getUserNewInfoById/{id}")
    suspend fun getAnnouncementById(
        @Path("id") id: String
    ): ApiResponse<Map<String, Any>?>

    // =============================================
    // User APIs — Core Exchange
    // =============================================

    // Account
    @POST("exAssetV3/exchangeUserAsset/assetStat")
    suspend fun getAssetStat(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<AssetStat?>

    /**
     * This reads assets through an order-management path with a JSON body, while
     * getExchangeUserAsset uses the asset path with a query token. Both decode into a UserAsset
     * list, and a null payload must be handled apart from an empty list.
     */
    @POST("exOrderV3/orderManage/findExchangeUserAsset")
    suspend fun findExchangeUserAsset(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<List<UserAsset>?>

    /**
     * The POST carries only the aesToken query parameter, so Retrofit sends an empty body. The
     * default is a non-null String, so the parameter always appears in the query string, even when
     * the caller passes nothing.
     */
    @POST("exAssetV3/exchangeUserAsset/getExchangeUserAsset")
    suspend fun getExchangeUserAsset(@Query("aesToken") aesToken: String = ""): ApiResponse<List<UserAsset>?>

    // Spot Trading
    @POST("exOrderV3/orderManage/findSymbolConfig")
    suspend fun findSymbolConfig(@Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()): ApiResponse<List<SymbolConfig>?>

    /**
     * Kotlin fills the emptyMap() default at the call site, so Retrofit always receives a map and
     * a no-argument call still sends an empty map through the converter.
     */
    @POST("exOrderV3/orderManage/symbolTypeList")
    suspend fun getSymbolTypeList(@Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()): ApiResponse<List<SymbolType>?>

    /**
     * Order fields travel only as map entries, so key names and value types are not checked at
     * compile time. A misspelled key is not caught here and only shows up in the server's reply.
     */
    @POST("exOrderV3/orderManage/bbtradeBuy")
    suspend fun spotBuy(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * This uses the same hand-built map contract as spotBuy on a separate sell path. The result
     * payload is untyped.
     */
    @POST("exOrderV3/orderManage/bbtradeSell")
    suspend fun spotSell(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * The page comes back as a map of raw fields rather than a model, so callers must extract and
     * cast the entries themselves. Filters and paging go in the request map.
     */
    @POST("exOrderV3/orderManage/findOrderByBean")
    suspend fun findOpenOrders(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, @JvmSuppressWildcards Any?>?>

    /**
     * This returns the same untyped map payload as findOpenOrders, and its filters likewise travel
     * in the body map.
     */
    @POST("exOrderV3/orderManage/findHistoryOrder")
    suspend fun findHistoryOrders(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, @JvmSuppressWildcards Any?>?>

    /**
     * The cancel request identifies the order through a body map, not a path or query value, so
     * the key naming the order must match what the server reads.
     */
    @POST("exOrderV3/orderManage/bbtradeRevoke")
    suspend fun spotCancelOrder(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    // Futures Trading
    @GET("futures/orderProbe/publicInfoMarket/symbolConfig")
    suspend fun getFuturesSymbols(
        @Query("symbolType") symbolType: String? = null,
        @Query("type") type: String? = null,
        @Query("market") market: String? = null
    ): ApiResponse<List<FuturesSymbolConfig>?>

    /**
     * The call takes no parameters and returns the whole ticker list in one response. A null
     * payload is possible and differs from an empty list.
     */
    @GET("futures/orderProbe/publicInfoMarket/kline24hList")
    suspend fun getFuturesKline24h(): ApiResponse<List<MarketTicker>?>

    /**
     * The symbol is a non-null String, so it is always sent as a query parameter.
     */
    @GET("futures/orderProbe/publicInfoMarket/fundingRate")
    suspend fun getFundingRate(@Query("symbol") symbol: String): ApiResponse<FundingRate?>

    /**
     * This takes the same required symbol query as getFundingRate but returns a single config
     * instead of a list.
     */
    @GET("futures/orderProbe/publicInfoMarket/symbolConfigBySymbol")
    suspend fun getFuturesSymbolConfig(@Query("symbol") symbol: String): ApiResponse<FuturesSymbolConfig?>

    @GET("futures/orderProbe/balance")
    suspend fun getFuturesBalance(
        @Query("symbol") symbol: String,
        @Query("userId") userId: Long? = null
    ): ApiResponse<FuturesBalance?>

    /**
     * aesToken is always sent because its default is non-null, while userId is dropped when null.
     * The default call therefore carries aesToken alone.
     */
    @GET("futures/orderProbe/balance/list")
    suspend fun getFuturesBalanceList(
        @Query("aesToken") aesToken: String = "",
        @Query("userId") userId: Long? = null
    ): ApiResponse<List<FuturesBalance>?>

    /**
     * All three filters are optional and null ones are omitted, so a call with no arguments has no
     * query string at all.
     */
    @GET("futures/orderProbe/positions/open")
    suspend fun getFuturesPositions(
        @Query("symbol") symbol: String? = null,
        @Query("symbolType") symbolType: String? = null,
        @Query("userId") userId: Long? = null
    ): ApiResponse<List<FuturesPosition>?>

    /**
     * With the default null userId, the query parameter is dropped and the request carries no
     * parameters.
     */
    @GET("futures/orderProbe/positions/accountHealth")
    suspend fun getAccountHealth(
        @Query("userId") userId: Long? = null
    ): ApiResponse<AccountHealth?>

    /**
     * The body is the typed FuturesOrderRequest, so its field names come from that model's
     * serialization rather than from a hand-built map.
     */
    @POST("futures/orderProbe/order")
    suspend fun placeFuturesOrder(@Body request: FuturesOrderRequest): ApiResponse<Any?>

    /**
     * The optional filters match getFuturesPositions, and any left null are omitted from the URL.
     */
    @GET("futures/orderProbe/order/open")
    suspend fun getFuturesOpenOrders(
        @Query("symbol") symbol: String? = null,
        @Query("symbolType") symbolType: String? = null,
        @Query("userId") userId: Long? = null
    ): ApiResponse<List<FuturesOpenOrder>?>

    /**
     * The order id goes in the URL query, not the body, so Retrofit sends this POST with an empty
     * body.
     */
    @POST("futures/orderProbe/order/cancel")
    suspend fun cancelFuturesOrder(@Query("orderId") orderId: String): ApiResponse<Any?>

    /**
     * Only a symbol is given, so the cancellation is scoped by symbol. Like cancelFuturesOrder,
     * this POST has no body.
     */
    @POST("futures/orderProbe/order/cancelAll")
    suspend fun cancelAllFuturesOrders(
        @Query("symbol") symbol: String
    ): ApiResponse<Any?>

    /**
     * Unlike the other futures bodies, its map values are declared nullable, so callers may put
     * null entries. Whether a null entry is written or dropped depends on the converter's null
     * handling.
     */
    @POST("futures/orderProbe/positions/tpSl")
    suspend fun setTpSl(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    /**
     * The symbol is always sent, and userId is added only when non-null.
     */
    @GET("futures/orderProbe/userConfig")
    suspend fun getFuturesUserConfig(
        @Query("symbol") symbol: String,
        @Query("userId") userId: Long? = null
    ): ApiResponse<FuturesUserConfig?>

    /**
     * Settings travel as a map of non-null values, so a key can only be left out, not sent as null
     * as in setTpSl.
     */
    @POST("futures/orderProbe/userConfig/update")
    suspend fun updateFuturesUserConfig(@Body config: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * Paging uses limit and offset instead of pageNum. For example,
     * getFuturesPositionHistory(offset = 40) sends limit=20&offset=40, while a call with no
     * arguments sends only limit=20.
     */
    @GET("futures/orderProbe/positions/history")
    suspend fun getFuturesPositionHistory(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int? = null,
        @Query("symbol") symbol: String? = null,
        @Query("userId") userId: Long? = null
    ): ApiResponse<List<FuturesPosition>?>

    /**
     * History rows decode into FuturesOpenOrder, the same model as open orders, so they must fit
     * that model's fields. side is dropped from the query when null.
     */
    @GET("futures/orderProbe/history/order")
    suspend fun getFuturesOrderHistory(
        @Query("symbol") symbol: String,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int? = null,
        @Query("side") side: String? = null
    ): ApiResponse<List<FuturesOpenOrder>?>

    /**
     * This uses the same limit/offset/side query as getFuturesOrderHistory, but rows are untyped
     * and must be read by key.
     */
    @GET("futures/orderProbe/history/trade")
    suspend fun getFuturesTradeHistory(
        @Query("symbol") symbol: String,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int? = null,
        @Query("side") side: String? = null
    ): ApiResponse<List<Any>?>

    /**
     * The payload is untyped and keyed only by the required symbol query.
     */
    @GET("futures/orderProbe/publicInfoMarket/leverageMargin")
    suspend fun getLeverageMarginInfo(@Query("symbol") symbol: String): ApiResponse<Any?>

    /**
     * The call takes no parameters and returns an untyped payload.
     */
    @GET("futures/orderProbe/publicInfoMarket/fxRates")
    suspend fun getFxRates(): ApiResponse<Any?>

    // Deposit
    @POST("exAssetV3/exchangeWalletAddress/getExchangeWalletAddressByUserId")
    suspend fun getDepositAddress(@Query("aesToken") aesToken: String = ""): ApiResponse<List<DepositAddress>?>

    /**
     * It posts to the same path as getDepositAddress but declares a String? payload and adds a
     * body map. The converter decodes by the declared return type, so each method succeeds only
     * when the server's payload has its shape. Here aesToken has no default and must be passed.
     */
    @POST("exAssetV3/exchangeWalletAddress/getExchangeWalletAddressByUserId")
    suspend fun getDepositAddressString(
        @Query("aesToken") aesToken: String,
        @Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()
    ): ApiResponse<String?>

    /**
     * pageNum and pageSize default to 1 and 20, and coinName is dropped when null. For example,
     * getDepositHistory(7) sends userId=7&pageNum=1&pageSize=20.
     */
    @GET("exAssetV3/exchangeDepositOperatin/getPageExchangeDepositOperatin")
    suspend fun getDepositHistory(
        @Query("userId") userId: Long,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("coinName") coinName: String? = null
    ): ApiResponse<List<TransactionRecord>?>

    // Withdraw
    @GET("exAssetV3/exchangeWithdrewtOperatin/getPageExchangeWithdrewtOperatin")
    suspend fun getWithdrawHistory(
        @Query("userId") userId: Long,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("coinId") coinId: Int? = null
    ): ApiResponse<List<TransactionRecord>?>

    /**
     * The withdrawal fields go only in the body map, and the result payload is untyped.
     */
    @POST("exAssetV3/exchangeWithdrewtOperatin/withdrewCoin")
    suspend fun withdrawCoin(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * pageSize defaults to 50, not 20 as in the history calls. coinName comes before the paging
     * parameters, so positional calls must follow this order.
     */
    @GET("exAssetV3/exchangeWithdrewAddress/getPageExchangeWithdrewAddress")
    suspend fun getWithdrawAddressBook(
        @Query("userId") userId: Long,
        @Query("coinName") coinName: String? = null,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 50
    ): ApiResponse<List<CoinAddressBean>?>

    /**
     * The fee query takes a body map and returns an untyped payload, so callers must read the fee
     * fields by key.
     */
    @POST("exAssetV3/exchangeWithdrewtOperatin/getWithdrewFee")
    suspend fun getWithdrawFee(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * This posts the map to the withdrewProbe path in the same withdrawal group as withdrawCoin.
     * The result is untyped.
     */
    @POST("exAssetV3/exchangeWithdrewtOperatin/withdrewProbe")
    suspend fun internalTransfer(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    // Coin Config
    @POST("exAssetV3/coinConfig/coinConfigPage")
    suspend fun getCoinConfigPage(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<List<CoinConfig>?>

    /**
     * The emptyMap() default means a call with no arguments still posts an empty body through the
     * converter.
     */
    @POST("exAssetV3/coinConfig/queryCoinConfigList")
    suspend fun getCoinConfigList(@Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()): ApiResponse<List<CoinConfig>?>

    // =============================================
    // User APIs — Secondary
    // =============================================

    // Fiat
    @POST("fiatProbe/fiat/fiatCoinConfigList")
    suspend fun getFiatCoinConfig(): ApiResponse<List<Any>?>

    /**
     * Filters go in the body map, and the reply decodes into FiatUserAsset rows; a null payload
     * differs from an empty list.
     */
    @POST("fiatProbe/fiatUserAsset/queryFiatUserAssetListInit")
    suspend fun queryFiatUserAssetList(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<List<FiatUserAsset>?>

    /**
     * The transfer details travel only as map entries, and the result is untyped.
     */
    @POST("fiatProbe/fiatAssetTransOperatin/userAssetTrans")
    suspend fun fiatAssetTrans(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    // P2P
    @POST("fiatProbe/fiat/bankPayInfo")
    suspend fun getPaymentInfo(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * Map values are nullable here, as in setTpSl, so absent filters can be passed as null
     * entries. Offers decode into P2POffer.
     */
    @POST("fiatProbe/fiat/bankPayPrice")
    suspend fun getP2PPricing(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<List<P2POffer>?>

    /**
     * This takes its own body map and returns an untyped payload. Any value linking it to
     * submitPayment or queryPaymentStatus has to be carried by the caller.
     */
    @POST("fiatProbe/fiat/initiatePayment")
    suspend fun initiateP2POrder(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * The payment fields are passed as a body map, and the reply is untyped.
     */
    @POST("fiatProbe/fiat/bankPaySubmit")
    suspend fun submitPayment(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * The status query is sent as a body map and its result is untyped, so callers read the status
     * fields by key.
     */
    @POST("fiatProbe/fiat/queryPaymentStatus")
    suspend fun queryPaymentStatus(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * Although it sits with the P2P calls, the path is under exAssetV3, not fiatProbe. Rows decode
     * into P2pRecord.
     */
    @POST("exAssetV3/exchangeWithdrewtOperatin/queryC2CList")
    suspend fun queryC2CList(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<List<P2pRecord>?>

    // Grid Trading
    @GET("grid-trading/api/v1/strategy/list")
    suspend fun getGridStrategies(
        @Query("status") status: String? = null,
        @Query("page") page: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): ApiResponse<List<GridStrategy>?>

    /**
     * The Long id fills the path, so getGridStrategy(5) requests grid-trading/api/v1/strategy/5.
     */
    @GET("grid-trading/api/v1/strategy/{strategyId}")
    suspend fun getGridStrategy(@Path("strategyId") strategyId: Long): ApiResponse<GridStrategy?>

    /**
     * The id fills the path ahead of the dashboard segment, and the reply decodes into
     * GridDashboard.
     */
    @GET("grid-trading/api/v1/strategy/{strategyId}/dashboard")
    suspend fun getGridDashboard(@Path("strategyId") strategyId: Long): ApiResponse<GridDashboard?>

    /**
     * Takes the typed CreateGridRequest and returns the resulting GridStrategy, which may be null
     * inside a successful envelope.
     */
    @POST("grid-trading/api/v1/strategy/create")
    suspend fun createGridStrategy(@Body request: CreateGridRequest): ApiResponse<GridStrategy?>

    /**
     * Confirmation uses a hand-built map rather than a model, and the reply decodes into the same
     * GridStrategy type as create.
     */
    @POST("grid-trading/api/v1/strategy/confirm")
    suspend fun confirmGridStrategy(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<GridStrategy?>

    /**
     * The id is in the path and the body is empty. For example, pauseGridStrategy(5) posts to
     * grid-trading/api/v1/strategy/5/pause.
     */
    @POST("grid-trading/api/v1/strategy/{strategyId}/pause")
    suspend fun pauseGridStrategy(@Path("strategyId") strategyId: Long): ApiResponse<Any?>

    /**
     * This follows the same empty-body, id-in-path pattern as pause, ending in the resume segment.
     */
    @POST("grid-trading/api/v1/strategy/{strategyId}/resume")
    suspend fun resumeGridStrategy(@Path("strategyId") strategyId: Long): ApiResponse<Any?>

    /**
     * This follows the same empty-body, id-in-path pattern, ending in the stop segment.
     */
    @POST("grid-trading/api/v1/strategy/{strategyId}/stop")
    suspend fun stopGridStrategy(@Path("strategyId") strategyId: Long): ApiResponse<Any?>

    /**
     * This POST sends the typed SmartModeRequest and decodes the suggested parameters into
     * SmartModeResponse.
     */
    @POST("grid-trading/api/v1/strategy/smart-mode")
    suspend fun getSmartGridParams(@Body request: SmartModeRequest): ApiResponse<SmartModeResponse?>

    /**
     * Here the id follows a risk-info segment instead of coming before the action as in pause or
     * dashboard. The payload is untyped.
     */
    @GET("grid-trading/api/v1/strategy/risk-info/{strategyId}")
    suspend fun getGridRiskInfo(@Path("strategyId") strategyId: Long): ApiResponse<Any?>

    /**
     * The call takes no parameters and returns the pair list, which may be null.
     */
    @GET("grid-trading/api/v1/trading-pairs")
    suspend fun getGridTradingPairs(): ApiResponse<List<GridTradingPair>?>

    // Invite
    @POST("userProbe/userAccept/inviteInfo")
    suspend fun getInviteInfo(@Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()): ApiResponse<InviteInfoData?>

    /**
     * The invite code travels as a body map entry, and the result is untyped.
     */
    @POST("userProbe/userAccept/inviteSave")
    suspend fun saveInviteCode(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    // Earn Products
    @GET("exAssetV3/earn/products/public")
    suspend fun getEarnProductsPublic(): ApiResponse<List<EarnProduct>?>

    /**
     * Unlike the public product list, this returns one EarnSummary instead of a list of products.
     */
    @GET("exAssetV3/earn/products")
    suspend fun getEarnProducts(): ApiResponse<EarnSummary?>

    /**
     * The coin name is percent-encoded into the path segment, and the reply is a single product.
     */
    @GET("exAssetV3/earn/{coinName}")
    suspend fun getEarnProductDetail(@Path("coinName") coinName: String): ApiResponse<EarnProduct?>

    /**
     * The deposit reply decodes into EarnProduct, so callers receive the product state rather than
     * a receipt model.
     */
    @POST("exAssetV3/earn/deposit")
    suspend fun earnDeposit(@Body request: EarnDepositRequest): ApiResponse<EarnProduct?>

    /**
     * Like earnDeposit, this returns EarnProduct as its payload.
     */
    @POST("exAssetV3/earn/redeem")
    suspend fun earnRedeem(@Body request: EarnRedeemRequest): ApiResponse<EarnProduct?>

    /**
     * All four filters are optional and nulls are omitted, so a call with no arguments requests
     * the path with no query string.
     */
    @GET("exAssetV3/earn/history")
    suspend fun getEarnHistory(
        @Query("coinName") coinName: String? = null,
        @Query("type") type: String? = null,
        @Query("pageNum") pageNum: Int? = null,
        @Query("pageSize") pageSize: Int? = null
    ): ApiResponse<List<EarnHistoryRecord>?>

    // =============================================
    // 挖矿风机 — Wind Turbine Mining
    // =============================================
    @POST("userProbe/windTurbine/products")
    suspend fun windTurbineProducts(@Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()): ApiResponse<WindAllResponse?>

    /**
     * This posts to the same path as windPurchase but with the typed WindPurchaseRequest body.
     */
    @POST("userProbe/windTurbine/purchase")
    suspend fun windTurbinePurchase(@Body req: WindPurchaseRequest): ApiResponse<Any?>

    /**
     * This uses the same purchase path as windTurbinePurchase but takes a hand-built map, so key
     * names are not checked against the model.
     */
    @POST("userProbe/windTurbine/purchase")
    suspend fun windPurchase(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * The typed request selects the orders, and each row decodes into WindProduct.
     */
    @POST("userProbe/windTurbine/orders")
    suspend fun windTurbineOrders(@Body req: WindOrdersRequest): ApiResponse<List<WindProduct>?>

    /**
     * This returns a single WindProduct for the order selected by the typed request.
     */
    @POST("userProbe/windTurbine/orderDetail")
    suspend fun windTurbineOrderDetail(@Body req: WindOrderDetailRequest): ApiResponse<WindProduct?>

    /**
     * The emptyMap() default lets the call post an empty body. The reply decodes into
     * WindWithdrawResult.
     */
    @POST("userProbe/windTurbine/withdraw")
    suspend fun windTurbineWithdraw(@Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()): ApiResponse<WindWithdrawResult?>

    /**
     * Paging is given through the shared PageRequest model, and rows decode into WindOrderRecord.
     */
    @POST("userProbe/windTurbine/withdrawRecords")
    suspend fun windTurbineWithdrawRecords(@Body req: PageRequest): ApiResponse<List<WindOrderRecord>?>

    /**
     * The emptyMap() default lets the call post an empty body, and the reply decodes into
     * WindEarnings.
     */
    @POST("userProbe/windTurbine/earnings")
    suspend fun windTurbineEarnings(@Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()): ApiResponse<WindEarnings?>

    // =============================================
    // Quant Gateway
    // =============================================

    @GET
    suspend fun getQuantHealth(@Url url: String): Map<String, Any>

    @POST
    suspend fun callQuantTool(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>

    // =============================================
    // Prediction Market
    // =============================================

    @GET
    suspend fun getPredictionRound(@Url url: String): Map<String, Any>

    /**
     * The caller supplies the full address, and the raw reply map has no envelope.
     */
    @GET
    suspend fun getPredictionBets(@Url url: String): Map<String, Any>

    /**
     * The bet travels as a body map posted to the caller's URL, and the reply is a raw map.
     */
    @POST
    suspend fun placePredictionBet(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>

    // =============================================
    // World Cup
    // =============================================

    @GET
    suspend fun getWorldCupMatches(@Url url: String): Map<String, Any>

    /**
     * The address for a single match is built by the caller, and the reply is a raw map.
     */
    @GET
    suspend fun getWorldCupMatch(@Url url: String): Map<String, Any>

    @GET
    suspend fun getWorldCupPositions(@Url url: String): Map<String, Any>

    /**
     * The caller-built URL is fetched, and the result comes back as a raw map.
     */
    @GET
    suspend fun getWorldCupLeaderboard(@Url url: String): Map<String, Any>

    /**
     * This is a plain GET to the given URL that returns an unwrapped map.
     */
    @GET
    suspend fun getWorldCupGroups(@Url url: String): Map<String, Any>

    /**
     * This is a plain GET to the given URL that returns an unwrapped map.
     */
    @GET
    suspend fun getWorldCupStandings(@Url url: String): Map<String, Any>

    /**
     * This is a plain GET to the given URL that returns an unwrapped map.
     */
    @GET
    suspend fun getWorldCupBracket(@Url url: String): Map<String, Any>

    /**
     * This is a plain GET to the given URL that returns an unwrapped map.
     */
    @GET
    suspend fun getWorldCupSeason(@Url url: String): Map<String, Any>

    /**
     * The order fields are posted as a body map to the caller's URL, with no envelope on the
     * reply.
     */
    @POST
    suspend fun worldCupBuy(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>

    /**
     * This is shaped like worldCupBuy, with the body map posted to whichever URL the caller
     * passes.
     */
    @POST
    suspend fun worldCupSell(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>

    // World Cup 1X2 — winner-market bets.
    @POST
    suspend fun worldCup1x2Bet(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>

    /**
     * It reads positions from the caller-built URL into a raw map.
     */
    @GET
    suspend fun getWorldCup1x2Positions(@Url url: String): Map<String, Any>

    // World Cup champion market — outright tournament champion.
    @GET
    suspend fun getWorldCupChampionPool(@Url url: String): Map<String, Any>

    /**
     * It reads champion positions from the given URL into a raw map.
     */
    @GET
    suspend fun getWorldCupChampionPositions(@Url url: String): Map<String, Any>

    /**
     * The bet is posted as a body map to the caller's URL, and the reply is an unwrapped map.
     */
    @POST
    suspend fun worldCupChampionBet(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>

    // World Cup 淘汰赛 (knockout) market
    @GET
    suspend fun getWorldCupKoOutcomes(@Url url: String): Map<String, Any>

    /**
     * It reads knockout positions from the given URL into a raw map.
     */
    @GET
    suspend fun getWorldCupKoPositions(@Url url: String): Map<String, Any>

    /**
     * The bet is posted as a body map to the caller's URL, and the reply is an unwrapped map.
     */
    @POST
    suspend fun worldCupKoBet(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>
}
