/*
 * Tests the WalletConnect manager and view model without a relay: proposals and session requests
 * are fed straight into the manager's callbacks, and every event it emits is collected into a
 * list. The fields build, in declaration order, the rig, an imported wallet, the manager
 * initialised with the application, the view model over it and the event collector. The session
 * helper proposes the app chain, approves it through the view model and returns the new topic. The
 * rest of the tests send requests on that topic. The pure PersonalSignAnalyzer classification is
 * also checked. Every open session is disconnected before the rig shuts down.
 */
package org.callavia.phoneos.dapp

import android.app.Application
import android.os.Looper
import com.reown.walletkit.client.Wallet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.dapp.walletconnect.PersonalSignAnalyzer
import org.callavia.phoneos.dapp.walletconnect.WalletConnectManager
import org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel
import org.callavia.phoneos.dapp.walletconnect.WcEvent
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.wallet.data.WalletRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class WalletConnectTest {

    private val rig = ExchangeTestRig()
    /**
     * Imported before the manager is built; personal_sign requests name it, and recovered
     * signatures are compared against it.
     */
    private val address = rig.importWallet()
    private val manager = WalletConnectManager(rig.context, WalletRepository(rig.context, KeyStoreManager(), rig.walletManager))
        .apply { init(rig.context as Application) }
    private val vm = WalletConnectViewModel(rig.context, manager)
    /**
     * Everything the manager emitted, in order; tests read events.last() for the newest outcome.
     */
    private val events = mutableListOf<WcEvent>()
    /**
     * A VALID verify context for dapp.example, passed with every proposal and request.
     */
    private val verify = Wallet.Model.VerifyContext("https://dapp.example", Wallet.Model.Validation.VALID, false)

    init {
        // Starting UNDISPATCHED on Main.immediate subscribes before any test step runs, so no
        // event emitted later is missed.
        CoroutineScope(Dispatchers.Main.immediate).launch(start = CoroutineStart.UNDISPATCHED) { manager.events.collect { events += it } }
    }

    /**
     * Each required namespace asks for personal_sign and accountsChanged on the given chains; the
     * pairing topic and proposer key are fixed hex strings of 32 bytes.
     */
    private fun proposal(vararg required: Pair<String, List<String>>) = Wallet.Model.SessionProposal(
        pairingTopic = "ab".repeat(32), name = "Test DApp", description = "", url = "https://dapp.example", icons = emptyList(),
        proposerPublicKey = "cd".repeat(32),
        requiredNamespaces = required.associate { (ns, chains) -> ns to Wallet.Model.Namespace.Proposal(chains, listOf("personal_sign"), listOf("accountsChanged")) },
        optionalNamespaces = emptyMap(),
    )

    /** A session approved through the view model, as a DApp's proposal arriving over the relay would start it. */
    private fun session(): String {
        manager.onSessionProposal(proposal("eip155" to listOf("eip155:8004")), verify)
        vm.approveProposal()
        // single() also asserts that exactly one session exists after approval.
        return manager.sessions.value.single().topic
    }

    /**
     * Every request uses JSON-RPC id 1 on chain eip155:8004 and is delivered as if it came from
     * the relay.
     */
    private fun request(topic: String, method: String, params: String) = manager.onSessionRequest(
        Wallet.Model.SessionRequest(topic, "eip155:8004", null, Wallet.Model.SessionRequest.JSONRPCRequest(1, method, params)), verify,
    )

    /**
     * Runs the check first, idles the main looper, then sleeps 10 ms between tries; throws
     * IllegalStateException "timed out" after 5 seconds.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @After
    fun tearDown() {
        // Disconnects every session a test left open.
        manager.sessions.value.forEach { manager.disconnectSession(it.topic) }
        rig.shutdown()
    }

    @Test
    fun pairingChecksTheUriAndReportsTheOutcome() {
        vm.onUriChange("https://not-walletconnect.example")
        // A non-wc link is refused before pairing starts, so the toast is set when pair returns.
        vm.pair()
        assertEquals("Invalid WalletConnect link", vm.uiState.value.toast)

        // A wc: URI without a symKey fails during pairing; the failure is reported in the toast
        // and the pairing flag is cleared.
        vm.pairFromQr("wc:1234@2?relay-protocol=irn")
        assertTrue(vm.uiState.value.toast!!.startsWith("Pairing failed: Malformed"))
        assertFalse(vm.uiState.value.pairing)

        // 32 bytes 100 to 131 written as two hex digits each give a 64-digit topic.
        val topic = (0 until 32).joinToString("") { "%02x".format(it + 100) }
        // Spaces at both ends of the input do not stop pairing.
        vm.onUriChange(" wc:$topic@2?relay-protocol=irn&symKey=${"0f".repeat(32)} ")
        vm.pair()
        assertEquals("Paired successfully", vm.uiState.value.toast)
        // A successful pairing clears the input field.
        assertEquals("", vm.uiState.value.pairUriInput)
        assertTrue(events.any { it is WcEvent.PairSuccess })
    }

    @Test
    fun proposalIsApprovedForTheAppChainOrRefused() {
        // A non-EVM proposal still becomes pending with its verify context; the refusal comes only
        // when it is approved.
        manager.onSessionProposal(proposal("cosmos" to listOf("cosmos:hub")), verify)
        assertNotNull(vm.uiState.value.pendingProposal)
        assertEquals(verify, vm.uiState.value.pendingVerify)
        vm.approveProposal()
        assertEquals(WcEvent.Error("Only EVM (eip155) chains are supported, not cosmos"), events.last())
        // The refused proposal is cleared, not left pending.
        assertNull(vm.uiState.value.pendingProposal)

        // An EVM proposal on a chain other than eip155:8004 is refused with the chain listed.
        manager.onSessionProposal(proposal("eip155" to listOf("eip155:1")), verify)
        vm.approveProposal()
        assertEquals(WcEvent.Error("Unsupported chains: eip155:1"), events.last())

        session()
        assertEquals(WcEvent.SessionApproved("Test DApp"), events.last())
        assertEquals(1, vm.uiState.value.sessions.size)
    }

    @Test
    fun personalSignRequestIsSignedUnlessItsRiskIsUnconfirmed() = runBlocking {
        val topic = session()
        // Hex-encoded message text naming setApprovalForAll, which the analyzer treats as needing
        // explicit consent.
        val risky = Numeric.toHexString("setApprovalForAll(0xdead, true)".toByteArray())
        request(topic, "personal_sign", """["$risky","$address"]""")
        assertTrue(vm.uiState.value.pendingSignAnalysis!!.requireExplicitConsent)
        // Without consent, approving only shows a toast; the request stays pending.
        vm.approveCurrentRequest()
        assertNotNull(vm.uiState.value.toast)
        assertNotNull(manager.pendingRequest.value)
        vm.setSignRiskConsented(true)
        vm.approveCurrentRequest()
        // Once consent is given, approval signs and clears the pending request asynchronously,
        // hence the wait.
        waitFor { manager.pendingRequest.value == null }

        // A transaction request with an empty object is approved and cleared at once, without any
        // Error event.
        request(topic, "eth_sendTransaction", "[{}]")
        vm.approveCurrentRequest()
        assertNull(manager.pendingRequest.value)
        assertFalse(events.any { it is WcEvent.Error })

        // signPersonal takes the hex message and returns a 65-byte hex signature, or null.
        val signature = Numeric.hexStringToByteArray(manager.signPersonal(Numeric.toHexString("hi".toByteArray()))!!)
        // r is bytes 0 to 31, s bytes 32 to 63 and v byte 64; the recovered address must be the
        // imported wallet's.
        val key = Sign.signedPrefixedMessageToKey("hi".toByteArray(), Sign.SignatureData(signature[64], signature.copyOfRange(0, 32), signature.copyOfRange(32, 64)))
        assertEquals(address.lowercase(), "0x" + Keys.getAddress(key))
    }

    @Test
    fun signMessagesAreSortedByRisk() {
        // The analyzer takes hex-encoded text here and raw text below; both are classified.
        val plain = PersonalSignAnalyzer.analyze(Numeric.toHexString("Hello from the DApp".toByteArray()))
        assertEquals(PersonalSignAnalyzer.RiskLevel.PLAIN_TEXT, plain.level)
        assertFalse(plain.requireExplicitConsent)
        // An approve-all message is both in the APPROVE_ALL category and at CRITICAL level.
        val approveAll = PersonalSignAnalyzer.analyze("setApprovalForAll(0xdead, true)")
        assertEquals(PersonalSignAnalyzer.Category.APPROVE_ALL, approveAll.category)
        assertEquals(PersonalSignAnalyzer.RiskLevel.CRITICAL, approveAll.level)
    }

    @Test
    fun disconnectRemovesTheSession() {
        val topic = session()
        vm.disconnect(topic)
        // The view model's session list follows the manager once the session is disconnected.
        assertTrue(vm.uiState.value.sessions.isEmpty())
    }
}
