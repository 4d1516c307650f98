/*
 * UI tests under Robolectric that walk the app as a new user would, through AppDriver and a
 * compose rule that starts no activity by itself. Each test launches the app, gets past the first
 * run and clicks through to one feature. Chain and exchange hosts are replaced by
 * HttpsTunnelServer or ExchangeTestRig, whose lambdas pick a reply by path, body or JSON-RPC
 * method. The send tests record every posted body in sent and check the signed transaction once
 * the server is closed. Process-wide state, such as the per-app locale, is reset in finally blocks
 * so later tests start from the defaults.
 */
package org.callavia.phoneos

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import java.math.BigInteger
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.bitcoinj.core.Base58
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.callavia.phoneos.wallet.importFromPrivateKey
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import org.web3j.crypto.ECDSASignature
import org.web3j.crypto.Hash
import org.web3j.crypto.Sign
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

/** Faults a new user met going through the app from its start. */
@RunWith(RobolectricTestRunner::class)
class FirstUseTest {

    /**
     * An empty rule starts no activity: driver.launch() does that, and the rule only finds and
     * drives whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The driver and the rule share one composition, so helpers here can mix driver calls with
     * direct compose node queries.
     */
    private val driver = AppDriver(compose)
    /**
     * The application as the app's own class, so tests can reach its walletManager and its
     * resources.
     */
    private val app get() = driver.app as CallaViaApp

    /**
     * Runs after every test, pass or fail, so no app instance carries over into the next test.
     */
    @After
    fun closeApp() = driver.close()

    /**
     * Resource strings are looked up at run time, so these tests follow whatever text the
     * resources hold.
     */
    private fun s(id: Int) = app.getString(id)

    /** The first run, then the first-launch gate's new wallet at account 0, binding left for later. */
    private fun startWithGateWallet() {
        // The gate steps must come in this order: each waitFor holds until the previous click has
        // brought up the next dialog.
        driver.launch()
        driver.passFirstRun()
        driver.waitFor(s(R.string.first_launch_dialog_title))
        driver.click(s(R.string.first_launch_dialog_confirm))
        driver.waitFor(s(R.string.first_launch_choose_bind_title))
        driver.click(s(R.string.first_launch_choose_bind_later))
    }

    /**
     * Text fields are counted in composition order: 0 is the first field with a set-text action.
     * Replacement clears any earlier text, so a field can be typed into again.
     */
    private fun type(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    /**
     * Fails with the latest toast and the visible texts, so a wrong message is told apart from no
     * message at all.
     */
    private fun waitForToast(text: String) = try {
        // A toast posted to the main looper is shown once Robolectric's paused looper runs it.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }
    } catch (e: ComposeTimeoutException) {
        // Keeps the timeout as the cause, so the wait that ran out still shows in the stack trace.
        throw AssertionError("no toast \"$text\"; the last is \"${ShadowToast.getTextOfLatestToast()}\", the screen shows ${driver.texts()}", e)
    }

    @Test
    fun `Simplified Chinese picked on the first run gives the app's own strings in Chinese from the onboarding on`() {
        try {
            driver.launch()
            driver.waitFor("Simplified Chinese")
            driver.click("Simplified Chinese")
            driver.click("Continue")
            driver.waitFor("跳过", 5_000)
            driver.click("跳过")
            driver.waitFor("进入")
            driver.click("进入")
            driver.waitFor("交易")
            driver.click("我的")
            driver.waitFor("总资产（CNY）")
        } finally {
            // The per-app locale is a static of the JVM: later tests start without one.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    /**
     * Imports the standard BIP-39 test phrase into the Imported view and checks that account 0,
     * made by the gate, keeps its address.
     */
    @Test
    fun `an imported phrase gets a free account and shows in the Imported view, the gate's wallet stays`() {
        startWithGateWallet()
        val gateWallet = app.walletManager.getWalletAddress(0)
        driver.click(s(R.string.nav_node))
        driver.click(s(R.string.eco_mode_imported))
        driver.waitFor(s(R.string.eco_imported_empty_title))
        driver.click(s(R.string.mcw_import_wallet))
        // Two words are not a valid phrase, so the import must refuse it with the invalid-mnemonic
        // toast before the valid phrase is tried.
        type(0, "abandon abandon")
        driver.click(s(R.string.wallet_action_import))
        waitForToast(s(R.string.walletvm_err_invalid_mnemonic))

        // Eleven "abandon" plus "about" makes twelve words with a valid checksum. Its first
        // Ethereum address is the one awaited next.
        type(0, "abandon ".repeat(11) + "about")
        driver.click(s(R.string.wallet_action_import))
        driver.waitFor("0x9858effd232b4033e47d90003d41ec34ecaeda94")
        // Compared with the address read before the import: the import must not take account 0.
        assertEquals(gateWallet, app.walletManager.getWalletAddress(0))
    }

    @Test
    fun `a PIN backup restores, after a wrong PIN is refused`() {
        startWithGateWallet()
        driver.click(s(R.string.nav_mine))
        driver.click(s(R.string.account_menu_title))
        // The export entry can sit below the fold, so it is scrolled into view before the click.
        // onFirst takes the first of any nodes that share the label.
        compose.onAllNodesWithText(s(R.string.account_menu_export_mnemonic)).onFirst().performScrollTo().performClick()
        driver.waitFor("Create Encrypted Backup")
        type(0, "barpin77")
        type(1, "barpin77")
        driver.click("Create Encrypted Backup")
        driver.waitFor("Backup created successfully")
        // The backup string is the text node just after its label. If the label is missing,
        // indexOf gives -1 and this reads the first text on screen.
        val payload = driver.texts().let { it[it.indexOf("Backup data (save securely):") + 1] }

        driver.click("Restore")
        // Field 0 takes the payload and field 1 the PIN. Field 1 is typed again after the refusal,
        // and field 0 keeps the payload.
        type(0, payload)
        type(1, "wrongpin9")
        compose.onAllNodesWithText("Restore Wallet").onFirst().performScrollTo().performClick()
        driver.waitFor("Restore failed — wrong PIN or corrupted backup")
        type(1, "barpin77")
        compose.onAllNodesWithText("Restore Wallet").onFirst().performScrollTo().performClick()
        // Success is shown with the address of account 0, so the restore must give back the same
        // wallet the backup came from.
        driver.waitFor("Wallet restored: ${app.walletManager.getWalletAddress(0)}")
    }

    @Test
    fun `the friend request's answer is toasted and the friend list keeps working`() {
        // The wallet exists before the launch, so the test starts with a known private key at
        // account 0.
        runBlocking { app.walletManager.importFromPrivateKey(ExchangeTestRig.PRIVATE_KEY, 0) }
        driver.launch()
        driver.passFirstRun()
        driver.click(s(R.string.nav_social))
        driver.click(s(R.string.smile_tab_friends))
        driver.click(s(R.string.friend_requests))
        compose.onAllNodesWithContentDescription(s(R.string.add_friend)).onFirst().performClick()
        // Field 1 is the second text field of the add-friend dialog.
        type(1, "12345")
        driver.click("Send Request")
        // No IM session on this device: the request's failure is what is told.
        waitForToast("未登录 IM")

        // Opening the dialog a second time shows that the failed request left the friend list
        // screen working.
        compose.onAllNodesWithContentDescription(s(R.string.add_friend)).onFirst().performClick()
        driver.waitFor("Send Request")
    }

    @Test
    fun `the ProAI tab shows the user's agent, and its stats on a tap`() {
        val rig = ExchangeTestRig()
        try {
            rig.importWallet()
            rig.authManager.saveTokens("token-24", "refresh-24", 24)
            // The agent, airdrop and invite endpoints are answered by path. The stats line built
            // at the end takes its figures from these bodies.
            rig.on("GET", "/prozuul/aiChat/agent/me", ok("""{"level_label":"Scout","agent_level":3,"xp":120,"today_chats_used":4,"daily_chat_limit":50,"probe_balance":7.5}"""))
            rig.on("GET", "/prozuul/aiChat/airdrop/balance", ok("""{"available":12.5}"""))
            rig.on("GET", "/prozuul/aiChat/invite/stats", ok("""{"total_invited":6}"""))
            driver.launch()
            driver.passFirstRun()
            driver.click(s(R.string.nav_proai))
            driver.waitFor(app.getString(R.string.proai_agent_title_fmt, "Scout", 3))

            driver.click(app.getString(R.string.proai_agent_title_fmt, "Scout", 3))
            // probe_balance 7.5 is shown as the string "7.5", so the stats format is fed a string
            // in that slot, not a number.
            driver.waitFor(app.getString(R.string.proai_agent_stats_fmt, 120, 4, 50, "7.5"))
            driver.waitFor(app.getString(R.string.proai_agent_rewards_fmt, "12.5", 6))
        } finally {
            rig.shutdown()
        }
    }

    @Test
    fun `the wallet home reads Bitcoin, Tron and Solana from their hosts, and offers the legacy sweep`() {
        // The lambda answers every https request made while the block runs. use closes the server
        // when the block ends, even on failure.
        HttpsTunnelServer { request ->
            val path = request.path.orEmpty()
            val body = request.body.readUtf8()
            // The branches are tried in order. An address path starting with "1", the form of a
            // legacy Bitcoin address, gets 150000 satoshis; any other address gets none.
            when {
                path.startsWith("/api/address/1") -> MockResponse().setBody("""{"chain_stats":{"funded_txo_sum":150000,"spent_txo_sum":0}}""")
                path.startsWith("/api/address/") -> MockResponse().setBody("""{"chain_stats":{"funded_txo_sum":0,"spent_txo_sum":0}}""")
                path == "/wallet/getaccount" -> MockResponse().setBody("""{"balance":1234567}""")
                // Solana requests are told apart by the JSON-RPC method in the body: 1500000000
                // lamports at 10^9 per SOL is shown as 1.5.
                body.contains(""""method":"getBalance"""") -> MockResponse().setBody("""{"jsonrpc":"2.0","id":1,"result":{"value":1500000000}}""")
                body.contains(""""method":"getTokenAccountsByOwner"""") -> MockResponse().setBody("""{"jsonrpc":"2.0","id":1,"result":{"value":[]}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }.use {
            startWithGateWallet()
            driver.click(s(R.string.nav_node))
            // 150000 satoshis at 10^8 per BTC is 0.0015 BTC, the amount the banner offers to
            // sweep.
            driver.waitFor(app.getString(R.string.sweep_banner_body_fmt, "0.0015", "BTC"), 60_000)
            driver.waitFor("2.469134")
            driver.waitFor("1.5")
            compose.onAllNodesWithText(s(R.string.sweep_banner_cta)).onFirst().performScrollTo().performClick()
            // The confirm line shows what arrives after the sweep, which is less than the 0.0015
            // the banner offered.
            driver.waitFor(s(R.string.sweep_confirm_receive) + " 0.00149 BTC")
        }
    }

    /** The bodies that the local chain hosts got, by JSON-RPC method or, for other posts, by path. */
    private val sent: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())

    /** Every chain host on this machine: [answer] gets the JSON-RPC method or the path and gives the body; null is a 404. */
    private fun chains(answer: (String) -> String?) = HttpsTunnelServer { request ->
        val body = request.body.readUtf8()
        // A body that is not JSON, or has no method field (a GET has no body at all), is keyed by
        // the request path.
        val at = runCatching { JSONObject(body).getString("method") }.getOrElse { request.path.orEmpty() }
        sent[at] = body
        answer(at)?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
    }

    /**
     * Wraps a raw JSON result in a JSON-RPC 2.0 reply with id 1.
     */
    private fun rpc(result: String) = """{"jsonrpc":"2.0","id":1,"result":$result}"""

    /** From the wallet home: [symbol]'s asset page (once its one chain holds all of it), Send, and [amount] to [to], confirmed once the page takes it. */
    private fun send(symbol: String, to: String, amount: String, sentAs: String) {
        // Assets can take long to load from the chain hosts, so the first wait allows 60 seconds.
        driver.waitFor(symbol, 60_000)
        compose.onAllNodesWithText(symbol).onFirst().performScrollTo().performClick()
        driver.waitFor("100.0%")
        driver.click(s(R.string.assetdetail_action_send))
        type(0, to)
        type(1, amount)
        // Formatting the confirm label with an empty amount and cutting it before " (" leaves its
        // fixed words, which are matched as a substring of the live label.
        val confirm = compose.onNode(hasText(app.getString(R.string.send_confirm_send_fmt, "").substringBefore(" ("), substring = true))
        // The button counts as enabled only once the page has accepted the amount and address.
        // Until then assertIsEnabled throws, and runCatching turns that into false.
        compose.waitUntil(60_000) { runCatching { confirm.assertIsEnabled() }.isSuccess }
        // A phone without biometrics or a screen lock: the wallet's sign gate lets the send through (no prompt to answer).
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        confirm.performClick()
        // The send is done when the host has received the request under the key sentAs.
        compose.waitUntil(30_000) { sentAs in sent }
    }

    @Test
    fun `a TRX send from its asset page carries the recovery id of its owner's key`() {
        // Lazy, so the key is read only once the host asks for a transaction, after
        // startWithGateWallet has made the wallet.
        val key by lazy { runBlocking { app.walletManager.getStandardTronKeyPair(0, 0)!! } }
        // Raw data whose signature recovers with id 1: a fixed 0 would name another key.
        val raw by lazy {
            (0..255).map { "0a02%02x".format(it) }
                .first { Sign.signMessage(Hash.sha256(Numeric.hexStringToByteArray(it)), key, false).v[0] == 28.toByte() }
        }
        // TRX balance, transaction creation and broadcast are answered by path. createtransaction
        // returns the raw data searched for above.
        chains { at ->
            when (at) {
                "/wallet/getaccount" -> """{"balance":5000000}"""
                "/wallet/createtransaction" -> """{"txID":"${"ab".repeat(32)}","raw_data_hex":"$raw"}"""
                "/wallet/broadcasttransaction" -> """{"result":true}"""
                else -> null
            }
        }.use {
            startWithGateWallet()
            driver.click(s(R.string.nav_node))
            // A Tron-form address: version byte 0x41 and a 20-byte body, Base58 with checksum.
            send("TRX", Base58.encodeChecked(0x41, ByteArray(20) { 7 }), "1", "/wallet/broadcasttransaction")
        }
        // The broadcast body carries a 65-byte signature: r in bytes 0 to 31, s in 32 to 63, and
        // the recovery id in byte 64.
        val sig = Numeric.hexStringToByteArray(JSONObject(sent.getValue("/wallet/broadcasttransaction")).getJSONArray("signature").getString(0))
        val signature = ECDSASignature(BigInteger(1, sig.copyOfRange(0, 32)), BigInteger(1, sig.copyOfRange(32, 64)))
        // Recovery with the sent id must give back the owner's public key. Because the raw data
        // was chosen so that the id is 1, a signer that always sent 0 would fail here.
        assertEquals(key.publicKey, Sign.recoverFromSignature(sig[64].toInt(), signature, Hash.sha256(Numeric.hexStringToByteArray(raw))))
    }

    @Test
    fun `SOL is sent from its asset page`() {
        // The Solana host is answered by JSON-RPC method. The blockhash is any 32 bytes in Base58,
        // and the balance is 1.5 SOL.
        chains { at ->
            when (at) {
                "getBalance" -> rpc("""{"value":1500000000}""")
                "getTokenAccountsByOwner" -> rpc("""{"value":[]}""")
                "getLatestBlockhash" -> rpc("""{"value":{"blockhash":"${Base58.encode(ByteArray(32) { 3 })}","lastValidBlockHeight":9}}""")
                "sendTransaction" -> rpc("\"5sig\"")
                else -> null
            }
        }.use {
            startWithGateWallet()
            driver.click(s(R.string.nav_node))
            // The recipient is 32 bytes in Base58, the length of a Solana public key.
            send("SOL", Base58.encode(ByteArray(32) { 9 }), "0.5", "sendTransaction")
        }
    }

    @Test
    fun `a send from the Imported view is signed by the wallet it shows`() {
        chains { at ->
            when (at) {
                "eth_getBalance" -> rpc("\"0xde0b6b3a7640000\"")
                "eth_getTransactionCount" -> rpc("\"0x1\"")
                "eth_gasPrice" -> rpc("\"0x3b9aca00\"")
                "eth_sendRawTransaction" -> rpc("\"0x${"cd".repeat(32)}\"")
                else -> null
            }
        }.use {
            // The same BIP-39 test phrase as in the import test is brought in through the Imported
            // view, whose address is then awaited.
            startWithGateWallet()
            driver.click(s(R.string.nav_node))
            driver.click(s(R.string.eco_mode_imported))
            driver.waitFor(s(R.string.mcw_import_wallet))
            driver.click(s(R.string.mcw_import_wallet))
            type(0, "abandon ".repeat(11) + "about")
            driver.click(s(R.string.wallet_action_import))
            driver.waitFor("0x9858effd232b4033e47d90003d41ec34ecaeda94")
            // The recipient is a 20-byte Ethereum address.
            send("PRO", "0x" + "22".repeat(20), "0.25", "eth_sendRawTransaction")
        }
        val raw = JSONObject(sent.getValue("eth_sendRawTransaction")).getJSONArray("params").getString(0)
        // The sender recovered from the raw signed transaction must be the imported wallet shown
        // in the view, not the gate's wallet at account 0.
        assertEquals("0x9858effd232b4033e47d90003d41ec34ecaeda94", (TransactionDecoder.decode(raw) as SignedRawTransaction).from)
    }
}
