/*
 * Tests the in-app DApp browser's view model and its WebView screen under Robolectric. The view
 * model gets a wallet repository over the test rig and an RPC client routed to a local mock
 * server, and every JS command it emits is gathered into one list. Tests call handleJsRequest as
 * the page's injected provider would. They then poll that list for the matching _resolveRequest or
 * _rejectRequest call. One test mounts the Compose screen and drives the WebView's client
 * callbacks through its Robolectric shadow to check navigation, progress, title and which URLs are
 * kept out.
 */
package org.callavia.phoneos.dapp

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.dapp.ui.DAppWebViewScreen
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.testing.RpcDispatcher
import org.callavia.phoneos.testing.routedClient
import org.callavia.phoneos.wallet.data.WalletRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class DAppBrowserTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Supplies the context and wallet manager for the repository and importWallet for tests that
     * need an address; shut down after each test.
     */
    private val rig = ExchangeTestRig()
    /**
     * Local HTTP server the view model's RPC client is routed to; only the forwarding test gives
     * it a dispatcher.
     */
    private val rpc = MockWebServer()
    /**
     * Every JS string the view model emitted, in order; the collector appends and awaitJs reads,
     * so both lock on the list.
     */
    private val js = mutableListOf<String>()

    /** The browser's view model as the component builds it, its RPC client sent to [rpc]; JS replies land in [js]. */
    private fun browser(page: String = "https://dapp.example/app"): DAppViewModel {
        // The view model is built the same way for every test; tests that need a wallet import it
        // before calling this.
        val vm = DAppViewModel(WalletRepository(rig.context, KeyStoreManager(), rig.walletManager), rpc.routedClient())
        // Starting UNDISPATCHED on Main.immediate subscribes the collector before onPageStarted
        // runs, so commands emitted from here on reach js; the coroutine is never cancelled and
        // lives as long as the test.
        CoroutineScope(Dispatchers.Main.immediate).launch(start = CoroutineStart.UNDISPATCHED) { vm.jsCommands.collect { synchronized(js) { js += it } } }
        // Sets the page the requests belong to; with the default URL the connection prompt names
        // the domain dapp.example.
        vm.onPageStarted(page)
        return vm
    }

    /**
     * Polls for up to 5 seconds and idles the main looper each round so posted work runs, then
     * returns the first collected string containing fragment. On timeout it throws with everything
     * collected. Because the first match wins, callers pass a fragment with the request id, such
     * as "_resolveRequest(2,".
     */
    private fun awaitJs(fragment: String): String {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            synchronized(js) { js.firstOrNull { it.contains(fragment) } }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no JS with $fragment in $js")
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null if there is
     * none.
     */
    private fun ViewGroup.findWebView(): WebView? = (0 until childCount).asSequence().map { getChildAt(it) }
        .firstNotNullOfOrNull { it as? WebView ?: (it as? ViewGroup)?.findWebView() }

    @After
    fun tearDown() {
        rpc.shutdown()
        rig.shutdown()
    }

    @Test
    fun pageEventsDriveTheChromeAndBlockedSchemesStayOut() {
        val vm = browser()
        vm.navigateTo("swap.example")
        assertEquals("https://swap.example", vm.uiState.value.currentUrl)
        // Plain http, even to localhost, leaves securityInfo false.
        vm.navigateTo("http://localhost:8080/a")
        assertFalse(vm.uiState.value.securityInfo)
        // Text that is not a URL becomes a search query, with the space encoded as "+".
        vm.navigateTo("cheap tokens")
        assertTrue(vm.uiState.value.currentUrl.endsWith("?q=cheap+tokens"))

        // The screen loads the URL passed here, not the ones navigated to above, as lastLoadedUrl
        // shows.
        compose.setContent { DAppWebViewScreen("https://dapp.example/app", "Start", onBack = {}, viewModel = vm) }
        compose.waitForIdle()
        val web = (compose.activity.window.decorView as ViewGroup).findWebView()!!
        val shadow = shadowOf(web)
        assertEquals("https://dapp.example/app", shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("ProbePhoneBridge"))
        assertTrue(web.settings.userAgentString.endsWith(" ProbePhone/4.15.0"))

        // Calling the client's callback by hand stands in for a real page load; the provider
        // script must be evaluated at page start.
        shadow.webViewClient.onPageStarted(web, "https://pool.example/x", null)
        assertTrue(shadow.lastEvaluatedJavascript.contains("__probePhoneEthereumInstalled"))
        shadow.webChromeClient.onProgressChanged(web, 42)
        shadow.webChromeClient.onReceivedTitle(web, "Pool")
        assertEquals(42, vm.uiState.value.loadingProgress)
        // Both the page title and the host of the started URL are on screen.
        compose.onNodeWithText("Pool").assertExists()
        compose.onNodeWithText("pool.example").assertExists()
        shadow.webViewClient.onPageFinished(web, "https://pool.example/x")
        assertFalse(vm.uiState.value.isLoading)

        // A main-frame GET with a gesture, so only the URL differs between the checks below.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A true result keeps the WebView from loading the URL: file: is blocked, https passes and
        // http to localhost passes. A host that merely begins with "localhost." is still plain
        // http to another host and is blocked.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request("file:///etc/hosts")))
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://pool.example/next")))
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request("http://localhost:8080/a")))
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request("http://localhost.pool.example/")))
    }

    @Test
    fun requestAccountsAsksOnceThenAnswersTheConnectedDomain() {
        // Before any wallet is imported, the request is rejected rather than prompting.
        val noWallet = browser()
        noWallet.handleJsRequest(1, "eth_requestAccounts", "[]")
        assertTrue(awaitJs("_rejectRequest(1,").contains("No wallet available"))

        val address = rig.importWallet()
        val vm = browser()
        // Not yet connected: eth_accounts answers with an empty list and does not prompt.
        vm.handleJsRequest(2, "eth_accounts", "[]")
        assertTrue(awaitJs("_resolveRequest(2,").contains("[]"))
        vm.handleJsRequest(3, "eth_requestAccounts", "[]")
        // eth_requestAccounts does not answer at once; it parks a connection request for the
        // page's domain until the user decides.
        assertEquals("dapp.example", vm.uiState.value.pendingConnectionRequest?.domain)
        vm.approveConnection()
        assertTrue(awaitJs("_resolveRequest(3,").contains("['$address']"))
        // Approval also emits an accountsChanged event carrying the address.
        assertTrue(awaitJs("accountsChanged").contains(address))
        vm.handleJsRequest(4, "eth_accounts", "[]")
        assertTrue(awaitJs("_resolveRequest(4,").contains("['$address']"))
        vm.handleJsRequest(5, "eth_chainId", "[]")
        // 0x1f44 is 8004, the app's chain id.
        assertTrue(awaitJs("_resolveRequest(5,").contains("'0x1f44'"))
    }

    @Test
    fun sendTransactionShowsTheAmountInPROBEAndRejectsOnRefusal() {
        val vm = browser()
        // The value 0xde0b6b3a7640000 is 10^18 wei and gas 0x5208 is 21000; no wallet is imported,
        // yet the request is still shown for confirmation.
        vm.handleJsRequest(6, "eth_sendTransaction", """[{"from":"0x1","to":"0x2222222222222222222222222222222222222222","value":"0xde0b6b3a7640000","gas":"0x5208"}]""")
        val tx = vm.uiState.value.pendingTransactionRequest!!
        // 10^18 wei shows as 1.0 PROBE; the expected text is formatted the same way, so the
        // decimal separator follows the same locale.
        assertEquals("%.6f PROBE".format(1.0), tx.displayValue)
        assertEquals("21000", tx.estimatedGas)
        vm.rejectTransaction()
        assertNull(vm.uiState.value.pendingTransactionRequest)
        assertTrue(awaitJs("_rejectRequest(6,").contains("User rejected the transaction."))
    }

    @Test
    fun personalSignIsSignedByTheWalletKey() {
        val address = rig.importWallet()
        val vm = browser()
        val message = "Hello DApp"
        // Params are the hex-encoded message followed by the signer's address.
        vm.handleJsRequest(7, "personal_sign", """["${Numeric.toHexString(message.toByteArray())}","$address"]""")
        assertEquals(message, vm.uiState.value.pendingSignRequest?.message)
        vm.approveSign()
        // A 65-byte signature is 130 hex digits; the regex takes it from inside the quoted reply.
        val signature = Regex("'(0x[0-9a-f]{130})'").find(awaitJs("_resolveRequest(7,"))!!.groupValues[1]
        val bytes = Numeric.hexStringToByteArray(signature)
        // The bytes are r (0 to 31), s (32 to 63) and v (64); recovering the key over the prefixed
        // personal message and deriving its address proves the wallet's key signed it.
        val key = Sign.signedPrefixedMessageToKey(message.toByteArray(), Sign.SignatureData(bytes[64], bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64)))
        assertEquals(address.lowercase(), "0x" + Keys.getAddress(key))

        // Some DApps put the address first: the text is still what the user is asked to sign.
        vm.handleJsRequest(8, "personal_sign", """["$address","$message"]""")
        // With the address first, the message is taken as plain text rather than hex-decoded.
        assertEquals(message, vm.uiState.value.pendingSignRequest?.message)
    }

    @Test
    fun onlyTheAppChainCanBeSwitchedTo() {
        val vm = browser()
        // Switching to the app's own chain 0x1f44 succeeds and resolves with null.
        vm.handleJsRequest(8, "wallet_switchEthereumChain", """[{"chainId":"0x1f44"}]""")
        assertTrue(awaitJs("_resolveRequest(8,").contains("null"))
        vm.handleJsRequest(9, "wallet_switchEthereumChain", """[{"chainId":"0x1"}]""")
        // Any other chain id is rejected, and the error names it.
        assertTrue(awaitJs("_rejectRequest(9,").contains("Chain 0x1 is not supported"))
    }

    @Test
    fun otherMethodsAreForwardedToTheChainRpc() {
        // The stub returns a result only for eth_blockNumber; every other method gets null.
        rpc.dispatcher = RpcDispatcher { method, _ -> if (method == "eth_blockNumber") "\"0x10\"" else null }
        val vm = browser()
        vm.handleJsRequest(10, "eth_blockNumber", "[]")
        // Unhandled methods go to the RPC, and the JSON result is passed through to the page as it
        // came back.
        assertTrue(awaitJs("_resolveRequest(10,").contains("\"0x10\""))
        vm.handleJsRequest(11, "eth_getCode", "[]")
        // The test expects a method the stub answers with null to reach the page as a rejection.
        assertTrue(awaitJs("_rejectRequest(11,").contains("rejected"))
        // takeRequest returns the first recorded request, so the path checked is the one
        // eth_blockNumber used.
        assertEquals("/chain/rpc", rpc.takeRequest().path)
    }
}
