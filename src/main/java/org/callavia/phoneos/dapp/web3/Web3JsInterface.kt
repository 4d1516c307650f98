package org.callavia.phoneos.dapp.web3

import android.webkit.JavascriptInterface
import org.callavia.phoneos.dapp.DAppViewModel

/**
 * `@JavascriptInterface` shim for the injected EIP-1193 provider.
 *
 * The inject script (see [Web3InjectScript]) defines `window.ethereum` with a
 * `request({method, params})` method. Internally that calls
 * `ProbePhoneBridge.invoke(id, method, paramsJson)` — a method on this object,
 * which hands the request to [DAppViewModel].
 */
class Web3JsInterface(
    private val viewModel: DAppViewModel
) {

    /**
     * Called from JS when the DApp invokes `ethereum.request(...)`.
     *
     * @param id        Per-page request id, used to correlate the async reply
     * @param method    EIP-1193 method name, e.g. `eth_requestAccounts`, `personal_sign`
     * @param paramsJson JSON-encoded params array as the DApp passed it
     */
    @JavascriptInterface
    fun invoke(id: Int, method: String, paramsJson: String) {
        // Android runs @JavascriptInterface methods on a WebView background thread, not the main
        // thread. The id must be echoed back through _resolveRequest or _rejectRequest, or the
        // page's promise never settles.
        viewModel.handleJsRequest(id, method, paramsJson)
    }
}
