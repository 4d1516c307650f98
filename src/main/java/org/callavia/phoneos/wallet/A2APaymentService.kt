/*
 * Wraps an authenticated JSON HTTP API for agent payment requests and session key grants, and runs
 * every public call on the IO dispatcher through one shared client. Each call builds its own
 * request from the base URL plus a route and a bearer token supplied by the caller; nothing else
 * is stored between calls. The read calls (pending, history, session keys) return A2AResult, which
 * is either Success with a parsed list or ServiceUnavailable with a deployment guess and a short
 * reason. The write calls (approve, reject, record grant) return a plain Boolean that is true only
 * for a 2xx response. Both payment reads share parsePayments.
 */
package org.callavia.phoneos.wallet

import android.util.Log
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agent-to-Agent (A2A) payment service.
 *
 * Talks to the wallet A2A backend. Handles:
 * - Viewing pending payment requests
 * - Approving payments
 * - Rejecting payments
 * - Viewing payment history
 * - Viewing and recording session key grants
 */
@Singleton
class A2APaymentService @Inject constructor(
    private val baseHttpClient: OkHttpClient,
) {
    companion object {
        private const val TAG = "A2APayment"
        private val BASE_URL = "${"https://rpc.wallet-backend.example/faucet/claim".substringBeforeLast("/")}/wallet/a2a"
    }

    /**
     * newBuilder keeps the injected client's connection pool and interceptors but applies its own
     * timeouts, so the injected client itself is left unchanged.
     */
    private val client = baseHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // --- Types ---

    data class PaymentRequest(
        val id: String,
        val fromAgent: String,
        val fromAgentName: String,
        val toWallet: String,
        val amount: String,
        val amountDisplay: String,
        val currency: String,
        val chainId: Int,
        val reason: String,
        val status: String,
        val createdAt: Long,
        val expiresAt: Long,
        val txHash: String? = null,
        val sessionKeyUsed: Boolean = false,
    )

    /**
     * Amounts stay strings exactly as the backend sends them, and expiry is the raw number from
     * the response with no unit conversion.
     */
    data class SessionKeyGrant(
        val id: String,
        val agentAddress: String,
        val agentName: String,
        val spendLimitDisplay: String,
        val spent: String,
        val expiry: Long,
        val active: Boolean,
    )

    /**
     * Declaring T as covariant lets ServiceUnavailable, typed with Nothing, stand in for a result
     * of any list type.
     */
    sealed class A2AResult<out T> {
        data class Success<T>(val data: T) : A2AResult<T>()
        // A2A backend not deployed yet, failed, or unreachable.
        data class ServiceUnavailable(val backendDeployed: Boolean, val reason: String) : A2AResult<Nothing>()
    }

    /**
     * Get pending payment requests from agents that need approval.
     */
    suspend fun getPendingPayments(token: String): A2AResult<List<PaymentRequest>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/pending")
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            // use closes the response on every path, including the early returns from inside the
            // lambda.
            client.newCall(request).execute().use { response ->
                // Routes not deployed (404) or request failed: report the service as unavailable.
                if (!response.isSuccessful) {
                    // The deployment flag is a guess taken from the status code. A 404 gives
                    // backendDeployed=false, while any other non-2xx code, for example 500, gives
                    // backendDeployed=true with reason "HTTP 500".
                    Log.w(TAG, "getPendingPayments not deployed/failed: HTTP ${response.code}")
                    return@withContext A2AResult.ServiceUnavailable(
                        backendDeployed = response.code != 404,
                        reason = "HTTP ${response.code}",
                    )
                }

                val body = response.body?.string()
                // A null or blank body is reported as not deployed rather than as an empty list.
                if (body.isNullOrBlank()) {
                    return@withContext A2AResult.ServiceUnavailable(false, "empty body")
                }

                // Malformed JSON throws here and ends up in the catch below, so it is reported the
                // same way as a network error.
                val json = JSONObject(body)
                val paymentsArray = json.optJSONArray("payments")
                // A response with no "payments" array is still a success, with an empty list.
                val payments = if (paymentsArray != null) parsePayments(paymentsArray) else emptyList()
                A2AResult.Success(payments)
            }
        } catch (e: Exception) {
            // Every exception, whether I/O, timeout or JSON parsing, collapses to
            // backendDeployed=false with reason "network".
            Log.w(TAG, "getPendingPayments unavailable: ${e.message}")
            A2AResult.ServiceUnavailable(false, "network")
        }
    }

    /**
     * Approve a pending payment request.
     */
    suspend fun approvePayment(
        token: String,
        paymentId: String,
        txHash: String,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Sends {"paymentId": ..., "txHash": ...}. The transaction hash comes from the caller,
            // so the transaction is made elsewhere and this call only reports it.
            val body = JSONObject().apply {
                put("paymentId", paymentId)
                put("txHash", txHash)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$BASE_URL/approve")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            // Only the status is checked; the response body is never read.
            response.use { it.isSuccessful }
        } catch (e: Exception) {
            // Any exception yields false, so a caller cannot tell a refused approval from a
            // connection failure.
            Log.e(TAG, "approvePayment failed: ${e.message}")
            false
        }
    }

    /**
     * Reject a pending payment request.
     */
    suspend fun rejectPayment(
        token: String,
        paymentId: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Same request shape and result rules as approvePayment, but the body carries only the
        // paymentId.
        try {
            val body = JSONObject().apply {
                put("paymentId", paymentId)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$BASE_URL/reject")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            response.use { it.isSuccessful }
        } catch (e: Exception) {
            Log.e(TAG, "rejectPayment failed: ${e.message}")
            false
        }
    }

    /**
     * Get payment history.
     */
    suspend fun getPaymentHistory(
        token: String,
        limit: Int = 50,
    ): A2AResult<List<PaymentRequest>> = withContext(Dispatchers.IO) {
        try {
            // limit goes into the query string as given, and the default asks for 50 entries.
            val request = Request.Builder()
                .url("$BASE_URL/history?limit=$limit")
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "getPaymentHistory not deployed/failed: HTTP ${response.code}")
                    return@withContext A2AResult.ServiceUnavailable(
                        backendDeployed = response.code != 404,
                        reason = "HTTP ${response.code}",
                    )
                }

                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    return@withContext A2AResult.ServiceUnavailable(false, "empty body")
                }

                val json = JSONObject(body)
                // A missing "payments" array falls back to an empty JSONArray, which gives the
                // same empty-list Success as getPendingPayments.
                val paymentsArray = json.optJSONArray("payments") ?: JSONArray()
                A2AResult.Success(parsePayments(paymentsArray))
            }
        } catch (e: Exception) {
            Log.w(TAG, "getPaymentHistory unavailable: ${e.message}")
            A2AResult.ServiceUnavailable(false, "network")
        }
    }

    /**
     * Get session key grants.
     */
    suspend fun getSessionKeys(token: String): A2AResult<List<SessionKeyGrant>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/session-keys")
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "getSessionKeys not deployed/failed: HTTP ${response.code}")
                    return@withContext A2AResult.ServiceUnavailable(
                        backendDeployed = response.code != 404,
                        reason = "HTTP ${response.code}",
                    )
                }

                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    return@withContext A2AResult.ServiceUnavailable(false, "empty body")
                }

                val json = JSONObject(body)
                val keysArray = json.optJSONArray("sessionKeys") ?: JSONArray()
                // getJSONObject throws if any element is not an object, and that one bad entry
                // makes the whole call report ServiceUnavailable "network".
                val keys = (0 until keysArray.length()).map { i ->
                    val k = keysArray.getJSONObject(i)
                    // The opt getters never throw on a missing key. Absent strings become "",
                    // expiry becomes 0 and active becomes false.
                    SessionKeyGrant(
                        id = k.optString("id"),
                        agentAddress = k.optString("agentAddress"),
                        agentName = k.optString("agentName"),
                        spendLimitDisplay = k.optString("spendLimitDisplay"),
                        spent = k.optString("spent"),
                        expiry = k.optLong("expiry"),
                        active = k.optBoolean("active"),
                    )
                }
                A2AResult.Success(keys)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getSessionKeys unavailable: ${e.message}")
            A2AResult.ServiceUnavailable(false, "network")
        }
    }

    /**
     * Record a session key grant for an agent with the backend:
     * its spending limit, expiry and the granting transaction.
     */
    suspend fun recordSessionKeyGrant(
        token: String,
        agentAddress: String,
        agentName: String,
        spendLimit: String,
        expirySeconds: Int,
        txHash: String,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // expirySeconds is sent as a JSON number, while spendLimit is sent as the string the
            // caller passed.
            val body = JSONObject().apply {
                put("agentAddress", agentAddress)
                put("agentName", agentName)
                put("spendLimit", spendLimit)
                put("expirySeconds", expirySeconds)
                put("txHash", txHash)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$BASE_URL/session-key/grant")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            response.use { it.isSuccessful }
        } catch (e: Exception) {
            Log.e(TAG, "recordSessionKeyGrant failed: ${e.message}")
            false
        }
    }

    // --- Private helpers ---

    private fun parsePayments(array: JSONArray): List<PaymentRequest> {
        // Missing fields get the opt defaults ("" for strings, 0 for timestamps, false for flags).
        // chainId is the exception: it falls back to 8004 when the key is absent or not numeric.
        return (0 until array.length()).map { i ->
            val p = array.getJSONObject(i)
            // An empty or absent txHash is turned into null, so callers can test for a hash with a
            // null check instead of comparing against an empty string.
            PaymentRequest(
                id = p.optString("id"),
                fromAgent = p.optString("fromAgent"),
                fromAgentName = p.optString("fromAgentName"),
                toWallet = p.optString("toWallet"),
                amount = p.optString("amount"),
                amountDisplay = p.optString("amountDisplay"),
                currency = p.optString("currency"),
                chainId = p.optInt("chainId", 8004),
                reason = p.optString("reason"),
                status = p.optString("status"),
                createdAt = p.optLong("createdAt"),
                expiresAt = p.optLong("expiresAt"),
                txHash = p.optString("txHash").ifEmpty { null },
                sessionKeyUsed = p.optBoolean("sessionKeyUsed"),
            )
        }
    }
}
