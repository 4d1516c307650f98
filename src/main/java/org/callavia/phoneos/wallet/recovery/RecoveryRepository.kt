/*
 * Coordinates wallet recovery: enrollment splits a private key into shards under a
 * voiceprint-derived key and registers them with the server, and recovery reverses this to rebuild
 * the key. Cryptographic work goes to WalletRecoveryManager and VoiceprintManager, and server
 * calls go through a RecoveryApi held in a mutable field. setApi must be called before
 * recoverWithVoiceprint can succeed; enrollRecovery still runs without it but sends nothing. Each
 * flow stops at the first failing step and reports it as Result.failure rather than throwing.
 */
package org.callavia.phoneos.wallet.recovery

import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import org.callavia.phoneos.exchange.network.AuthManager
import org.web3j.crypto.Credentials

/**
 * 恢复机制编排器 — 委托 WalletRecoveryManager / VoiceprintManager 做加密运算，
 * 通过 RecoveryApi 与服务端做数据同步。
 */
@Singleton
class RecoveryRepository @Inject constructor(
    private val authManager: AuthManager,
    private val walletRecoveryManager: WalletRecoveryManager,
    private val voiceprintManager: VoiceprintManager
) {

    companion object {
        private const val TAG = "RecoveryRepo"
    }

    /** Recovery API — 未设置时注册流程跳过服务端提交 */
    private var api: RecoveryApi? = null

    /**
     * Replaces any earlier API object; later calls in either flow use whichever instance was set
     * last.
     */
    fun setApi(api: RecoveryApi) {
        this.api = api
    }

    // ========== 恢复注册 ==========

    /**
     * 完成完整的恢复机制注册：
     * 1. 计算声纹嵌入
     * 2. 声纹派生密钥 → 密钥拆分
     * 3. 提交 ShardC
     * 4. 提交声纹注册
     * 5. 提交声纹生物识别条目
     */
    suspend fun enrollRecovery(
        privateKeyHex: String,
        walletAddress: String,
        voiceSamples: List<VoiceSample>
    ): Result<String> {
        // Any exception from the managers or the API, not only rejected responses, is caught below
        // and returned as a failure.
        return try {
            // 1. 计算声纹注册数据
            val enrollment = voiceprintManager.enrollFromSamples(voiceSamples)
                ?: return Result.failure(Exception("声纹注册失败: 样本不足或质量过低"))

            // 2. 声纹派生密钥
            val voiceprintKey = voiceprintManager.deriveKeyFromEmbedding(voiceSamples.first().embedding)
            // The key comes from the first sample's embedding only, so recovery must later produce
            // a matching key from its own single sample.
            val shards = walletRecoveryManager.generateShards(privateKeyHex, voiceprintKey)

            // 3. 提交 ShardC
            val shardResp = api?.enrollShard(mapOf(
                "walletAddress" to walletAddress,
                "shardC" to shards.shardC
            ))
            // A null response means no API is set and the step counts as passed; only a non-null
            // response with isSuccess false aborts. Steps already accepted by the server are not
            // rolled back.
            if (shardResp != null && !shardResp.isSuccess) {
                return Result.failure(Exception(shardResp.message ?: "ShardC 提交失败"))
            }

            // 4. 提交声纹注册
            val voiceResp = api?.enrollVoiceprint(mapOf(
                "walletAddress" to walletAddress,
                "encryptedEmbedding" to enrollment.encryptedEmbedding,
                "enrollmentSamples" to enrollment.enrollmentSamples,
                "enrollmentDuration" to enrollment.enrollmentDuration,
                "snrAvg" to enrollment.snrAvg,
                "modelVersion" to enrollment.modelVersion
            ))
            if (voiceResp != null && !voiceResp.isSuccess) {
                return Result.failure(Exception(voiceResp.message ?: "声纹注册提交失败"))
            }

            // 5. 提交声纹生物识别条目（含加密模板）
            val voiceShardAB = walletRecoveryManager.getVoiceEncryptedShardAB()
            // The biometric submission is skipped entirely when the recovery manager holds no
            // voice-encrypted ShardAB.
            if (voiceShardAB != null) {
                // Quality scales enrollment duration against 30 and is capped at 1, so 15 gives
                // 0.5 and 45 gives 1.0.
                val bioResp = api?.enrollBiometric(mapOf(
                    "walletAddress" to walletAddress,
                    "factorType" to "voiceprint",
                    "encryptedTemplate" to voiceShardAB,
                    "qualityScore" to (enrollment.enrollmentDuration / 30f).coerceAtMost(1f)
                ))
                if (bioResp != null && !bioResp.isSuccess) {
                    return Result.failure(Exception(bioResp.message ?: "生物识别条目提交失败"))
                }
            }

            Log.i(TAG, "Recovery enrollment complete for $walletAddress")
            Result.success("恢复机制注册成功")
        } catch (e: Exception) {
            Log.e(TAG, "Recovery enrollment failed: ${e.message}")
            Result.failure(e)
        }
    }

    // ========== 声纹恢复流程 ==========

    /**
     * 声纹恢复流程：
     * 1. 发起恢复请求
     * 2. 提交声纹嵌入进行验证
     * 3. 检查验证因子 → 完成恢复并获取 ShardC
     * 4. 声纹派生密钥 → 恢复 ShardAB → 重建私钥
     */
    suspend fun recoverWithVoiceprint(
        walletAddress: String,
        voiceSample: VoiceSample,
        deviceFingerprint: String? = null
    ): Result<String> {
        return try {
            // Unlike enrollment, recovery cannot proceed without the server, so a missing API
            // fails immediately.
            val api = this.api ?: return Result.failure(Exception("Recovery API not initialized"))

            // 1. 发起恢复请求
            val startResp = api.requestRecovery(mapOf(
                "walletAddress" to walletAddress,
                "deviceFingerprint" to (deviceFingerprint ?: "")
            ))
            // Both isSuccess and non-null data are required; the server message is preferred over
            // the fixed text when present.
            if (!startResp.isSuccess || startResp.data == null) {
                return Result.failure(Exception(startResp.message ?: "发起恢复失败"))
            }
            val startData = startResp.data

            // 2. 验证声纹：提交 Base64 编码的原始嵌入
            val embeddingBytes = floatArrayToBytes(voiceSample.embedding)
            // The embedding is sent as Base64 of its little-endian float bytes, and the audio as a
            // hex SHA-256 digest rather than raw PCM.
            val verifyResp = api.verifyVoiceprint(mapOf(
                "requestId" to startData.requestId,
                "walletAddress" to walletAddress,
                "encryptedEmbedding" to Base64.encodeToString(embeddingBytes, Base64.NO_WRAP),
                "livenessScore" to 0.9,
                "audioHash" to sha256(voiceSample.pcmData)
            ))
            if (!verifyResp.isSuccess || verifyResp.data == null) {
                return Result.failure(Exception(verifyResp.message ?: "声纹验证失败"))
            }
            val verifyData = verifyResp.data

            // 3. 检查因子是否完成
            if (!verifyData.isComplete) {
                // Returns before completeRecovery is called, so the server request stays open for
                // further factors.
                return Result.failure(Exception("需要更多验证因子"))
            }

            // 4. 完成恢复 → 获取 ShardC
            val completeResp = api.completeRecovery(mapOf(
                "requestId" to startData.requestId,
                "walletAddress" to walletAddress
            ))
            if (!completeResp.isSuccess || completeResp.data == null) {
                return Result.failure(Exception(completeResp.message ?: "恢复完成失败"))
            }
            val completeData = completeResp.data

            // 5. 声纹派生密钥 → 重建私钥
            val voiceprintKey = voiceprintManager.deriveKeyFromEmbedding(voiceSample.embedding)
            // The voice-encrypted ShardAB is carried back in the verify response's
            // enrolledEmbedding field, not in the completion response.
            val encryptedShardAB = verifyData.enrolledEmbedding
                ?: return Result.failure(Exception("未获取到声纹加密的分片"))
            val shardC = completeData.shardC

            // A null result, for example from a key that does not decrypt the shard, ends as a
            // generic reconstruction failure.
            val privateKey = walletRecoveryManager.recoverWithVoiceprint(
                voiceprintKey,
                shardC,
                encryptedShardAB
            ) ?: return Result.failure(Exception("密钥重建失败"))
            // A shardC from another enrolment still decrypts with the same voice but rebuilds another
            // key, so only the wallet's own key counts as recovered.
            if (!Credentials.create(privateKey).address.equals(walletAddress, ignoreCase = true)) {
                return Result.failure(Exception("密钥重建失败"))
            }

            Log.i(TAG, "Wallet recovered via voiceprint for $walletAddress")
            // The success value is the rebuilt private key itself, returned in the same form
            // Credentials.create accepted above.
            Result.success(privateKey)
        } catch (e: Exception) {
            Log.e(TAG, "Voiceprint recovery failed: ${e.message}")
            Result.failure(e)
        }
    }

    // ========== 工具方法 ==========

    private fun floatArrayToBytes(arr: FloatArray): ByteArray {
        // Each float takes four bytes, so a 3-value embedding yields 12 bytes in little-endian
        // order.
        val buf = ByteBuffer.allocate(arr.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (v in arr) buf.putFloat(v)
        return buf.array()
    }

    private fun sha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each digest byte becomes two lowercase hex characters, giving a 64-character string;
        // negative bytes format as their unsigned value, for example ff.
        return digest.digest(data).joinToString("") { "%02x".format(it) }
    }
}
