package org.callavia.phoneos.wallet

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bitcoinj.core.Base58
import org.bitcoinj.crypto.MnemonicCode
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class SolanaTransactionSigner @Inject constructor(
    private val walletManager: WalletManager,
    private val baseHttpClient: OkHttpClient,
    private val standardizationManager: WalletStandardizationManager
) {
    companion object {
        private const val TAG = "SolanaTransactionSigner"
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /** System Program id = 32 zero bytes → base58 "11111111111111111111111111111111". */
        private val SYSTEM_PROGRAM_ID = ByteArray(32) // 全零

        /** System Program Transfer 指令的 u32-LE 判别值 = 2。 */
        private const val SYSTEM_INSTRUCTION_TRANSFER = 2

        /**
         * ed25519 签名 helper。
         *
         * [privateKey32] 必须是 32 字节 raw 私钥(注意:不是 64 字节「secret||pub」join 格式)。
         * 返回 64 字节 signature(R32 || S32)。
         *
         * 实现细节:
         * - 用 BouncyCastle `Ed25519PrivateKeyParameters` 直接从 32B raw seed 构造
         * - `Ed25519Signer.init(forSigning=true, params)` + `update` + `generateSignature()`
         *
         * @param privateKey32 32B ed25519 私钥 seed
         * @param message raw bytes 待签名
         * @return 64B signature
         */
        fun ed25519Sign(privateKey32: ByteArray, message: ByteArray): ByteArray {
            // A 64-byte secret||pub key fails here. Only the 32-byte seed is accepted.
            require(privateKey32.size == 32) { "ed25519 私钥必须 32 字节, got ${privateKey32.size}" }
            val params = Ed25519PrivateKeyParameters(privateKey32, 0)
            val signer = Ed25519Signer()
            signer.init(true, params)
            signer.update(message, 0, message.size)
            return signer.generateSignature()
        }

        /**
         * Solana compact-u16(shortvec)长度编码。
         *
         * 规则:每字节低 7 位为数据,若还有高位则置最高位(0x80)表示续字节,先 LSB。
         * 本编码器只接受 0 ≤ value < 65536,产出 1–3 字节。
         *
         * 例:65535 → 0xFF 0xFF 0x03。
         */
        fun encodeCompactU16(value: Int): ByteArray {
            // The range check caps the output at 3 bytes. Negative values are rejected instead of
            // being encoded.
            require(value >= 0 && value < 65536) { "compact-u16 越界: $value" }
            val out = ArrayList<Byte>(3)
            var v = value
            while (true) {
                // Each pass takes 7 bits. For example, 300 gives 0x2C|0x80=0xAC and then 0x02, so
                // 300 encodes as AC 02. Values below 128 encode as one byte equal to the value.
                var elem = (v and 0x7F)
                v = v ushr 7
                if (v == 0) {
                    out.add(elem.toByte())
                    break
                } else {
                    elem = elem or 0x80
                    out.add(elem.toByte())
                }
            }
            return out.toByteArray()
        }

        /**
         * 构造原生 SOL SystemProgram.transfer 的**已序列化 legacy message**。
         *
         * 字节布局(Solana legacy message):
         *   [requiredSignatures:u8=1]
         *   [readonlySignedAccounts:u8=0]      // payer 可写
         *   [readonlyUnsignedAccounts:u8=1]    // 末位 System Program 只读
         *   [len(accountKeys):compact-u16=3]
         *   [fromPubkey 32B][toPubkey 32B][SystemProgramId 32B]   // 共 96B
         *   [recentBlockhash 32B]
         *   [len(instructions):compact-u16=1]
         *   [programIdIndex:u8=2]
         *   [len(instructionAccountIndices):compact-u16=2]
         *   [0x00][0x01]                       // accounts=[from idx0, to idx1]
         *   [len(instructionData):compact-u16=12]
         *   [u32-LE 指令判别=2][u64-LE lamports]   // 转账的 12B 指令数据
         *
         * 该 message 即 [ed25519Sign] 的签名输入,也是 [assembleTransaction] 内嵌的消息体。
         *
         * @param fromPubkey32 发送方 raw ed25519 公钥(32B)
         * @param toPubkey32 收款方 raw ed25519 公钥(32B)
         * @param recentBlockhash32 最新 blockhash(base58 解码后的 32B)
         * @param lamports 转账金额(lamports,u64)
         */
        fun buildTransferMessage(
            fromPubkey32: ByteArray,
            toPubkey32: ByteArray,
            recentBlockhash32: ByteArray,
            lamports: Long,
        ): ByteArray {
            require(fromPubkey32.size == 32) { "from pubkey 必须 32B" }
            require(toPubkey32.size == 32) { "to pubkey 必须 32B" }
            require(recentBlockhash32.size == 32) { "blockhash 必须 32B" }

            // The header must come first and stay in this order. The 1 required signature binds to
            // the first account key, so fromPubkey has to be written first as both signer and
            // payer.
            val out = ByteArrayOutputStream()
            // message header
            out.write(1) // requiredSignatures
            out.write(0) // readonlySignedAccounts
            // Setting readonlyUnsignedAccounts to 1 marks only the last key as read-only. That key
            // is the System Program, so toPubkey stays writable.
            out.write(1) // readonlyUnsignedAccounts
            // account keys(紧凑:无 shortvec 数量前缀之外的分隔)
            out.write(encodeCompactU16(3))
            out.write(fromPubkey32)
            out.write(toPubkey32)
            out.write(SYSTEM_PROGRAM_ID)
            // recent blockhash
            out.write(recentBlockhash32)
            // instructions(1 条 SystemProgram.transfer)
            out.write(encodeCompactU16(1))
            // This index must match the key order written above (from=0, to=1, System Program=2).
            // Reordering the keys requires changing this value and the account indices below.
            out.write(2) // programIdIndex → SystemProgramId 在索引 2
            out.write(encodeCompactU16(2)) // 2 个 account meta index
            out.write(0) // from
            out.write(1) // to
            // ix data: u32-LE 判别=2 + u64-LE lamports(共 12B)
            val data = ByteArrayOutputStream()
            // The discriminator 2 goes out as 02 00 00 00, followed by 8 lamport bytes, so the
            // data is always 12 bytes.
            data.write(SYSTEM_INSTRUCTION_TRANSFER) // u32-LE 判别 = 2
            data.write(0)
            data.write(0)
            data.write(0)
            var l = lamports
            // Bytes are emitted low byte first. For example, 1_000_000 (0xF4240) becomes 40 42 0F
            // 00 00 00 00 00.
            for (i in 0 until 8) {
                data.write((l and 0xFF).toInt()) // u64-LE(little-endian 8B)
                l = l ushr 8
            }
            val dataBytes = data.toByteArray()
            // Since the data is always 12 bytes, this prefix is the single byte 0x0C.
            out.write(encodeCompactU16(dataBytes.size))
            out.write(dataBytes)
            return out.toByteArray()
        }

        /**
         * 组装可广播的 base64 交易,布局
         * `compact-u16(1) | 64B signature | serialized message`。
         */
        fun assembleTransaction(message: ByteArray, signature64: ByteArray): String {
            require(signature64.size == 64) { "ed25519 签名必须 64B" }
            val out = ByteArrayOutputStream()
            // The signature count must equal requiredSignatures in the message header (1), and the
            // signature must be over exactly these message bytes.
            out.write(encodeCompactU16(1)) // numSignatures
            out.write(signature64)
            out.write(message)
            // NO_WRAP keeps the base64 string free of line breaks, so it can be embedded directly
            // as a JSON string.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }

    var rpcUrl: String = "https://api.mainnet-beta.solana.com"
        private set
    /**
     * newBuilder shares the base client's connection pool and dispatcher, while overriding only
     * the timeouts for RPC calls.
     */
    private val httpClient: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Changing this URL affects every RPC method and both broadcast paths.
     */
    internal fun overrideRpcUrlForTest(url: String) {
        rpcUrl = url
    }

    /**
     * Fields that do not apply to an outcome are left as empty strings. A successful result has no
     * message, and a failed one has no signature.
     */
    data class SolTxResult(
        val success: Boolean,
        val signature: String = "",
        val message: String = ""
    )

    /**
     * 取 SOL 32B ed25519 raw 私钥。
     * 优先 Solana-imported,否则由助记词派生(路径 44/501/solAccount/0)。
     */
    suspend fun getEd25519PrivateKey(accountIndex: Int = 0, solAccount: Int = 0): ByteArray? = withContext(Dispatchers.IO) {
        /**
         * Imported accounts bypass mnemonic derivation, and solAccount has no effect for them.
         */
        if (walletManager.isSolanaImported(accountIndex)) {
            // Solana-imported 账户直接取 32B raw 私钥
            return@withContext walletManager.getSolanaImportedPrivateKey(accountIndex)
        }
        val mnemonic = walletManager.getMnemonic(accountIndex) ?: return@withContext null
        /**
         * Words are split on any run of whitespace, and the seed uses an empty passphrase. A
         * different passphrase would yield different keys.
         */
        val words = mnemonic.trim().split(Regex("\\s+"))
        val seed = MnemonicCode.toSeed(words, "")
        /**
         * solAccount selects the third path component. signMessage and buildTransferTx always use
         * 0.
         */
        StandardDerivation.ed25519DerivePath(seed, intArrayOf(44, 501, solAccount, 0)).privateKey
    }

    /**
     * SOL signMessage primitive。给定任意 bytes,用 SOL 当前 account
     * 的 ed25519 私钥签名,返回 64B signature;取不到私钥返 null。
     *
     * @param message 待签名原始 bytes(通常是已序列化的 transaction)
     * @param accountIndex account 索引
     */
    suspend fun signMessage(message: ByteArray, accountIndex: Int = 0): ByteArray? = withContext(Dispatchers.IO) {
        val priv = getEd25519PrivateKey(accountIndex) ?: return@withContext null
        ed25519Sign(priv, message)
    }

    /**
     * broadcast 已 base64 编码的已签名 SOL 交易,返 tx signature(base58)。
     *
     * Solana RPC `sendTransaction` 以 base64 编码的 wire-format 交易字节提交。本接口不
     * 自己 sign,只 broadcast。
     *
     * 开关:`standardizationManager.enabled=false` → `{success=false, "Standard wallet sending is disabled"}`
     *
     * 错误处理:
     *   - 网络 / 解析异常 → `{success=false, message="Broadcast error"}`
     *   - RPC 返回 `"error"` 字段 → `{success=false, message=error_msg}`
     *   - RPC 返回 `"result"` 字段 → `{success=true, signature=...}`
     */
    suspend fun sendRawTransaction(base64Tx: String): SolTxResult = withContext(Dispatchers.IO) {
        // The switch is checked before any request is built, so a disabled state makes no network
        // call.
        if (!standardizationManager.enabled) {
            return@withContext SolTxResult(
                success = false,
                message = "Standard wallet sending is disabled"
            )
        }
        try {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("method", "sendTransaction")
                put("params", JSONArray().apply {
                    put(base64Tx)
                    put(JSONObject().apply { put("encoding", "base64") })
                })
            }
            val req = Request.Builder().url(rpcUrl)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
            val resp = httpClient.newCall(req).execute()
            // A missing body is reported separately from a parse error.
            val text = resp.body?.string() ?: return@withContext SolTxResult(false, message = "Empty RPC response")
            val json = JSONObject(text)
            if (json.has("result")) {
                val sig = json.getString("result")
                Log.d(TAG, "SOL tx broadcast: $sig")
                SolTxResult(true, signature = sig)
            } else {
                // The fallback applies only when there is no "error" object. If the object lacks
                // "message", optString yields an empty string.
                val errMsg = json.optJSONObject("error")?.optString("message") ?: "Broadcast failed"
                Log.w(TAG, "SOL broadcast failed: $errMsg")
                // The RPC error text is cut to 120 characters before being returned.
                SolTxResult(false, message = errMsg.take(120))
            }
        } catch (e: Exception) {
            // The exception detail is only logged. The caller always gets the fixed text
            // "Broadcast error".
            Log.w(TAG, "SOL broadcast exception: ${e.message}")
            SolTxResult(false, message = "Broadcast error")
        }
    }

    /**
     * 最近 blockhash:finalized commitment。buildTransferTx 拼 message 用。
     * 失败 null(网络异常 / 无 result)。
     *
     * RPC:`getLatestBlockhash {"commitment":"finalized"}` → `result.value.blockhash`(base58)。
     */
    suspend fun getLatestBlockhash(): String? {
        // The finalized commitment gives a blockhash that will not be rolled back, at the cost of
        // some remaining validity time.
        val params = JSONArray().apply { put(JSONObject().apply { put("commitment", "finalized") }) }
        val resp = rpcCall("getLatestBlockhash", params) ?: return null
        return resp.optJSONObject("result")?.optJSONObject("value")?.optString("blockhash")?.takeIf { it.isNotBlank() }
    }

    /**
     * 链上余额(lamports)。
     * 失败返 -1。
     *
     * RPC:`getBalance [address]` → `result.value`(lamports)。
     */
    suspend fun getBalanceLamports(address: String): Long {
        val params = JSONArray().apply { put(address) }
        val resp = rpcCall("getBalance", params) ?: return -1L
        // -1 separates a failed call from a real zero balance.
        return resp.optJSONObject("result")?.optLong("value", -1L) ?: -1L
    }

    /**
     * faucet 拿测试 SOL(空钱包无法首次签名)。
     * 返 tx 签名字符串(可 getSignatureStatuses 验状态),失败 null。
     *
     * RPC:`requestAirdrop [address, lamports]` → `result`(tx signature)。
     */
    suspend fun requestAirdrop(address: String, lamports: Long): String? {
        val params = JSONArray().apply { put(address); put(lamports) }
        val resp = rpcCall("requestAirdrop", params) ?: return null
        if (resp.has("result")) return resp.optString("result").takeIf { it.isNotBlank() }
        Log.w(TAG, "airdrop error: ${resp.optJSONObject("error")?.optString("message")}")
        return null
    }

    /**
     * tx 确认状态。
     * 返 "processed"|"confirmed"|"finalized" 或 null(未确认 / null result)。
     *
     * RPC:`getSignatureStatuses [[signature], {"searchTransactionHistory":true}]` →
     * `result.value[0].confirmationStatus`。
     */
    suspend fun getSignatureStatus(signature: String): String? {
        val params = JSONArray().apply {
            put(JSONArray().apply { put(signature) })
            put(JSONObject().apply { put("searchTransactionHistory", true) })
        }
        val resp = rpcCall("getSignatureStatuses", params) ?: return null
        val arr = resp.optJSONObject("result")?.optJSONArray("value") ?: return null
        // A null entry means the node does not know the signature yet.
        if (arr.length() == 0 || arr.isNull(0)) return null
        return arr.optJSONObject(0)?.optString("confirmationStatus")?.takeIf { it.isNotBlank() }
    }

    /**
     * 内部广播路径:同样 `sendTransaction` + base64,
     * 但不受 standardizationManager 开关控制。
     * 返 Solana tx signature(base58)。
     */
    internal suspend fun broadcastRawInternal(base64Tx: String): SolTxResult = withContext(Dispatchers.IO) {
        // This path is the same as sendRawTransaction but skips the switch. It keeps up to 200
        // characters of error text and returns the exception message itself.
        try {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("method", "sendTransaction")
                put("params", JSONArray().apply {
                    put(base64Tx)
                    put(JSONObject().apply { put("encoding", "base64") })
                })
            }
            val req = Request.Builder().url(rpcUrl)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
            val resp = httpClient.newCall(req).execute()
            val text = resp.body?.string() ?: return@withContext SolTxResult(false, message = "Empty RPC response")
            val json = JSONObject(text)
            if (json.has("result")) {
                SolTxResult(true, signature = json.getString("result"))
            } else {
                val err = json.optJSONObject("error")?.optString("message") ?: "Broadcast failed"
                SolTxResult(false, message = err.take(200))
            }
        } catch (e: Exception) {
            SolTxResult(false, message = e.message ?: "Broadcast error")
        }
    }

    /**
     * JSON-RPC 调用核心(默认 rpcUrl;可经 overrideRpcUrlForTest 切换)。
     * 网络 / 解析异常 → null(调用方判读),不抛。
     */
    private suspend fun rpcCall(method: String, params: JSONArray): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("method", method)
                put("params", params)
            }
            val req = Request.Builder().url(rpcUrl)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
            // The HTTP status is not inspected. A non-JSON body makes JSONObject throw, which is
            // caught below and turned into null.
            val resp = httpClient.newCall(req).execute()
            val text = resp.body?.string() ?: return@withContext null
            JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "rpc $method exception: ${e.message}")
            null
        }
    }

    /**
     * 构造并签名一条 SOL SystemProgram.transfer,返 base64 序列化完整交易。
     * 私钥缺失 / 地址或 blockhash 解码失败 / 长度不为 32B → null。
     */
    suspend fun buildTransferTx(toAddressBase58: String, lamports: Long, accountIndex: Int = 0): String? = withContext(Dispatchers.IO) {
        val priv = getEd25519PrivateKey(accountIndex) ?: return@withContext null
        // The public key is derived from the same private key, so index 0 in the message matches
        // the key that signs.
        val fromPub = StandardDerivation.ed25519PublicKey(priv)
        val toPub = try {
            Base58.decode(toAddressBase58)
        } catch (e: Exception) {
            return@withContext null
        }
        // Lengths are checked here so that buildTransferMessage's require never throws. A bad
        // address or blockhash returns null instead.
        if (toPub.size != 32) return@withContext null
        // The blockhash is fetched only after the address decodes, so an invalid address costs no
        // RPC call.
        val blockhash = getLatestBlockhash() ?: return@withContext null
        val blockhash32 = try {
            Base58.decode(blockhash)
        } catch (e: Exception) {
            return@withContext null
        }
        if (blockhash32.size != 32) return@withContext null
        val message = buildTransferMessage(fromPub, toPub, blockhash32, lamports)
        // The signature covers the exact message bytes. Any change to the message after this line
        // makes the signature invalid.
        val sig = ed25519Sign(priv, message)
        assembleTransaction(message, sig)
    }
}
