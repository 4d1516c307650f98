package org.callavia.phoneos.exchange.repository

import android.util.Log
import com.google.gson.Gson
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.BindBySignRequest
import org.callavia.phoneos.exchange.model.BindWalletResponse
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.BindWalletMockApi
import org.callavia.phoneos.exchange.network.ProZuulApi

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager,
    private val gson: Gson
) {

    /**
     * 绑定钱包到账号（Challenge 模式）。
     * 1. POST probePhoneBindChallenge（walletAddress）→ 服务端下发 challenge
     * 2. 钱包 sign(challenge)
     * 3. POST bindProbePhoneBySign（walletAddress, nonce, signature）
     */
    suspend fun bindWalletToAccount(
        account: String?,
        accountType: String?,
        verifyCode: String?,
        countryCode: String?
    ): Result<BindWalletResponse> = runCatching {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        // Every throw inside runCatching ends up as Result.failure rather than escaping the call.
        val walletAddress = authManager.getWalletAddress()
            ?: throw IllegalStateException("钱包地址未就绪")

        // 1) 获取 Challenge
        val challengeUrl = "https://exchange.example/prozuul/userProbe/userLogin/user/probePhoneBindChallenge?walletAddress=${enc(walletAddress)}"
        val challengeUrlFallback = "https://auth.exchange.example/prozuul/userProbe/userLogin/user/probePhoneBindChallenge?walletAddress=${enc(walletAddress)}"
        // URLs are passed in order, primary first. A null result is taken to mean every URL
        // failed. The body is "{}" because the address travels in the query.
        val challengeJson = postJsonWithFallback(listOf(challengeUrl, challengeUrlFallback), "{}")
        if (challengeJson == null) {
            // With MOCK set, a network failure returns a mock response instead of an error. Step 3
            // does the same.
            if (BindWalletMockApi.MOCK) {
                Log.w("ExchangeRepo", "probePhoneBindChallenge all URLs failed → fallback mock (DEBUG only)")
                return@runCatching BindWalletMockApi.bindWallet(walletAddress, account, accountType, countryCode, verifyCode)
            }
            throw IllegalStateException("绑定失败，请检查网络后重试")
        }
        val challengeWrapper = gson.fromJson(challengeJson, ApiResponse::class.java)
        // A non-1 code comes back as a successful Result carrying the server's code and message,
        // not as a failure, so the caller can show the server's reason.
        if (challengeWrapper.code != 1) {
            return@runCatching BindWalletResponse(
                code = challengeWrapper.code,
                message = challengeWrapper.message
            )
        }
        val challengeData = challengeWrapper.data as? Map<*, *>
        val challenge = challengeData?.get("challenge") as? String
        val nonce = challengeData?.get("nonce") as? String
        // Both challenge and nonce must be non-empty strings. The nonce is sent back with the
        // signature in step 3.
        if (challenge.isNullOrEmpty() || nonce.isNullOrEmpty()) {
            throw IllegalStateException("绑定失败：服务端未下发有效 challenge")
        }

        // 2) 钱包签名 challenge
        val signature = authManager.signPersonalMessage(challenge)
            ?: throw IllegalStateException("钱包未就绪，无法签名")

        // 3) 提交 bindProbePhoneBySign
        val principalCode = if (accountType == "mobile") (countryCode ?: "86") else null
        // principalCode is set only when accountType is "mobile", and falls back to "86" when
        // countryCode is null.
        val request = BindBySignRequest(
            walletAddress = walletAddress,
            nonce = nonce,
            signature = signature,
            principal = account,
            principalType = accountType,
            principalCode = principalCode,
            verifyCode = verifyCode
        )
        val bindUrl = "https://exchange.example/prozuul/userProbe/userLogin/user/bindProbePhoneBySign"
        val bindUrlFallback = "https://auth.exchange.example/prozuul/userProbe/userLogin/user/bindProbePhoneBySign"
        val res = postJsonWithHeaders(listOf(bindUrl, bindUrlFallback), gson.toJson(request))
            ?: run {
                if (BindWalletMockApi.MOCK) {
                    Log.w("ExchangeRepo", "bindProbePhoneBySign all URLs failed → fallback mock (DEBUG only)")
                    return@runCatching BindWalletMockApi.bindWallet(walletAddress, account, accountType, countryCode, verifyCode)
                }
                throw IllegalStateException("绑定失败，请检查网络后重试")
            }
        val raw = res.body
        val httpRes = res.response
        parseBindBySignResponse(raw, httpRes, accountType, account)
    }

    companion object
}
