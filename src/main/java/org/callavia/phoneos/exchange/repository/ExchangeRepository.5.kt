package org.callavia.phoneos.exchange.repository

import android.util.Log
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.UnbindWalletRequest
import org.callavia.phoneos.exchange.model.UnbindWalletResponse
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.RsaCryptoUtil

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager,
    private val gson: Gson
) {
    companion object {
        private const val TAG = "ExchangeRepo"
    }

    @Volatile
    private var lastLoginError: LoginBusinessException? = null

    suspend fun unbindProbePhoneFromAccount(
        account: String,
        accountType: String,
        verifyCode: String?,
        countryCode: String? = null
    ): Result<UnbindWalletResponse> = runCatching {
        // 仅手机号账户携带国家区号，缺省为 86
        val request = UnbindWalletRequest(
            "pure", account, accountType,
            if (accountType == "mobile") countryCode ?: "86" else null,
            verifyCode
        )
        val json = gson.toJson(request)
        val urls = listOf(
            "https://exchange.example/prozuul/userProbe/userLogin/user/unbindProbePhoneFromAccount",
            "https://auth.exchange.example/prozuul/userProbe/userLogin/user/unbindProbePhoneFromAccount"
        )
        val bodyStr = postJsonWithFallback(urls, json)
        bodyStr?.let {
            val apiResp = gson.fromJson(it, ApiResponse::class.java)
            // Only code 1 counts as success; other codes are returned with the server message.
            if (apiResp.code != 1) {
                UnbindWalletResponse(code = apiResp.code, message = apiResp.message)
            } else {
                val dataMap = (apiResp.data as? Map<*, *>)
                UnbindWalletResponse(
                    code = 1,
                    message = apiResp.message,
                    unboundWalletMasked = dataMap?.get("unboundWalletMasked") as? String,
                    rebound = dataMap?.get("rebound") as? Boolean ?: false,
                    newWalletMasked = dataMap?.get("newWalletMasked") as? String,
                    cooldownUntil = (dataMap?.get("cooldownUntil") as? Number)?.toLong()
                )
            }
        } ?: run {
            Log.w(TAG, "unbindProbePhoneFromAccount all URLs failed (network)")
            // When every URL fails, this returns code -1 inside a successful Result; only thrown
            // exceptions become a Result failure.
            UnbindWalletResponse(-1, null)
        }
    }

    fun getLastLoginError(): LoginBusinessException? = lastLoginError
    fun isLoggedIn(): Boolean = authManager.isAuthenticated()
    fun isBoundSession(): Boolean = authManager.isBoundAccount()
    fun getCurrentUserId(): Long = authManager.getUserId()

    /** 标记为未绑定并清除本地会话。 */
    fun clearSessionForUnbind() {
        authManager.markUnboundAndClear()
    }

    suspend fun ensureAuthenticated(): Boolean {
        // An existing session returns true without the user id check below.
        if (authManager.isAuthenticated()) {
            fetchPublicKeyIfNeeded()
            return true
        }
        val result = login()
        // Only LoginBusinessException is kept; any other failure leaves this null.
        lastLoginError = result.exceptionOrNull() as? LoginBusinessException
        if (result.isFailure) {
            Log.e(TAG, "Auth failed: ${result.exceptionOrNull()?.message}")
        } else {
            lastLoginError = null
            fetchPublicKeyIfNeeded()
        }
        // Success alone is not enough: a login that leaves the user id at zero or below still
        // reports false.
        return result.isSuccess && authManager.getUserId() > 0L
    }

    /** 拉取 RSA 公钥并注入 RsaCryptoUtil；已持有公钥时跳过。 */
    private suspend fun fetchPublicKeyIfNeeded() {
        if (RsaCryptoUtil.hasPublicKey()) return
        try {
            val resp = api.getPublicKey()
            if (resp.isSuccess && resp.data != null) {
                val key = resp.data.toString()
                // Keys of 50 characters or fewer are ignored, so no key is stored and the next
                // call fetches again.
                if (key.isNotEmpty() && key.length > 50) {
                    RsaCryptoUtil.setPublicKey(key)
                    Log.d(TAG, "RSA public key loaded (${key.length} chars)")
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, so callers continue without a key; setFundPassword then
            // fails when encrypt returns null.
            Log.w(TAG, "Failed to fetch RSA public key: ${e.message}")
        }
    }

    /** 初始化资金密码：明文 → RSA 加密 → initAssetPwd。 */
    suspend fun setFundPassword(newPwd: String): Result<Unit> = try {
        fetchPublicKeyIfNeeded()
        val enc = RsaCryptoUtil.encrypt(newPwd) ?: throw Exception("密码加密失败")
        val resp = api.initAssetPwd(enc)
        if (resp.isSuccess) Result.success(Unit) else Result.failure(Exception(resp.message ?: "资金密码设置失败"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
