package org.callavia.phoneos.social

import android.util.Log

import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j

/**
 * Red Packet Service — P2P red packet creation, claiming, and on-chain transfer execution.
 *
 * GunDB soul paths:
 *   aioai/redpackets/{packetId}                → RedPacket metadata
 *   aioai/redpackets/{packetId}/locks/{addr}   → claim lock entry
 *   aioai/redpackets/{packetId}/claims/{addr}  → RedPacketClaim
 *
 * Claim flow:
 *   1. Read packet → verify exists, not expired and not fully claimed
 *   2. Check not already claimed by this address
 *   3. Optimistic lock → write lock entry, wait 1.5s, check a slot is still free
 *   4. Calculate slot amount from pre-defined amounts
 *   5. Record the claim and the updated claimed count
 *
 * The on-chain PROBE transfer is executed separately via [sendTransfer].
 */
object RedPacketService {

    private const val TAG = "RedPacketService"
    private const val RP_PREFIX = "aioai/redpackets/"
    private const val EXPIRY_MS = 24 * 60 * 60 * 1000L
    private const val LOCK_DELAY = 1500L

    /** Minimum total amount of a red packet, and minimum amount of a lucky slot. */
    const val MIN_AMOUNT = 0.01

    /** Maximum number of red packet slots. */
    const val MAX_COUNT = 10

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val random = SecureRandom()

    /** Pre-defined amounts per slot. Index = slot, value = PROBE amount. */
    private val localSlots = mutableMapOf<String, List<Double>>()

    /** Local packet cache. */
    private val packetCache = mutableMapOf<String, RedPacket>()

    // ── Data Types ──

    enum class RedPacketType {
        EQUAL,      // 等额 — all slots equal
        LUCKY,      // 拼手气 — random allocation
    }

    data class RedPacket(
        val id: String,
        val sender: String,
        val totalAmount: Double,
        val count: Int,
        val type: RedPacketType,
        val message: String,
        val claimed: Int = 0,
        val expiry: Long,
        val createdAt: Long = System.currentTimeMillis(),
        val slots: List<Double> = emptyList(),
    ) {
        val isExpired: Boolean get() = System.currentTimeMillis() > expiry
        val isFullyClaimed: Boolean get() = claimed >= count
        val remainingSlots: Int get() = count - claimed
    }

    data class RedPacketClaim(
        val packetId: String,
        val claimer: String,
        val amount: Double,
        val slotIndex: Int,
        val timestamp: Long = System.currentTimeMillis(),
    )

    // ── Create ──

    /**
     * Create a new red packet.
     *
     * This method only publishes the P2P metadata.
     */
    fun createRedPacket(
        senderAddress: String,
        totalAmount: Double,
        count: Int,
        type: RedPacketType = RedPacketType.LUCKY,
        message: String = "恭喜发财！",
    ): RedPacket {
        require(count in 1..MAX_COUNT) { "Count must be 1..$MAX_COUNT" }
        require(totalAmount >= MIN_AMOUNT) { "Total must be ≥ $MIN_AMOUNT PROBE" }
        require(type == RedPacketType.EQUAL ||
                BigDecimal.valueOf(totalAmount) >= BigDecimal.valueOf(MIN_AMOUNT).multiply(BigDecimal(count))) {
            "Lucky total must be ≥ $MIN_AMOUNT PROBE per slot"
        }

        val packetId = generateId(senderAddress)
        val expiry = System.currentTimeMillis() + EXPIRY_MS

        // Pre-calculate slot amounts
        val slots = calculateSlots(totalAmount, count, type)

        val rp = RedPacket(
            id = packetId,
            sender = senderAddress,
            totalAmount = totalAmount,
            count = count,
            type = type,
            message = message,
            expiry = expiry,
        )

        localSlots[packetId] = slots
        packetCache[packetId] = rp

        val now = System.currentTimeMillis().toDouble()
        P2PChatService.gunWrite("$RP_PREFIX$packetId", mapOf(
            "id" to packetId,
            "sender" to senderAddress,
            "totalAmount" to totalAmount,
            "count" to count,
            "type" to type.name.lowercase(),
            "message" to message,
            "claimed" to 0,
            "expiry" to expiry,
            "createdAt" to System.currentTimeMillis(),
            // The slot amounts, so that a claimer on another device gets the amount the sender pays.
            "slots" to slots.joinToString(","),
        ), now)

        Log.d(TAG, "Created red packet $packetId: $totalAmount PROBE × $count ($type) " +
                "exp=${expiry}")
        return rp
    }

    // ── Claim ──

    /**
     * Claim a slot from a red packet. Uses optimistic lock to resolve races.
     *
     * Returns the claimed amount in PROBE, or null if the claim failed.
     */
    suspend fun claimRedPacket(packetId: String, claimerAddr: String): Double? {
        val packet = fetchPacket(packetId) ?: run {
            Log.w(TAG, "Packet $packetId not found")
            return null
        }

        if (packet.isExpired) {
            Log.w(TAG, "Packet $packetId expired")
            return null
        }
        if (packet.isFullyClaimed) {
            Log.w(TAG, "Packet $packetId fully claimed")
            return null
        }

        // Check if already claimed
        val existingClaims = fetchClaims(packetId)
        if (existingClaims.any { it.claimer.equals(claimerAddr, ignoreCase = true) }) {
            Log.w(TAG, "$claimerAddr already claimed $packetId")
            return null
        }

        // Optimistic lock
        val lockTs = System.currentTimeMillis().toDouble()
        val lockPath = "$RP_PREFIX$packetId/locks/${claimerAddr.lowercase()}"
        P2PChatService.gunWrite(lockPath, mapOf("ts" to lockTs.toLong(), "claimer" to claimerAddr), lockTs)

        delay(LOCK_DELAY)

        // After lock window, re-read claims; earlier pending locks take the next slots first. A lock
        // whose claim has not come within a few windows was given up and takes no slot.
        val currentClaims = fetchClaims(packetId)
        val claimedAddrs = currentClaims.map { it.claimer.lowercase() }.toSet()
        val me = claimerAddr.lowercase()
        val myTs = lockTs.toLong()
        val earlierLocks = P2PChatService.fetchSoulsUnder("$RP_PREFIX$packetId/locks/").values.count { item ->
            val map = item as? Map<*, *> ?: return@count false
            val addr = (map["claimer"] as? String)?.lowercase() ?: return@count false
            val ts = (map["ts"] as? Number)?.toLong() ?: return@count false
            addr != me && addr !in claimedAddrs && myTs - ts < 4 * LOCK_DELAY &&
                (ts < myTs || (ts == myTs && addr < me))
        }
        if (me in claimedAddrs) {
            Log.w(TAG, "$claimerAddr already claimed $packetId")
            return null
        }
        val slotIndex = currentClaims.size + earlierLocks
        if (slotIndex >= packet.count) {
            Log.w(TAG, "Race lost for $packetId")
            return null
        }

        // Get slot amount
        val amount = localSlots[packetId]?.getOrNull(slotIndex)
            ?: packet.slots.getOrNull(slotIndex)
            ?: (packet.totalAmount / packet.count)

        // Record claim
        val claimTs = System.currentTimeMillis().toDouble()
        val claimPath = "$RP_PREFIX$packetId/claims/${claimerAddr.lowercase()}"
        P2PChatService.gunWrite(claimPath, mapOf(
            "claimer" to claimerAddr,
            "amount" to amount,
            "slotIndex" to slotIndex,
            "timestamp" to claimTs.toLong(),
        ), claimTs)

        // Update claimed count
        P2PChatService.gunWrite("$RP_PREFIX$packetId", mapOf(
            "claimed" to slotIndex + 1,
        ), claimTs)

        Log.d(TAG, "Claimed slot $slotIndex ($amount PROBE) in $packetId for $claimerAddr")
        return amount
    }

    // ── Execute Transfer ──

    /**
     * Execute the on-chain PROBE transfer for a claimed slot.
     *
     * Returns the transaction hash, or null if the transfer failed.
     */
    suspend fun sendTransfer(
        web3j: Web3j,
        credentials: Credentials,
        txSigner: TransactionSigner,
        toAddress: String,
        amountProbe: Double,
    ): String? {
        val amountWei = probeToWei(amountProbe)
        try {
            val result = txSigner.sendNativeToken(web3j, credentials, toAddress, amountWei)
            if (result.status == TransactionSigner.TxStatus.PENDING) {
                Log.d(TAG, "Red packet transfer → $toAddress ($amountProbe PROBE) hash=${result.hash}")
                return result.hash
            }
            Log.w(TAG, "Red packet transfer FAILED → $toAddress")
        } catch (e: Exception) {
            Log.w(TAG, "Transfer exception: ${e.message}")
        }
        return null
    }

    /** Direct subscription path — when a player claims, the sender transfers PROBE automatically. */
    fun watchClaims(
        packetId: String,
        web3j: Web3j,
        credentials: Credentials,
        txSigner: TransactionSigner,
    ) {
        val path = "$RP_PREFIX$packetId/claims"
        val paid = ConcurrentHashMap.newKeySet<String>()
        val paidSlots = ConcurrentHashMap.newKeySet<Int>()
        P2PChatService.subscribeSoul(path) { _, data ->
            val claimer = data["claimer"] as? String ?: return@subscribeSoul
            val slotIndex = (data["slotIndex"] as? Number)?.toInt() ?: 0
            val amount = localSlots[packetId]?.getOrNull(slotIndex) ?: return@subscribeSoul
            // A claim node arrives more than once (its put, then the answer to a get under the packet): one payment.
            if (!paid.add(claimer.lowercase())) return@subscribeSoul
            if (!paidSlots.add(slotIndex)) return@subscribeSoul
            scope.launch {
                sendTransfer(web3j, credentials, txSigner, claimer, amount)
            }
        }
    }

    // ── Fetch ──

    suspend fun fetchPacket(id: String): RedPacket? {
        packetCache[id]?.let { return it }
        val data = P2PChatService.fetchSoul("$RP_PREFIX$id") ?: return null
        return parsePacket(id, data).also { if (it != null) packetCache[id] = it }
    }

    suspend fun fetchClaims(packetId: String): List<RedPacketClaim> {
        val data = P2PChatService.fetchSoulsUnder("$RP_PREFIX$packetId/claims/")
        return data.values.mapNotNull { item ->
            val map = item as? Map<String, Any?> ?: return@mapNotNull null
            RedPacketClaim(
                packetId = packetId,
                claimer = (map["claimer"] as? String) ?: return@mapNotNull null,
                amount = (map["amount"] as? Number)?.toDouble() ?: return@mapNotNull null,
                slotIndex = (map["slotIndex"] as? Number)?.toInt() ?: 0,
                timestamp = (map["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis(),
            )
        }
    }

    // ── Internal ──

    private fun parsePacket(id: String, data: Map<String, Any?>): RedPacket? {
        val sender = data["sender"] as? String ?: return null
        return RedPacket(
            id = (data["id"] as? String) ?: id,
            sender = sender,
            totalAmount = (data["totalAmount"] as? Number)?.toDouble() ?: 0.0,
            count = (data["count"] as? Number)?.toInt() ?: 1,
            type = when ((data["type"] as? String)?.lowercase()) {
                "lucky" -> RedPacketType.LUCKY
                else -> RedPacketType.EQUAL
            },
            message = (data["message"] as? String) ?: "恭喜发财！",
            claimed = (data["claimed"] as? Number)?.toInt() ?: 0,
            expiry = (data["expiry"] as? Number)?.toLong() ?: (System.currentTimeMillis() + EXPIRY_MS),
            createdAt = (data["createdAt"] as? Number)?.toLong() ?: System.currentTimeMillis(),
            slots = (data["slots"] as? String)?.split(",")?.mapNotNull { it.toDoubleOrNull() } ?: emptyList(),
        )
    }

    private fun generateId(address: String): String {
        val raw = "$address${System.currentTimeMillis()}${random.nextLong()}"
        val hash = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return hash.take(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * Calculate per-slot amounts.
     *
     * For EQUAL: totalAmount / count rounded to 6 decimal places.
     * For LUCKY: random allocation with min 0.01 floor, then shuffled;
     * the last slot absorbs the remainder.
     */
    private fun calculateSlots(total: Double, count: Int, type: RedPacketType): List<Double> {
        if (type == RedPacketType.EQUAL || count == 1) {
            val per = String.format(Locale.ROOT, "%.6f", total / count).toDouble()
            return List(count) { per }
        }

        // Lucky: guarantee minimum, allocate remainder randomly
        val slots = MutableList(count) { 0.0 }
        var remaining = total
        val minSlot = MIN_AMOUNT

        for (i in 0 until count - 1) {
            val slotsLeft = count - i - 1
            val maxAllocation = remaining - (minSlot * slotsLeft)
            val amount = (random.nextDouble() * (maxAllocation - minSlot) + minSlot)
                .let { String.format(Locale.ROOT, "%.6f", it).toDouble() }
            slots[i] = amount
            remaining -= amount
        }
        // Last slot gets whatever remains
        slots[count - 1] = String.format(Locale.ROOT, "%.6f", remaining).toDouble()

        slots.shuffle(random)
        return slots
    }

    private fun probeToWei(probe: Double): BigInteger {
        val bd = BigDecimal.valueOf(probe)
        val weiPerProbe = BigDecimal.TEN.pow(18)
        return bd.multiply(weiPerProbe).toBigInteger()
    }
}
