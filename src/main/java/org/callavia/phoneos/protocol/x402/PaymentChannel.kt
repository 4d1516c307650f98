/*
 * Wraps X402PaymentService.pay with a per-payment cap and a shared daily budget, and keeps an
 * in-memory ledger of payment records and per-counterparty channel counters. executePayment checks
 * the cap first. It then atomically reserves the amount against the daily budget, stores a PENDING
 * record, bumps the channel's pending count and calls pay. If pay throws or reports failure, the
 * reservation is released and the record becomes FAILED. Both maps feed StateFlows that are
 * rebuilt after each change.
 */
package org.callavia.phoneos.protocol.x402

import android.util.Log
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j

/**
 * PaymentChannel — Manages x402 payment flows with spend limits and tracking.
 *
 * This handles:
 * - Payment tracking & receipts
 * - Single-payment and daily budget enforcement
 * - Per-channel pending/completed counters
 */
@Singleton
class PaymentChannel @Inject constructor(
    private val paymentService: X402PaymentService
) {

    companion object {
        private const val TAG = "PaymentChannel"
    }

    // ── Channel State ──

    data class ChannelKey(val tokenAddress: String, val counterparty: String)

    /**
     * Immutable per token/counterparty snapshot, replaced via copy inside
     * ConcurrentHashMap.compute so concurrent updates to one key don't lose counts; totalSpentWei
     * and completedCount grow only on CONFIRMED payments.
     */
    data class ChannelState(
        val key: ChannelKey,
        val totalSpentWei: BigInteger = BigInteger.ZERO,
        val pendingCount: Int = 0,
        val completedCount: Int = 0,
        val lastPaymentMs: Long = 0,
    )

    data class PaymentRecord(
        val id: String,
        val tokenAddress: String,
        val toAddress: String,
        val amountWei: BigInteger,
        val txHash: String = "",
        val status: PaymentStatus = PaymentStatus.PENDING,
        val timestampMs: Long = System.currentTimeMillis(),
    )

    enum class PaymentStatus { PENDING, CONFIRMED, FAILED }

    /**
     * Keys hold lowercased addresses, so mixed-case inputs for the same token and recipient share
     * one channel.
     */
    private val channels = ConcurrentHashMap<ChannelKey, ChannelState>()
    /**
     * Keyed by record id; each status change overwrites the earlier entry for that id.
     */
    private val payments = ConcurrentHashMap<String, PaymentRecord>()
    /**
     * Reserved daily total in wei, raised when a payment is reserved rather than when it confirms,
     * and lowered again only on release or reset.
     */
    private val dailySpend = AtomicLong(0)

    private val _channelStates = MutableStateFlow<List<ChannelState>>(emptyList())
    val channelStates: StateFlow<List<ChannelState>> = _channelStates.asStateFlow()

    private val _recentPayments = MutableStateFlow<List<PaymentRecord>>(emptyList())
    val recentPayments: StateFlow<List<PaymentRecord>> = _recentPayments.asStateFlow()

    // Configurable limits
    var dailySpendLimitWei: BigInteger = BigInteger.valueOf(10_000_000)
    /**
     * Only amounts strictly greater than this are rejected, so a payment equal to the cap passes.
     */
    var maxSinglePaymentWei: BigInteger = BigInteger.valueOf(1_000_000)

    // ── Payment Execution ──

    /**
     * Execute a payment through the x402 protocol with spend tracking.
     */
    suspend fun executePayment(
        web3j: Web3j,
        credentials: Credentials,
        request: X402PaymentService.PaymentRequest,
        proxyAddr: String,
        chainId: Long,
        signer: TransactionSigner,
    ): PaymentRecord {
        // Id combines the current millisecond with a random number from 0 to 9999.
        val recordId = "pay_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"

        // Single payment limit
        if (request.amountWei > maxSinglePaymentWei) {
            // Rejected before any reservation, so the budget is untouched; the FAILED record is
            // stored and returned rather than thrown.
            Log.w(TAG, "Payment $recordId exceeds single-payment limit: ${request.amountWei} > $maxSinglePaymentWei")
            val record = PaymentRecord(
                id = recordId,
                tokenAddress = request.tokenAddress,
                toAddress = request.toAddress,
                amountWei = request.amountWei,
                status = PaymentStatus.FAILED,
            )
            recordPayment(record)
            return record
        }

        // Daily limit (the amount is reserved up front so concurrent payments share one budget)
        if (!reserveDailySpend(request.amountWei)) {
            // The reservation did not happen, so there is nothing to release here.
            Log.w(TAG, "Payment $recordId would exceed daily spend limit")
            val record = PaymentRecord(
                id = recordId,
                tokenAddress = request.tokenAddress,
                toAddress = request.toAddress,
                amountWei = request.amountWei,
                status = PaymentStatus.FAILED,
            )
            recordPayment(record)
            return record
        }

        // Track as pending
        val pendingRecord = PaymentRecord(
            id = recordId,
            tokenAddress = request.tokenAddress,
            toAddress = request.toAddress,
            amountWei = request.amountWei,
            status = PaymentStatus.PENDING,
        )
        // Stored and counted as pending before the network call so observers see the payment in
        // flight; updateChannel later decrements the count.
        recordPayment(pendingRecord)
        incrementChannelPending(request)

        // Execute payment
        val result = try {
            paymentService.pay(web3j, credentials, request, proxyAddr, chainId, signer)
        } catch (e: Throwable) {
            // Example: with 400,000 reserved on top of 9,100,000, a throwing pay brings the
            // counter back to 9,100,000 before the error reaches the caller.
            releaseDailySpend(request.amountWei)
            val failedRecord = pendingRecord.copy(status = PaymentStatus.FAILED)
            recordPayment(failedRecord)
            updateChannel(request, failedRecord)
            throw e
        }

        // Update record
        val finalRecord = if (result.success) {
            Log.d(TAG, "Payment $recordId confirmed: ${result.txHash}")
            pendingRecord.copy(txHash = result.txHash, status = PaymentStatus.CONFIRMED)
        } else {
            // A failed result frees its reservation, while a confirmed one leaves it counted as
            // spent.
            releaseDailySpend(request.amountWei)
            Log.w(TAG, "Payment $recordId failed: ${result.message}")
            pendingRecord.copy(status = PaymentStatus.FAILED)
        }

        recordPayment(finalRecord)
        updateChannel(request, finalRecord)

        return finalRecord
    }

    // ── Queries ──

    fun getChannelState(token: String, counterparty: String): ChannelState? {
        // Lowercasing matches how incrementChannelPending and updateChannel build the key.
        return channels[ChannelKey(token.lowercase(), counterparty.lowercase())]
    }

    fun getTotalSpentToday(): Long = dailySpend.get()

    fun getRemainingDailyBudget(): BigInteger {
        // Clamped so the result is never negative, e.g. a limit lowered to 8,000,000 with
        // 9,000,000 already spent yields 0.
        return dailySpendLimitWei.subtract(BigInteger.valueOf(dailySpend.get())).coerceAtLeast(BigInteger.ZERO)
    }

    fun getPayment(id: String): PaymentRecord? = payments[id]

    /**
     * Reset daily spend counter.
     */
    fun resetDailySpend() {
        // Clears only the counter; stored records and channel totals remain.
        dailySpend.set(0)
        Log.d(TAG, "Daily spend counter reset")
    }

    // ── Internal ──

    private fun reserveDailySpend(amountWei: BigInteger): Boolean {
        // Compare-and-set loop: read the counter, refuse if the sum would exceed the limit,
        // otherwise swap; if another thread changed it meanwhile, retry with the new value.
        // Example: limit 10,000,000, current 9,000,000, amount 1,000,000 gives exactly 10,000,000,
        // which is allowed.
        while (true) {
            val current = dailySpend.get()
            if (BigInteger.valueOf(current).add(amountWei) > dailySpendLimitWei) return false
            if (dailySpend.compareAndSet(current, current + amountWei.toLong())) return true
        }
    }

    private fun releaseDailySpend(amountWei: BigInteger) {
        dailySpend.addAndGet(-amountWei.toLong())
    }

    private fun incrementChannelPending(request: X402PaymentService.PaymentRequest) {
        val key = ChannelKey(request.tokenAddress.lowercase(), request.toAddress.lowercase())
        // An absent channel starts with pendingCount 1.
        channels.compute(key) { _, existing ->
            existing?.copy(pendingCount = existing.pendingCount + 1)
                ?: ChannelState(key, pendingCount = 1)
        }
        refreshChannelFlow()
    }

    private fun updateChannel(request: X402PaymentService.PaymentRequest, record: PaymentRecord) {
        val key = ChannelKey(request.tokenAddress.lowercase(), request.toAddress.lowercase())
        channels.compute(key) { _, existing ->
            val current = existing ?: ChannelState(key)
            // Both branches floor pendingCount at zero; only confirmations add to the spend total
            // and completed count.
            if (record.status == PaymentStatus.CONFIRMED) {
                current.copy(
                    totalSpentWei = current.totalSpentWei.add(record.amountWei),
                    pendingCount = maxOf(0, current.pendingCount - 1),
                    completedCount = current.completedCount + 1,
                    lastPaymentMs = record.timestampMs,
                )
            } else {
                current.copy(
                    pendingCount = maxOf(0, current.pendingCount - 1),
                )
            }
        }
        refreshChannelFlow()
    }

    private fun recordPayment(record: PaymentRecord) {
        payments[record.id] = record
        // Newest 50 by timestamp; copies of the pending record keep its original timestamp, so an
        // update does not move a payment to the top. The map itself keeps every record.
        _recentPayments.value = payments.values
            .sortedByDescending { it.timestampMs }
            .take(50)
    }

    private fun refreshChannelFlow() {
        // Order follows the map's iteration, not payment time.
        _channelStates.value = channels.values.toList()
    }

    private fun BigInteger.coerceAtLeast(min: BigInteger): BigInteger =
        if (this >= min) this else min
}
