/*
 * Keeps the exchange login session for the active wallet account: access and refresh tokens, user
 * id, auth time, bound flag and invite code live in encrypted shared preferences, mirrored into an
 * observable auth state flow. Login works by building a signed challenge request (personal_sign
 * over a canonical message with nonce and seconds timestamp, plus a salted HMAC device
 * fingerprint). The caller sends that request and passes the returned tokens to saveTokens. A
 * session counts as valid locally only while it is under four days old and has a positive user id.
 * verifyIdConsistency can later compare the server's user record with the local wallet and clear
 * the session on a mismatch.
 */
package org.callavia.phoneos.exchange.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.callavia.phoneos.exchange.model.DeviceInfo
import org.callavia.phoneos.wallet.WalletManager
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/**
 * Manages authentication using wallet ECDSA signature.
 *
 * Stores access and refresh tokens securely using Android EncryptedSharedPreferences (AES-256-GCM).
 */
@Singleton
class AuthManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val walletManager: WalletManager,
    private val baseOkHttpClient: OkHttpClient
) {
    companion object {
        private const val PREFS_NAME = "exchange_auth_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_AUTH_TIME = "auth_time"
        private const val KEY_BOUND_ACCOUNT = "bound_account"
        private const val KEY_INVITE_CODE = "invite_code"
        /**
         * 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms, measured from the KEY_AUTH_TIME written by
         * saveTokens.
         */
        private const val TOKEN_VALIDITY_MS = 4L * 24 * 60 * 60 * 1000 // 4 days
    }

    /**
     * Starts UNAUTHENTICATED; init promotes it if the stored session passes isAuthenticated, and
     * only saveTokens and clearTokens change it afterwards.
     */
    private val _authState = MutableStateFlow(AuthState.UNAUTHENTICATED)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    fun getInviteCode(): String? = prefs.getString(KEY_INVITE_CODE, null)
    /**
     * Null or empty codes are ignored, so a stored code is never overwritten with nothing; only
     * clearTokens removes it.
     */
    fun saveInviteCode(code: String?) { if (!code.isNullOrEmpty()) prefs.edit().putString(KEY_INVITE_CODE, code).apply() }

    /**
     * Created on first access, which happens during init. If creation throws, the backing prefs
     * XML is deleted and creation is retried once; a second failure throws SecurityException to
     * whoever touched prefs first, including the constructor. Deleting the file also drops the
     * tokens and device_salt, so the device id changes after such a recovery.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e("AuthManager", "EncryptedSharedPreferences failed, clearing corrupted data: ${e.message}")
            // Corrupted prefs or keystore issue — delete and retry
            try {
                // filesDir's parent is the app data directory, and SharedPreferences keep their
                // files in its shared_prefs folder under the prefs name.
                val prefsFile = File(context.filesDir.parentFile, "shared_prefs/$PREFS_NAME.xml")
                if (prefsFile.exists()) prefsFile.delete()
            } catch (_: Exception) {}
            // Retry once after cleanup
            try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context, PREFS_NAME, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e2: Exception) {
                // Last resort: throw instead of silently downgrading to plaintext
                Log.e("AuthManager", "Second attempt also failed, refusing plaintext fallback: ${e2.message}")
                throw SecurityException("Cannot initialize secure storage. Please clear app data and re-login.")
            }
        }
    }

    /** Returns the current access token, or null if not authenticated. */
    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * Reads 0 when absent; init and isAuthenticated treat 0 as having no valid session.
     */
    fun getUserId(): Long = prefs.getLong(KEY_USER_ID, 0)

    fun isBoundAccount(): Boolean = prefs.getBoolean(KEY_BOUND_ACCOUNT, false)

    /**
     * All three must hold. Example: a token saved five days ago is still stored but fails the
     * expiry check, so this returns false.
     */
    fun isAuthenticated(): Boolean {
        val token = getAccessToken()
        // userId=0 means corrupted/stale auth — reject it
        return !token.isNullOrEmpty() && !isTokenExpired() && getUserId() > 0
    }

    /**
     * Relies on _authState being declared above this block, because property initializers and init
     * run in source order.
     */
    init {
        // On init: check for corrupted auth state (has token but userId=0)
        if (!getAccessToken().isNullOrEmpty() && getUserId() == 0L) {
            Log.w("AuthManager", "Clearing stale auth: has token but userId=0")
            clearTokens()
        }
        // Set initial state
        if (isAuthenticated()) {
            _authState.value = AuthState.AUTHENTICATED
        }
    }

    /**
     * A userId of 0 or below wipes the whole session and stores nothing. Otherwise the write is
     * asynchronous via apply, and the auth time stamped here starts the four-day validity window.
     */
    fun saveTokens(accessToken: String, refreshToken: String, userId: Long, boundAccount: Boolean = false) {
        // SECURITY: never save tokens with userId=0
        if (userId <= 0) {
            Log.e("AuthManager", "SECURITY: refusing to save invalid userId=$userId, clearing auth")
            clearTokens()
            return
        }
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_USER_ID, userId)
            .putLong(KEY_AUTH_TIME, System.currentTimeMillis())
            .putBoolean(KEY_BOUND_ACCOUNT, boundAccount)
            .apply()
        _authState.value = AuthState.AUTHENTICATED
        // Clear unbind flag and record setup completion for this wallet
        getWalletAddress()?.let {
            // Flags are keyed by the wallet address active at save time; with no wallet they are
            // left untouched.
            AccountUnbindFlags.clear(context, it)
            AccountUnbindFlags.markSetup(context, it)
        }
    }

    /**
     * Also drops the invite code. The state flips to UNAUTHENTICATED at once, even though apply
     * writes to disk asynchronously.
     */
    fun clearTokens() {
        // The account's keys are removed; device_salt stays, so getDeviceId keeps returning the
        // same hash.
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_AUTH_TIME)
            .remove(KEY_BOUND_ACCOUNT)
            .remove(KEY_INVITE_CODE)
            .apply()
        _authState.value = AuthState.UNAUTHENTICATED
    }

    /** Mark this wallet as unbound, then clear tokens. */
    fun markUnboundAndClear() {
        // The unbind mark is recorded before the session is wiped; with no wallet address only the
        // clearing happens.
        getWalletAddress()?.let { AccountUnbindFlags.mark(context, it) }
        clearTokens()
    }

    /**
     * A missing auth time reads as 0, so elapsed equals the current epoch time and the session
     * counts as expired. Example: saved at t, checked at t + 345,600,001 ms gives expired. A clock
     * set back makes elapsed negative, which counts as not expired.
     */
    private fun isTokenExpired(): Boolean {
        val authTime = prefs.getLong(KEY_AUTH_TIME, 0)
        val elapsed = System.currentTimeMillis() - authTime
        return elapsed > TOKEN_VALIDITY_MS
    }

    /** Get wallet address for API calls. */
    fun getWalletAddress(): String? = walletManager.getWalletAddress(walletManager.getActiveAccountIndex())

    /** Check if wallet exists (at least one account). */
    fun hasWallet(): Boolean = walletManager.hasWallet()

    // ---- Wallet Login Authentication ----

    /**
     * Stable device ID for request headers.
     * HMAC-SHA256(ANDROID_ID + Build fields, device_salt).
     */
    fun getDeviceIdForHeader(): String = getDeviceId()

    /** HMAC-SHA256(input, key) → hex string */
    private fun hmacSha256(input: String, key: String): String {
        // The key is the salt's bytes in the platform default charset. Each output byte becomes
        // two lowercase hex digits, so the 32-byte MAC yields 64 characters.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Build the canonical login message for signing.
     */
    fun buildLoginMessage(address: String, nonce: String, ts: Long): String {
        // The address is lowercased so checksummed and lowercase forms produce identical signed
        // text; ts is expected in seconds, as buildChallengeLoginRequest supplies.
        val lowerAddr = address.lowercase()
        return "ProbePhone Login\naddress: $lowerAddr\nnonce: $nonce\nts: $ts"
    }

    /**
     * Build challenge-login request body with personal_sign signature.
     * Returns null if no wallet is available.
     */
    suspend fun buildChallengeLoginRequest(nonce: String): ChallengeLoginRequest? {
        // Returns null if either the active account's address or its credentials are unavailable.
        val address = getWalletAddress() ?: return null
        val accountIndex = walletManager.getActiveAccountIndex()
        val credentials = walletManager.getCredentials(accountIndex) ?: return null

        // Seconds since the epoch, matching the ts field sent to the server.
        val ts = System.currentTimeMillis() / 1000
        val message = buildLoginMessage(address, nonce, ts)

        // personal_sign: signature over the prefixed message
        val sigData = Sign.signPrefixedMessage(message.toByteArray(Charsets.UTF_8), credentials.ecKeyPair)
        // r and s are each padded to 64 hex characters and v is masked to one unsigned byte (e.g.
        // 27 becomes "1b"). The result is "0x" plus 130 hex digits, laid out as r‖s‖v.
        val rPadded = Numeric.toHexStringNoPrefix(sigData.r).padStart(64, '0')
        val sPadded = Numeric.toHexStringNoPrefix(sigData.s).padStart(64, '0')
        val vHex = "%02x".format(sigData.v[0].toInt() and 0xFF)
        val signatureHex = "0x${rPadded}${sPadded}${vHex}"

        return ChallengeLoginRequest(
            address = address,
            nonce = nonce,
            ts = ts,
            signature = signatureHex,
            deviceId = getDeviceId(),
            appVersion = "3.5.0",
            deviceInfo = getDeviceInfo()
        )
    }

    /**
     * Sign an arbitrary message with personal_sign.
     * Returns "0x..." signature hex string, or null if no wallet.
     */
    suspend fun signPersonalMessage(message: String): String? {
        val accountIndex = walletManager.getActiveAccountIndex()
        val credentials = walletManager.getCredentials(accountIndex) ?: return null

        // Uses the same signature encoding as buildChallengeLoginRequest; a change to one should
        // be mirrored in the other.
        val sigData = Sign.signPrefixedMessage(message.toByteArray(Charsets.UTF_8), credentials.ecKeyPair)
        val rPadded = Numeric.toHexStringNoPrefix(sigData.r).padStart(64, '0')
        val sPadded = Numeric.toHexStringNoPrefix(sigData.s).padStart(64, '0')
        val vHex = "%02x".format(sigData.v[0].toInt() and 0xFF)
        return "0x${rPadded}${sPadded}${vHex}"
    }

    /**
     * Gson serializes each field under the name given in its SerializedName annotation.
     */
    data class ChallengeLoginRequest(
        @SerializedName("address") val address: String,
        @SerializedName("nonce") val nonce: String,
        @SerializedName("ts") val ts: Long,
        @SerializedName("signature") val signature: String,
        @SerializedName("deviceId") val deviceId: String,
        @SerializedName("appVersion") val appVersion: String,
        @SerializedName("deviceInfo") val deviceInfo: DeviceInfo
    )

    // ---- Device ID (inline implementation) ----

    /**
     * Derive a stable device fingerprint for account binding.
     * HMAC-SHA256(rawIds, saltKey) → hex string.
     */
    private fun getDeviceId(): String {
        /**
         * A null ANDROID_ID becomes "unknown" here but an empty string in getDeviceInfo.
         */
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // Collect stable device identifiers
        val rawIds = "$androidId|${Build.BOARD}|${Build.HARDWARE}|${Build.SERIAL}"
        // Device salt: generated once per install, stored in SharedPreferences
        val salt = getOrCreateDeviceSalt()
        /**
         * The result changes whenever the salt is regenerated or any of the hashed device fields
         * changes.
         */
        return hmacSha256(rawIds, salt)
    }

    /** Get or create a random device salt (persisted in SharedPreferences). */
    private fun getOrCreateDeviceSalt(): String {
        // The salt lives in the same prefs file as the tokens; clearTokens leaves it in place.
        val existing = prefs.getString("device_salt", null)
        // A blank stored salt is treated as missing and replaced. The new value is written with
        // apply and returned immediately.
        if (!existing.isNullOrBlank()) return existing
        val salt = UUID.randomUUID().toString()
        prefs.edit().putString("device_salt", salt).apply()
        return salt
    }

    // ---- ID Consistency Check ----
    // 验证：本地 userId + wallet 与服务端一致性。
    suspend fun verifyIdConsistency(): Boolean {
        // Returns true whenever nothing could be checked: not authenticated, no wallet, empty
        // body, no data object, or any network or parse exception. It returns false only after
        // clearing tokens on a mismatch.
        if (!isAuthenticated()) return true // 未登录，无需校验
        val localUserId = getUserId()
        val localWallet = getWalletAddress() ?: return true

        try {
            // 验证 1: userId ↔ wallet_address 对应关系
            val checkUrl = "https://api.example/prozuul/userProbe/userUser/getUserUserById/$localUserId"
            // The user id is sent in two headers; the access token goes in its own header.
            val reqBuilder = Request.Builder()
                .url(checkUrl)
                .header("accessToken", getAccessToken() ?: "")
                .header("uid", localUserId.toString())
                .header("loginuserinfoid", localUserId.toString())
            val req = reqBuilder.build()
            // Short timeout: skip if too slow
            val shortClient = baseOkHttpClient.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS).build()
            // The blocking execute runs on the IO dispatcher. The derived client shares the base
            // client's configuration but uses 5-second connect and read timeouts.
            return withContext(Dispatchers.IO) {
                val resp = shortClient.newCall(req).execute()
                val body = resp.body?.string() ?: return@withContext true
                // A body that is not a JSON object throws here, lands in the catch block, and the
                // method returns true.
                val json = JsonParser.parseString(body).asJsonObject
                val data = json.getAsJsonObject("data") ?: return@withContext true

                val remoteWallet = data.get("walletAddress")?.asString
                // The comparison ignores case, so checksummed and lowercase addresses match; a
                // missing or empty server wallet passes.
                if (!remoteWallet.isNullOrEmpty() && !remoteWallet.equals(localWallet, ignoreCase = true)) {
                    Log.e("AuthManager", "ID CONSISTENCY FAIL: server wallet mismatch, clearing auth")
                    clearTokens()
                    return@withContext false
                }
                val remoteMobile = data.get("mobile")?.asString
                // A phone number on the server record is accepted only when the session was saved
                // as a bound account.
                if (!remoteMobile.isNullOrEmpty() && !isBoundAccount()) {
                    Log.e("AuthManager", "ID CONSISTENCY FAIL: user has phone set (cross-user pollution)")
                    clearTokens()
                    return@withContext false
                }
                true
            }
        } catch (e: Exception) {
            Log.w("AuthManager", "ID consistency check failed (network): ${e.message}")
        }
        return true
    }

    private fun getDeviceInfo(): DeviceInfo {
        // Every field falls back to an empty string so DeviceInfo never receives null.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return DeviceInfo(
            androidId = androidId,
            board = Build.BOARD ?: "",
            hardware = Build.HARDWARE ?: "",
            serial = Build.SERIAL ?: "",
            model = Build.MODEL ?: "",
            brand = Build.BRAND ?: "",
            buildFingerprint = Build.FINGERPRINT ?: ""
        )
    }
}
