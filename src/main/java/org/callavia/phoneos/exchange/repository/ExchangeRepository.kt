package org.callavia.phoneos.exchange.repository

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.callavia.phoneos.exchange.model.LoginResponse
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.WebSocketManager
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ExchangeRepository @Inject constructor(
    internal val api: ProZuulApi,
    internal val authManager: AuthManager,
    val wsManager: WebSocketManager,
    private val baseOkHttpClient: OkHttpClient
) {

    private val gson = Gson()

    private val loginMutex = Mutex()

    companion object {
        private const val WORLDCUP_BASE = "https://exchange.example/prozuul/exAssetV3/worldcup"
        private const val CHAMPION_BASE = "https://exchange.example/prozuul/exAssetV3/worldcup/champion"
        private const val PREDICTION_BASE = "https://exchange.example/prozuul/aiChat/prediction"
        private const val QUANT_BASE = "https://exchange.example/prozuul/aiChat/quant"
    }

    /** Returns the stored userId. */
    val userId: Long get() = authManager.getUserId()

    /** Returns the stored invite code. */
    val inviteCode: String? get() = authManager.getInviteCode()

    private val wanwuClient = baseOkHttpClient.newBuilder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    private val wanwuJson = "application/json".toMediaType()

    /**
     * newBuilder shares the base client's connection pool and interceptors and only overrides
     * timeouts. The 30 s read timeout applies to both gateway auth calls.
     */
    private val authClient: OkHttpClient = baseOkHttpClient.newBuilder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    @Volatile
    private var lastLoginError: LoginBusinessException? = null

    suspend fun login(allowBoundAccount: Boolean = false): Result<LoginResponse> {
        // The mutex serialises logins so concurrent callers cannot run overlapping challenge/login
        // round trips. Returning inside withLock still releases the lock.
        loginMutex.withLock {
            return runCatching {
                // 0) Ensure the wallet is loaded
                val addr = authManager.getWalletAddress()
                if (addr.isNullOrEmpty()) {
                    throw IllegalStateException("未找到钱包地址，请先在钱包Tab创建钱包")
                }
                // 1) Warm refresh path, avoid a duplicate login request when already authenticated
                if (!allowBoundAccount && authManager.isAuthenticated() && authManager.getUserId() > 0) {
                    return@runCatching LoginResponse(authManager.getUserId())
                }
                // 2) Challenge login on the IO dispatcher
                withContext(Dispatchers.IO) {
                    // A null result, meaning no address or a failed challenge step, becomes an
                    // exception here. runCatching then turns it and any thrown network or parse
                    // error into Result.failure.
                    attemptChallengeLogin(allowBoundAccount)
                        ?: throw IllegalStateException("登录失败：网关不可达或钱包未就绪，请检查网络后重试")
                }
            }
        }
    }


    /**
     * Gateway challenge login:
     *   1) POST api/v1/auth/challenge with body { address } → data.nonce
     *   2) Build the signed login request from the nonce via [AuthManager]
     *   3) POST api/v1/auth/probePhoneLogin and parse the response
     * Returns null when no wallet address is stored or the challenge step fails.
     * @param allowBoundAccount whether the bound-account flow may be entered.
     */
    private suspend fun attemptChallengeLogin(
        allowBoundAccount: Boolean = false
    ): LoginResponse? {
        val walletAddress = authManager.getWalletAddress()
        if (walletAddress.isNullOrEmpty()) return null

        // Step 1: Request challenge from gateway
        val gatewayBase = "https://gateway.example/"
        val jsonMedia = "application/json".toMediaType()
        val challengeBody = gson.toJson(mapOf("address" to walletAddress))
            .toRequestBody(jsonMedia)
        val challengeReq = Request.Builder()
            .url("${gatewayBase}api/v1/auth/challenge")
            .post(challengeBody)
            .header("Content-Type", "application/json")
            .header("clienttype", "android")
            .header("clientversion", "3.5.0")
            .header("Accept", "application/json")
            .build()
        // execute() blocks the calling thread, which is why login switches to Dispatchers.IO
        // before calling this.
        val challengeResponse = authClient.newCall(challengeReq).execute()
        val challengeJson = challengeResponse.body?.string()
        // A non-2xx status or an empty body ends the attempt with null.
        val loginRequest = if (challengeResponse.isSuccessful && !challengeJson.isNullOrEmpty()) {
            // Parse with Map to read the nonce under data
            val map = gson.fromJson(challengeJson, Map::class.java)!!
            // A missing or non-object "data" or a missing "nonce" ends the attempt with null
            // rather than throwing.
            val data = map["data"] as? Map<String, Any> ?: return null
            val nonce = data["nonce"]?.toString() ?: return null
            authManager.buildChallengeLoginRequest(nonce) ?: return null
        } else {
            Log.w("ExchangeRepo", "Gateway challenge HTTP ${challengeResponse.code}, fallback to HMAC")
            return null
        }

        // Step 2: Send signed login request to gateway
        val url = "${gatewayBase}api/v1/auth/probePhoneLogin"
        val body = gson.toJson(loginRequest).toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .header("clienttype", "android")
            .header("clientversion", "3.5.0")
            .header("source", "walletDAO")
            .header("Accept", "application/json")
            .build()

        val response = authClient.newCall(request).execute()
        // The body is read before the status check so a failing response's text can go into the
        // error message.
        val responseBody = response.body?.string()
            ?: throw Exception("网关返回空响应")
        if (!response.isSuccessful) {
            throw Exception("网关登录失败 HTTP ${response.code}: $responseBody")
        }
        return parseLoginResponse(responseBody, response, url, allowBoundAccount)
    }

}
