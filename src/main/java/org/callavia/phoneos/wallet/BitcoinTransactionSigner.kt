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
import org.bitcoinj.core.Address
import org.bitcoinj.core.Coin
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.SegwitAddress
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.core.TransactionWitness
import org.bitcoinj.core.Utils
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.crypto.MnemonicCode
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.ScriptBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bitcoin addresses, balances, sends and the legacy → standard sweep, over a
 * mempool-style REST API (`/api/address/{a}`, `/api/address/{a}/utxo`,
 * `/api/v1/fees/recommended`, `/api/tx`).
 *
 * Key model:
 *   - legacy:   P2PKH of the account's EVM secp256k1 key (compressed), as Tron legacy reuses it.
 *   - standard: P2WPKH (bc1q…) at m/84'/0'/0'/0/addressIndex from the account mnemonic.
 */
@Singleton
class BitcoinTransactionSigner @Inject constructor(
    private val walletManager: WalletManager,
    private val baseHttpClient: OkHttpClient,
    private val standardizationManager: WalletStandardizationManager,
) {
    /**
     * Read on every call, so changing it redirects later requests.
     */
    var apiBaseUrl: String = "https://mempool.space"

    private val httpClient: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "BitcoinTxSigner"
        private val params = MainNetParams.get()
        // vB sizes, the same model as WalletSweepService's plan: 148 per P2PKH input,
        // 68 per P2WPKH input, 31 per output, 11 of overhead.
        private const val VB_P2PKH_INPUT = 148
        private const val VB_P2WPKH_INPUT = 68
        private const val VB_OUTPUT = 31
        private const val VB_OVERHEAD = 11
        private const val DUST_SAT = 546L
        private const val MIN_SWEEP_FEE_SAT = 1_000L
        private const val FALLBACK_SAT_PER_VB = 5L
    }

    data class Utxo(val txid: String, val vout: Int, val valueSat: Long)

    data class FeeEstimate(val normalSatPerVbyte: Long)

    data class BtcTxResult(val success: Boolean, val txId: String = "", val message: String = "")

    data class BtcSweepResult(
        val success: Boolean,
        val fromAddress: String = "",
        val toAddress: String = "",
        val sweptSat: Long = 0L,
        val txId: String = "",
        val rawTxHex: String = "",
        val broadcasted: Boolean = false,
        val message: String = "",
    )

    // ── Keys and addresses ───────────────────────────────────────────────────

    private suspend fun legacyKey(accountIndex: Int): ECKey? =
        walletManager.getCredentials(accountIndex)?.let { ECKey.fromPrivate(it.ecKeyPair.privateKey, true) }

    /** m/84'/0'/0'/0/addressIndex from the account mnemonic; null for key-only accounts. */
    private suspend fun standardKey(accountIndex: Int, addressIndex: Int): DeterministicKey? {
        val mnemonic = walletManager.getMnemonic(accountIndex) ?: return null
        val seed = MnemonicCode.toSeed(mnemonic.trim().split(Regex("\\s+")), "")
        var key = HDKeyDerivation.createMasterPrivateKey(seed)
        for (child in listOf(
            ChildNumber(84, true), ChildNumber(0, true), ChildNumber(0, true),
            ChildNumber(0, false), ChildNumber(addressIndex, false),
        )) key = HDKeyDerivation.deriveChildKey(key, child)
        return key
    }

    suspend fun getBitcoinAddress(accountIndex: Int = 0): String? = withContext(Dispatchers.IO) {
        legacyKey(accountIndex)?.let { LegacyAddress.fromKey(params, it).toString() }
    }

    suspend fun getBitcoinAddressStandard(accountIndex: Int = 0, addressIndex: Int = 0): String? =
        withContext(Dispatchers.IO) {
            standardKey(accountIndex, addressIndex)?.let { SegwitAddress.fromKey(params, it).toString() }
        }

    // ── REST queries ─────────────────────────────────────────────────────────

    /** Confirmed balance: chain_stats funded − spent. Throws on a network or parse failure. */
    suspend fun getBalanceSat(address: String): Long = withContext(Dispatchers.IO) {
        val stats = JSONObject(get("$apiBaseUrl/api/address/$address")).getJSONObject("chain_stats")
        stats.getLong("funded_txo_sum") - stats.getLong("spent_txo_sum")
    }

    suspend fun getFeeEstimate(): FeeEstimate = withContext(Dispatchers.IO) {
        FeeEstimate(JSONObject(get("$apiBaseUrl/api/v1/fees/recommended")).getLong("halfHourFee"))
    }

    suspend fun fetchUtxos(address: String): List<Utxo> = withContext(Dispatchers.IO) {
        val arr = JSONArray(get("$apiBaseUrl/api/address/$address/utxo"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Utxo(o.getString("txid"), o.getInt("vout"), o.getLong("value"))
        }
    }

    // ── Sends ────────────────────────────────────────────────────────────────

    /** Sends from the legacy P2PKH address; change returns there. */
    suspend fun sendBitcoin(toAddress: String, amountSat: Long, accountIndex: Int = 0): BtcTxResult =
        withContext(Dispatchers.IO) {
            val key = legacyKey(accountIndex) ?: return@withContext BtcTxResult(false, message = "No wallet credentials")
            val from = LegacyAddress.fromKey(params, key)
            try {
                val utxos = fetchUtxos(from.toString()).sortedWith(SendBitcoinUtxoComparator<Utxo>())
                send(key, from, VB_P2PKH_INPUT, utxos, toAddress, amountSat)
            } catch (e: Exception) {
                BtcTxResult(false, message = e.message ?: "Bitcoin send failed")
            }
        }

    /** Sends from the standard P2WPKH address; refused when standardization is off. */
    suspend fun sendBitcoinStandard(
        toAddress: String, amountSat: Long, accountIndex: Int = 0, addressIndex: Int = 0,
    ): BtcTxResult = withContext(Dispatchers.IO) {
        if (!standardizationManager.enabled) return@withContext BtcTxResult(false, message = "Standard wallet sending is disabled")
        val key = standardKey(accountIndex, addressIndex)
            ?: return@withContext BtcTxResult(false, message = "No wallet credentials")
        val from = SegwitAddress.fromKey(params, key)
        try {
            val utxos = fetchUtxos(from.toString()).sortedWith(SendBitcoinStandardUtxoComparator<Utxo>())
            send(key, from, VB_P2WPKH_INPUT, utxos, toAddress, amountSat)
        } catch (e: Exception) {
            BtcTxResult(false, message = e.message ?: "Bitcoin send failed")
        }
    }

    /**
     * Takes UTXOs in the given (largest-first) order until they cover amount + fee for a
     * two-output transaction. Change at or below the dust limit is left to the fee.
     */
    private suspend fun send(
        key: ECKey, from: Address, inputVb: Int, utxos: List<Utxo>, toAddress: String, amountSat: Long,
    ): BtcTxResult {
        val to = Address.fromString(params, toAddress)
        val rate = feeRateOrFallback()
        val selected = mutableListOf<Utxo>()
        var total = 0L
        var fee = 0L
        for (u in utxos) {
            selected += u
            total += u.valueSat
            fee = (selected.size * inputVb + 2 * VB_OUTPUT + VB_OVERHEAD) * rate
            if (total >= amountSat + fee) break
        }
        if (selected.isEmpty() || total < amountSat + fee) return BtcTxResult(false, message = "Insufficient balance")
        val change = total - amountSat - fee
        val outputs = mutableListOf(to to amountSat)
        if (change > DUST_SAT) outputs += from to change
        val rawHex = buildSigned(key, from, selected, outputs)
        return broadcast(rawHex)
    }

    // ── Migration sweep (legacy → standard) ──────────────────────────────────

    /**
     * Spends every legacy UTXO to the standard address, less the fee.
     * dryRun=true builds and signs only; dryRun=false also broadcasts.
     */
    suspend fun sweepLegacyToStandard(
        accountIndex: Int = 0, addressIndex: Int = 0, dryRun: Boolean = true,
    ): BtcSweepResult = withContext(Dispatchers.IO) {
        if (!standardizationManager.enabled) return@withContext BtcSweepResult(false, message = "Standard wallet sweep is disabled")
        val key = legacyKey(accountIndex) ?: return@withContext BtcSweepResult(false, message = "No wallet credentials")
        val from = LegacyAddress.fromKey(params, key)
        val stdKey = standardKey(accountIndex, addressIndex)
            ?: return@withContext BtcSweepResult(false, fromAddress = from.toString(), message = "Standard address unavailable")
        val to = SegwitAddress.fromKey(params, stdKey)
        try {
            val utxos = fetchUtxos(from.toString())
            val total = utxos.sumOf { it.valueSat }
            val fee = ((utxos.size * VB_P2PKH_INPUT + VB_OUTPUT + VB_OVERHEAD) * feeRateOrFallback())
                .coerceAtLeast(MIN_SWEEP_FEE_SAT)
            val amount = total - fee
            if (utxos.isEmpty() || amount <= DUST_SAT) return@withContext BtcSweepResult(
                false, from.toString(), to.toString(), message = "Balance too low to cover network fee")
            val rawHex = buildSigned(key, from, utxos, listOf(to to amount))
            Log.d(TAG, "BTC sweep[dryRun=$dryRun]: ${from.toString().take(6)}… → ${to.toString().take(6)}… ${amount}sat")
            if (dryRun) BtcSweepResult(true, from.toString(), to.toString(), amount,
                rawTxHex = rawHex, broadcasted = false, message = "Constructed (not broadcast)")
            else {
                val br = broadcast(rawHex)
                BtcSweepResult(br.success, from.toString(), to.toString(), amount, br.txId, rawHex, br.success, br.message)
            }
        } catch (e: Exception) {
            BtcSweepResult(false, from.toString(), to.toString(), message = e.message ?: "Bitcoin sweep failed")
        }
    }

    // ── Building, signing, broadcasting ──────────────────────────────────────

    private suspend fun feeRateOrFallback(): Long =
        try { getFeeEstimate().normalSatPerVbyte } catch (e: Exception) { FALLBACK_SAT_PER_VB }

    /**
     * All outputs and inputs go in before any signature: SIGHASH_ALL covers every output and every
     * input's outpoint. P2PKH inputs get a scriptSig, P2WPKH inputs a witness (BIP-143).
     */
    private fun buildSigned(key: ECKey, from: Address, inputs: List<Utxo>, outputs: List<Pair<Address, Long>>): String {
        val tx = Transaction(params)
        outputs.forEach { (addr, sat) -> tx.addOutput(Coin.valueOf(sat), addr) }
        for (u in inputs) {
            val outPoint = TransactionOutPoint(params, u.vout.toLong(), Sha256Hash.wrap(u.txid))
            tx.addInput(TransactionInput(params, tx, byteArrayOf(), outPoint, Coin.valueOf(u.valueSat)))
        }
        val segwit = from is SegwitAddress
        val scriptCode = ScriptBuilder.createP2PKHOutputScript(key)
        inputs.forEachIndexed { i, u ->
            val input = tx.getInput(i.toLong())
            if (segwit) {
                val sig = tx.calculateWitnessSignature(i, key, scriptCode, Coin.valueOf(u.valueSat), Transaction.SigHash.ALL, false)
                input.witness = TransactionWitness.redeemP2WPKH(sig, key)
            } else {
                val sig = tx.calculateSignature(i, key, scriptCode, Transaction.SigHash.ALL, false)
                input.scriptSig = ScriptBuilder.createInputScript(sig, key)
            }
        }
        return Utils.HEX.encode(tx.bitcoinSerialize())
    }

    /** POST /api/tx with the raw hex; the answer body is the txid. */
    private fun broadcast(rawTxHex: String): BtcTxResult = try {
        val request = Request.Builder()
            .url("$apiBaseUrl/api/tx")
            .post(rawTxHex.toRequestBody("text/plain".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty().trim()
            if (resp.isSuccessful) BtcTxResult(true, txId = body)
            else BtcTxResult(false, message = body.ifEmpty { "HTTP ${resp.code}" })
        }
    } catch (e: Exception) {
        BtcTxResult(false, message = e.message ?: "Broadcast error")
    }

    private fun get(url: String): String {
        val request = Request.Builder().url(url).get().addHeader("Accept", "application/json").build()
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} for $url")
            return resp.body?.string() ?: error("empty body for $url")
        }
    }
}
