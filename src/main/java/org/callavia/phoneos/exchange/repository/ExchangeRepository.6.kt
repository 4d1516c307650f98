package org.callavia.phoneos.exchange.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.model.ProbePhoneAssetPwdResetRequest
import org.callavia.phoneos.exchange.model.ProbePhoneResetChallenge
import org.callavia.phoneos.exchange.model.ResolvePidChallenge
import org.callavia.phoneos.exchange.model.ResolvePidRequest
import org.callavia.phoneos.exchange.model.ResolvePidResult
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.RsaCryptoUtil

@Singleton
class ExchangeRepository @Inject constructor(
    private val api: ProZuulApi,
    private val authManager: AuthManager
) {

    companion object

    /**
     * 修改资金密码。
     *
     * 流程：
     * 1. 拉取（或使用缓存的）RSA 公钥；
     * 2. 用 RSA 公钥分别加密旧密码和新密码；
     * 3. 调 api.updateAssetPwd 提交密文。
     */
    suspend fun changeFundPassword(oldPwd: String, newPwd: String): Result<Unit> {
        try {
            fetchPublicKeyIfNeeded()
            // Both passwords are encrypted before any update call, so a failure on either one
            // sends nothing.
            val encOld = RsaCryptoUtil.encrypt(oldPwd) ?: throw Exception("密码加密失败")
            val encNew = RsaCryptoUtil.encrypt(newPwd) ?: throw Exception("密码加密失败")
            val response = api.updateAssetPwd(encOld, encNew)
            return if (response.isSuccess) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message ?: "资金密码修改失败"))
            }
        } catch (e: Exception) {
            // Any Exception, whether from the network, signing or encryption, comes back as
            // Result.failure instead of being thrown.
            return Result.failure(e)
        }
    }

    /**
     * ProbePhone 钱包签名重置资金密码。
     *
     * 流程：
     * 1. 拉 challenge → 返回 { challenge, nonce }
     * 2. ProbePhone 对 challenge 字符串做 personal_sign
     * 3. 加密新资金密码：RsaCryptoUtil.encrypt(newPwd) → newPwdEncrypted
     * 4. 提交重置：body: { nonce, signature, newPwdEncrypted }
     */
    suspend fun resetFundPasswordByWalletSign(newPwd: String): Result<Unit> {
        try {
            // 1. 拉 challenge
            val challengeResp = api.probePhoneAssetPwdResetChallenge()
            val challenge = challengeResp.data?.challenge
            val nonce = challengeResp.data?.nonce
            // Signing only starts when the call succeeded and both challenge and nonce are
            // non-blank; a blank nonce could not be paired with the signature in the reset
            // request. A null server message falls back to the local text.
            if (!challengeResp.isSuccess || challenge.isNullOrBlank() || nonce.isNullOrBlank()) {
                throw Exception(challengeResp.message ?: "获取签名挑战失败")
            }
            // 2. ProbePhone 签名
            val signature = authManager.signPersonalMessage(challenge)
                ?: throw Exception("钱包未就绪，无法签名")
            // 3. 加密新密码
            fetchPublicKeyIfNeeded()
            // The public key is fetched only after the wallet has signed, so a wallet that is not
            // ready fails before any key request. A null from encrypt becomes a failure instead of
            // sending an empty password.
            val encNew = RsaCryptoUtil.encrypt(newPwd) ?: throw Exception("密码加密失败")
            // 4. 提交
            val resetResp = api.resetAssetPwdByProbePhoneSign(
                ProbePhoneAssetPwdResetRequest(
                    nonce = nonce,
                    signature = signature,
                    newPwdEncrypted = encNew
                )
            )
            return if (resetResp.isSuccess) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(resetResp.message ?: "资金密码重置失败"))
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
    // ==================== 账号解析（钱包地址 → pid）====================
    /**
     * 用 ProbePhone 钱包签名查询自己的 pid。
     *
     * 流程：
     * 1. 按钱包地址拉取签名 challenge
     * 2. ProbePhone 对 challenge 签名
     * 3. 提交 { walletAddress, nonce, signature } → 返回 ResolvePidResult
     */
    suspend fun resolveMyPid(walletAddress: String): Result<ResolvePidResult> {
        return try {
            val chResp = api.resolvePidChallenge(walletAddress)
            val challenge = chResp.data?.challenge
            val nonce = chResp.data?.nonce
            if (!chResp.isSuccess || challenge.isNullOrBlank() || nonce.isNullOrBlank()) {
                throw Exception(chResp.message ?: "获取签名挑战失败")
            }
            val signature = authManager.signPersonalMessage(challenge)
                ?: throw Exception("钱包未就绪，无法签名")

            // The same walletAddress that fetched the challenge is sent back with its nonce and
            // signature.
            val resolveResp = api.resolvePidBySign(
                ResolvePidRequest(
                    walletAddress = walletAddress,
                    nonce = nonce,
                    signature = signature
                )
            )
            val data = resolveResp.data
            // A success response with null data still counts as a failure, because the caller
            // needs a ResolvePidResult.
            if (resolveResp.isSuccess && data != null) {
                Result.success(data)
            } else {
                Result.failure(Exception(resolveResp.message ?: "查询账号失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
