/*
 * Robolectric tests of BitcoinTransactionSigner and WalletSweepService against a routed
 * MockWebServer. A fixed-phrase wallet supplies a legacy address (starting with "1") and a
 * standard bc1q address, and serve maps their balance, UTXO, fee and broadcast URLs to canned
 * JSON. Each broadcast body is kept, then parsed and checked with bitcoinj for inputs, outputs,
 * fee and valid signatures. The sweep test also checks that turning WalletStandardizationManager
 * off stops detecting, planning, signing and sending.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.bitcoinj.core.Address
import org.bitcoinj.core.Coin
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.Utils
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script
import org.bitcoinj.script.ScriptBuilder
import org.callavia.phoneos.wallet.ChainTestKit.json
import org.callavia.phoneos.wallet.ChainTestKit.route
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitcoinTransactionSignerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { start() }
    private val params = MainNetParams.get()
    /**
     * Three distinct 32-byte transaction ids, written as 64 hex characters, for the UTXOs served
     * below.
     */
    private val txid1 = "11".repeat(32)
    private val txid2 = "22".repeat(32)
    private val txid3 = "33".repeat(32)
    /**
     * Raw hex of each transaction posted to the broadcast URL; the dispatcher thread appends to
     * it, so writes are synchronized.
     */
    private val broadcasts = mutableListOf<String>()

    @After
    fun tearDown() = server.shutdown()

    private val std = WalletStandardizationManager(context)
    private val wallet = runBlocking { ChainTestKit.wallet(context) }
    /**
     * The signer uses the standardization switch that the sweep test turns off.
     */
    private val btc = BitcoinTransactionSigner(wallet, OkHttpClient(), std).apply {
        // Trailing slash removed so every request path starts "/btc/api/...", as the routes in
        // serve expect.
        apiBaseUrl = server.url("/btc").toString().trimEnd('/')
    }

    /**
     * Each test builds its own server and route table; any path not listed gets a 404.
     */
    private fun serve(legacy: String) = server.route { req, body ->
        when (req.path) {
            "/btc/api/address/$legacy" -> json("""{"chain_stats":{"funded_txo_sum":90000,"spent_txo_sum":20000}}""")
            "/btc/api/address/$legacy/utxo" -> json("""[{"txid":"$txid1","vout":0,"value":10000},
                {"txid":"$txid2","vout":1,"value":50000},{"txid":"$txid3","vout":2,"value":20000}]""")
            "/btc/api/address/${ChainTestKit.BTC_STANDARD}/utxo" -> json("""[{"txid":"$txid1","vout":3,"value":30000}]""")
            "/btc/api/v1/fees/recommended" -> json("""{"fastestFee":20,"halfHourFee":10,"hourFee":5}""")
            "/btc/api/tx" -> { synchronized(broadcasts) { broadcasts += body }; json("ab".repeat(32)) }
            else -> null
        }
    }

    /** Every input must spend [from]'s output script with a valid signature (or witness). */
    private fun assertSpends(raw: String, from: Address, valueSat: Long = 0L) {
        // Verifies each input against the source address's output script. A legacy P2PKH signature
        // does not cover the spent amount, so 0 works there; a witness signature does, so segwit
        // callers pass the real value.
        val tx = Transaction(params, Utils.HEX.decode(raw))
        val script = ScriptBuilder.createOutputScript(from)
        tx.inputs.forEachIndexed { i, input ->
            input.scriptSig.correctlySpends(tx, i, input.witness, Coin.valueOf(valueSat), script, Script.ALL_VERIFY_FLAGS)
        }
    }

    @Test
    fun addressesBalanceAndLegacySendPickLargestUtxosFirst() = runBlocking {
        val legacy = btc.getBitcoinAddress(0)!!
        serve(legacy)
        assertTrue(legacy.startsWith("1"))
        assertEquals(ChainTestKit.BTC_STANDARD, btc.getBitcoinAddressStandard(0))
        // The balance comes from chain_stats: 90 000 funded − 20 000 spent = 70 000, not from the
        // UTXO list, whose sum is 80 000.
        assertEquals(70000L, btc.getBalanceSat(legacy))

        val to = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4"
        val result = btc.sendBitcoin(to, 55000L, 0)

        assertTrue(result.message, result.success)
        assertEquals("ab".repeat(32), result.txId)
        // Exactly one broadcast happened, and it parses as a full transaction.
        val tx = Transaction(params, Utils.HEX.decode(broadcasts.single()))
        // 50 000 alone cannot pay 55 000; the next largest (20 000) joins, the 10 000 one stays.
        assertEquals(listOf(txid2, txid3), tx.inputs.map { it.outpoint.hash.toString() })
        // Fee at 10 sat/vB: (2 × 148 + 2 × 31 + 11) × 10 = 3 690; change goes back to the legacy address.
        assertEquals(Address.fromString(params, to), tx.outputs[0].scriptPubKey.getToAddress(params))
        assertEquals(55000L, tx.outputs[0].value.value)
        // Change = 70 000 − 55 000 − 3 690 = 11 310 sat.
        assertEquals(70000L - 55000L - 3690L, tx.outputs[1].value.value)
        assertEquals(legacy, tx.outputs[1].scriptPubKey.getToAddress(params).toString())
        assertSpends(broadcasts.single(), Address.fromString(params, legacy))

        // 90 000 exceeds the 80 000 held in UTXOs, so the send fails and nothing is broadcast.
        assertFalse(btc.sendBitcoin(to, 90000L, 0).success)

        // The standard key spends its P2WPKH output with a witness; change returns to bc1q….
        assertTrue(btc.sendBitcoinStandard(to, 20000L, 0).success)
        val segwitTx = Transaction(params, Utils.HEX.decode(broadcasts.last()))
        assertEquals(ChainTestKit.BTC_STANDARD, segwitTx.outputs[1].scriptPubKey.getToAddress(params).toString())
        // The single standard UTXO is worth 30 000, which the witness signature commits to.
        assertSpends(broadcasts.last(), Address.fromString(params, ChainTestKit.BTC_STANDARD), 30000L)
    }

    @Test
    fun sweepThroughTheServiceMovesLegacyCoinsToTheStandardAddress() = runBlocking {
        val legacy = btc.getBitcoinAddress(0)!!
        serve(legacy)
        // The Tron signer is routed to "/tron", which has no routes and so always gets a 404.
        val tron = TronTransactionSigner(wallet, OkHttpClient(), std)
        tron.tronGridUrl = server.url("/tron").toString().trimEnd('/')
        val sweep = WalletSweepService(wallet, btc, tron, std)

        // TronGrid answers 404 here, so only the BTC balance is found.
        val found = sweep.detectLegacyBalances(0).single()
        assertEquals(WalletSweepService.SweepChain.BITCOIN, found.chain)
        assertEquals(ChainTestKit.BTC_STANDARD, found.standardAddress)
        // The plan covers all three legacy UTXOs, 80 000 sat in total.
        val plan = sweep.buildSweepPlan(found, 0)
        // 3 inputs at 10 sat/vB: (3 × 148 + 31 + 11) × 10 = 4 860 sat.
        assertEquals("0.0000486 BTC", plan.feeDisplay)
        assertTrue(plan.executable)

        // Without dryRun = false, executeSweep succeeds but broadcasts nothing.
        val preview = sweep.executeSweep(plan, 0)
        assertTrue(preview.success)
        assertFalse(preview.broadcasted)
        assertTrue(broadcasts.isEmpty())

        val sent = sweep.executeSweep(plan, 0, dryRun = false)
        assertTrue(sent.message, sent.broadcasted)
        val tx = Transaction(params, Utils.HEX.decode(broadcasts.single()))
        assertEquals(3, tx.inputs.size)
        // A sweep has one output and no change: 80 000 − 4 860 = 75 140 sat.
        assertEquals(80000L - 4860L, tx.outputs.single().value.value)
        assertEquals(ChainTestKit.BTC_STANDARD, tx.outputs.single().scriptPubKey.getToAddress(params).toString())
        assertSpends(broadcasts.single(), Address.fromString(params, legacy))

        // With the switch off nothing is detected, planned as executable, signed or sent.
        std.enabled = false
        // The switch is persisted: a new manager reads it as off.
        assertFalse(WalletStandardizationManager(context).enabled)
        assertTrue(sweep.detectLegacyBalances(0).isEmpty())
        assertFalse(sweep.buildSweepPlan(found, 0).executable)
        assertFalse(sweep.executeSweep(plan, 0, dryRun = false).success)
        assertFalse(btc.sendBitcoinStandard("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", 1000L, 0).success)
        // Still only the one sweep broadcast from before the switch was turned off.
        assertEquals(1, broadcasts.size)
    }
}
