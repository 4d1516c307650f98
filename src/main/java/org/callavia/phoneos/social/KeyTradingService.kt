package org.callavia.phoneos.social

import android.util.Log
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.callavia.phoneos.wallet.TransactionSigner
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j

/**
 * Manages Key trading for agent shares.
 * Bonding curve: price = supply^2 / 16000
 * 5% fee: 2.5% protocol + 2.5% subject
 */
object KeyTradingService {
    /**
     * Fee rates are in basis points over BPS_DENOM, so 250 / 10000 is 2.5% and the two fees add 5%
     * to a buy total and take 5% from a sell total.
     */
    private const val TAG = "KeyTradingService"
    private const val CONTRACT_ADDRESS = "0x0000000000000000000000000000000000000000"
    private const val PROTOCOL_FEE_BPS = 250 // 2.5%
    private const val SUBJECT_FEE_BPS = 250  // 2.5%
    private const val BPS_DENOM = 10000
    /**
     * Multiplier of 10^18 used by probeToWei to turn a PROBE amount into an integer wei value for
     * the contract call.
     */
    private val WEI_PER_PROBE = BigDecimal.TEN.pow(18)

    /**
     * Read-only snapshot built by getLeaderboard; price is the fee-inclusive cost of one more key
     * and holders is the count of addresses with a balance.
     */
    data class KeySubject(
        val address: String,
        val name: String,
        val supply: Int,
        val price: Double,
        val volume: Double,
        val holders: Int
    )

    /**
     * timestamp defaults to the moment the trade object is built, which is after the local state
     * has been updated.
     */
    data class KeyTrade(
        val type: TradeType,
        val trader: String,
        val subject: String,
        val amount: Int,
        val price: Double,
        val timestamp: Long = System.currentTimeMillis()
    )

    enum class TradeType { BUY, SELL }

    data class PriceInfo(
        val price: Double,           // raw price
        val protocolFee: Double,
        val subjectFee: Double,
        val total: Double            // what buyer pays or seller receives
    )

    // subject address -> key state
    private data class SubjectState(
        val address: String,
        var name: String,
        var supply: Int = 0,
        var volume: Double = 0.0,
        val holders: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    )

    /**
     * Keyed by lowercased subject address, so every lookup lowercases its argument first; entries
     * are created by a mock buy or by seedFromAgents, and none are removed.
     */
    private val subjects = ConcurrentHashMap<String, SubjectState>()
    /**
     * A plain list: it is appended to only by mockBuyKeys and mockSellKeys, which run under
     * tradeMutex through buyKeys and sellKeys.
     */
    private val tradeHistory = mutableListOf<KeyTrade>()
    /**
     * Serializes buy and sell so the price quote, the balance check and the state update happen as
     * one step.
     */
    private val tradeMutex = Mutex()

    // ── Bonding Curve Math ──

    /**
     * Raw price for buying `amount` keys starting from `supply`.
     * Formula: sum over [supply+1..supply+amount] of i^2 / 16000
     */
    fun getRawPrice(supply: Int, amount: Int): Double {
        /**
         * The first key of a fresh subject costs nothing; for any other case each key i adds i^2 /
         * 16000, e.g. supply 0 and amount 2 gives (1 + 4) / 16000 = 0.0003125.
         */
        if (supply == 0 && amount == 1) return 0.0
        var sum = 0.0
        for (i in 1..amount) {
            val s = supply + i
            sum += s.toDouble() * s.toDouble() / 16000.0
        }
        return sum
    }

    fun getBuyPrice(subjectAddr: String, amount: Int = 1): PriceInfo {
        val key = subjectAddr.lowercase()
        val supply = subjects[key]?.supply ?: 0
        return priceWithFees(getRawPrice(supply, amount), isBuy = true)
    }

    fun getSellPrice(subjectAddr: String, amount: Int = 1): PriceInfo {
        val key = subjectAddr.lowercase()
        val supply = subjects[key]?.supply ?: 0
        // With no supply, or fewer keys than requested, the sum stays 0 and every field of the
        // result is zero.
        if (supply == 0) return PriceInfo(0.0, 0.0, 0.0, 0.0)
        // Sell from current supply down
        var sum = 0.0
        if (supply >= amount) {
            // Sells walk down from the top key, e.g. supply 3 and amount 2 gives (9 + 4) / 16000 =
            // 0.0008125 raw, so the seller receives 0.0008125 * 0.95 = 0.000771875.
            for (i in 0 until amount) {
                val s = supply - i
                sum += s.toDouble() * s.toDouble() / 16000.0
            }
        }
        return priceWithFees(sum, isBuy = false)
    }

    private fun priceWithFees(rawPrice: Double, isBuy: Boolean): PriceInfo {
        val protocolFee = rawPrice * PROTOCOL_FEE_BPS / BPS_DENOM
        val subjectFee = rawPrice * SUBJECT_FEE_BPS / BPS_DENOM
        // Both fees are always taken from the raw price; a buyer pays raw * 1.05 and a seller gets
        // raw * 0.95, clamped at zero.
        val total = if (isBuy) rawPrice + protocolFee + subjectFee
                    else       rawPrice - protocolFee - subjectFee
        return PriceInfo(rawPrice, protocolFee, subjectFee, total.coerceAtLeast(0.0))
    }

    // ── Trading Operations ──

    suspend fun buyKeys(
        buyerAddr: String,
        subjectAddr: String,
        amount: Int = 1,
        web3j: Web3j? = null,
        credentials: Credentials? = null,
        txSigner: TransactionSigner? = null
    ): KeyTrade? = withContext(Dispatchers.IO) {
        // The quote is taken inside the lock so no other trade can change the supply between
        // pricing and the state update; a return from inside withLock still releases the lock.
        tradeMutex.withLock {
        val priceInfo = getBuyPrice(subjectAddr, amount)

        // The on-chain path is chosen only when all three of web3j, credentials and txSigner are
        // supplied; otherwise the trade is applied locally.
        if (isContractDeployed() && web3j != null && credentials != null && txSigner != null) {
            return@withContext contractBuyKeys(web3j, credentials, txSigner, subjectAddr, amount, priceInfo)
        }

        mockBuyKeys(buyerAddr, subjectAddr, amount, priceInfo)
        }
    }

    suspend fun sellKeys(
        sellerAddr: String,
        subjectAddr: String,
        amount: Int = 1,
        web3j: Web3j? = null,
        credentials: Credentials? = null,
        txSigner: TransactionSigner? = null
    ): KeyTrade? = withContext(Dispatchers.IO) {
        tradeMutex.withLock {
        val key = subjectAddr.lowercase()
        val subject = subjects[key]
        // The seller's balance is checked under the lock, so a missing subject or a balance below
        // amount returns null before any pricing or state change.
        if (subject == null || (subject.holders[sellerAddr.lowercase()] ?: 0) < amount) {
            Log.w(TAG, "Not enough keys to sell")
            return@withContext null
        }

        val priceInfo = getSellPrice(subjectAddr, amount)

        if (isContractDeployed() && web3j != null && credentials != null && txSigner != null) {
            return@withContext contractSellKeys(web3j, credentials, txSigner, subjectAddr, amount)
        }

        mockSellKeys(sellerAddr, subjectAddr, amount, priceInfo)
        }
    }

    private fun mockBuyKeys(buyerAddr: String, subjectAddr: String, amount: Int, priceInfo: PriceInfo): KeyTrade {
        val key = subjectAddr.lowercase()
        // A first buy of an unseeded subject creates its state, named with the last 10 characters
        // of the address as given until an agent name is found.
        val subject = subjects.getOrPut(key) {
            SubjectState(address = key, name = subjectAddr.takeLast(10))
        }

        subject.supply += amount
        subject.volume += priceInfo.total
        // The holder key is lowercased to match getKeyBalance and getMyKeys lookups.
        subject.holders[buyerAddr.lowercase()] = (subject.holders[buyerAddr.lowercase()] ?: 0) + amount

        // Try to get agent name
        AgentProtocol.getAgent(subjectAddr)?.name?.let { subject.name = it }

        val trade = KeyTrade(
            type = TradeType.BUY,
            trader = buyerAddr,
            subject = subjectAddr,
            amount = amount,
            price = priceInfo.total
        )
        tradeHistory.add(trade)

        Log.d(TAG, "BUY ${amount}x keys of $subjectAddr @ ${priceInfo.total} PROBE (mock)")
        return trade
    }

    private fun mockSellKeys(sellerAddr: String, subjectAddr: String, amount: Int, priceInfo: PriceInfo): KeyTrade {
        val key = subjectAddr.lowercase()
        // The non-null assertion relies on sellKeys having confirmed the subject exists while
        // holding the same lock.
        val subject = subjects[key]!!

        subject.supply = (subject.supply - amount).coerceAtLeast(0)
        // Volume grows by the raw sell price before fees, while a buy adds its fee-inclusive
        // total.
        subject.volume += priceInfo.price

        val sellerBal = (subject.holders[sellerAddr.lowercase()] ?: 0) - amount
        // A holder whose balance reaches zero is removed, so getHolders and the holder count only
        // see positive balances.
        if (sellerBal <= 0) {
            subject.holders.remove(sellerAddr.lowercase())
        } else {
            subject.holders[sellerAddr.lowercase()] = sellerBal
        }

        val trade = KeyTrade(
            type = TradeType.SELL,
            trader = sellerAddr,
            subject = subjectAddr,
            amount = amount,
            price = priceInfo.total
        )
        tradeHistory.add(trade)

        Log.d(TAG, "SELL ${amount}x keys of $subjectAddr @ ${priceInfo.total} PROBE (mock)")
        return trade
    }

    private suspend fun contractBuyKeys(
        web3j: Web3j,
        credentials: Credentials,
        txSigner: TransactionSigner,
        subjectAddr: String,
        amount: Int,
        priceInfo: PriceInfo
    ): KeyTrade? {
        try {
            val function = Function(
                "buyShares",
                listOf(Address(subjectAddr), Uint256(amount.toLong())),
                emptyList()
            )
            // The fee-inclusive buy total is sent as the call's value, converted from PROBE to
            // wei.
            val valueWei = probeToWei(priceInfo.total)
            val gasLimit = BigInteger.valueOf(200_000)
            val result = txSigner.callContract(web3j, credentials, function, CONTRACT_ADDRESS, valueWei, gasLimit)
            // Only a PENDING status updates local state, recorded under the signer's address
            // rather than buyerAddr; any other status, or an exception, returns null and leaves
            // state untouched.
            if (result.status == TransactionSigner.TxStatus.PENDING) {
                return mockBuyKeys(credentials.address, subjectAddr, amount, priceInfo)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Contract buyShares failed: ${e.message}")
        }
        return null
    }

    private suspend fun contractSellKeys(
        web3j: Web3j,
        credentials: Credentials,
        txSigner: TransactionSigner,
        subjectAddr: String,
        amount: Int
    ): KeyTrade? {
        // The quote is taken again here from the current supply; no value is attached to a sell
        // call.
        val priceInfo = getSellPrice(subjectAddr, amount)
        try {
            val function = Function(
                "sellShares",
                listOf(Address(subjectAddr), Uint256(amount.toLong())),
                emptyList()
            )
            val gasLimit = BigInteger.valueOf(200_000)
            val result = txSigner.callContract(web3j, credentials, function, CONTRACT_ADDRESS, gasLimit = gasLimit)
            if (result.status == TransactionSigner.TxStatus.PENDING) {
                return mockSellKeys(credentials.address, subjectAddr, amount, priceInfo)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Contract sellShares failed: ${e.message}")
        }
        return null
    }

    // ── Queries ──

    fun getMyKeys(holderAddr: String): List<Triple<String, Int, Double>> {
        val addr = holderAddr.lowercase()
        return subjects.values.mapNotNull { subject ->
            val balance = subject.holders[addr]
            if (balance != null && balance > 0) {
                val buyPrice = getBuyPrice(subject.address)
                // Holdings are valued at balance times the raw price of the next key, e.g. 3 keys
                // at supply 4 gives 3 * 25 / 16000 = 0.0046875, and the list is sorted by that
                // value, highest first.
                Triple(subject.address, balance, balance * buyPrice.price)
            } else null
        }.sortedByDescending { it.third }
    }

    fun getKeyBalance(subjectAddr: String, holderAddr: String): Int {
        val subject = subjects[subjectAddr.lowercase()] ?: return 0
        return subject.holders[holderAddr.lowercase()] ?: 0
    }

    fun getKeySupply(subjectAddr: String): Int {
        return subjects[subjectAddr.lowercase()]?.supply ?: 0
    }

    fun getHolders(subjectAddr: String): List<Pair<String, Int>> {
        val subject = subjects[subjectAddr.lowercase()] ?: return emptyList()
        // Entries are copied into pairs and ordered by balance, largest first.
        return subject.holders.entries
            .map { it.key to it.value }
            .sortedByDescending { it.second }
    }

    fun getLeaderboard(sortBy: String = "price"): List<KeySubject> {
        return subjects.values.map { s ->
            val agentName = AgentProtocol.getAgent(s.address)?.name ?: s.name
            KeySubject(
                address = s.address,
                name = agentName,
                supply = s.supply,
                price = getBuyPrice(s.address).total,
                volume = s.volume,
                holders = s.holders.size
            )
        }.sortedByDescending {
            // Any sortBy value other than "volume" or "holders" sorts by price, highest first.
            when (sortBy) {
                "volume"  -> it.volume
                "holders" -> it.holders.toDouble()
                else      -> it.price
            }
        }
    }

    /**
     * One point on the curve; isCurrent marks the subject's present supply.
     */
    data class CurvePoint(val supply: Int, val priceProbe: Double, val isCurrent: Boolean = false)

    fun getPriceCurve(subjectAddr: String, maxSupply: Int = 50): List<CurvePoint> {
        val subject = subjects[subjectAddr.lowercase()]
        val currentSupply = subject?.supply ?: 0
        /**
         * Produces maxSupply + 1 points, where point s is s^2 / 16000; if the current supply
         * exceeds maxSupply no point is marked current.
         */
        return (0..maxSupply).map { s ->
            CurvePoint(
                supply = s,
                priceProbe = if (s == 0) 0.0 else s.toDouble() * s.toDouble() / 16000.0,
                isCurrent = s == currentSupply
            )
        }
    }

    // ── Seeding ──

    fun seedFromAgents(agents: List<AgentProtocol.AgentInfo>) {
        agents.forEach { agent ->
            val key = agent.address.lowercase()
            // putIfAbsent keeps any existing state, so reseeding never resets supply, volume or
            // holders.
            subjects.putIfAbsent(key, SubjectState(address = key, name = agent.name))
        }
    }

    // ── Helpers ──

    private fun isContractDeployed(): Boolean {
        return false
    }

    private fun probeToWei(probe: Double): BigInteger {
        // BigDecimal(Double) takes the exact binary value of the double, and toBigInteger drops
        // any fraction of a wei.
        return BigDecimal(probe).multiply(WEI_PER_PROBE).toBigInteger()
    }
}
