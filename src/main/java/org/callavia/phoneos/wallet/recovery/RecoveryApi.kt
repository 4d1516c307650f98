/*
 * Declares the suspend endpoints that a Retrofit client turns into HTTP calls for wallet recovery:
 * a status lookup, a recovery request, voiceprint verification, completion, and three enrollment
 * posts. Every POST sends a free-form string-keyed map, so the field names each route expects are
 * not checked at compile time.
 */
package org.callavia.phoneos.wallet.recovery

import org.callavia.phoneos.exchange.model.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Recovery API interface. Retrofit refuses the wildcard Kotlin writes for Map<String, Any>
 * bodies, hence @JvmSuppressWildcards.
 */
@JvmSuppressWildcards
interface RecoveryApi {
    /**
     * The wallet address is inserted as a URL path segment.
     */
    @GET("recovery/status/{walletAddress}")
    suspend fun getRecoveryStatus(@Path("walletAddress") walletAddress: String): ApiResponse<RecoveryStatusResponse>

    @POST("recovery/request")
    suspend fun requestRecovery(@Body body: Map<String, Any>): ApiResponse<RecoveryRequestResponse>

    @POST("recovery/verify/voiceprint")
    suspend fun verifyVoiceprint(@Body body: Map<String, Any>): ApiResponse<VoiceprintVerifyResponse>

    @POST("recovery/complete")
    suspend fun completeRecovery(@Body body: Map<String, Any>): ApiResponse<RecoveryCompleteResponse>

    @POST("recovery/enroll/biometric")
    suspend fun enrollBiometric(@Body body: Map<String, Any>): ApiResponse<Any>

    @POST("recovery/enroll/voiceprint")
    suspend fun enrollVoiceprint(@Body body: Map<String, Any>): ApiResponse<Any>

    @POST("recovery/enroll/shard")
    suspend fun enrollShard(@Body body: Map<String, Any>): ApiResponse<Any>
}
