/*
 * Bridges a web page's injected Ethereum provider to the local wallet. The page calls
 * handleJsRequest with an id, a method and JSON params. Every outcome goes back as a script on
 * jsCommands that calls window.ethereum._resolveRequest or _rejectRequest with that same id.
 * Chain-id and read-only calls are answered at once or forwarded to a JSON-RPC endpoint. Account
 * access, transactions and signatures wait in DAppUiState as pending requests until the UI calls
 * the matching approve or reject method. Navigation flows the other way: navigateTo emits URLs on
 * navCommands, and page callbacks feed URL, progress and title back into uiState.
 */
package org.callavia.phoneos.dapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigInteger
import java.net.URI
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.wallet.data.WalletRepository
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Convert
import org.web3j.utils.Numeric

// Featured DApp entries.
val FEATURED_DAPPS = listOf(
    DAppEntry("Block Explorer", "https://explorer.example/rydberg", "🔍", "Explore Rydberg Testnet", "Tools"),
    DAppEntry("Uniswap", "https://app.uniswap.org", "🦄", "Decentralized Exchange", "DeFi"),
    DAppEntry("Aave", "https://app.aave.com", "👻", "DeFi Lending Protocol", "DeFi"),
    DAppEntry("OpenSea", "https://opensea.io", "🌊", "NFT Marketplace", "NFT"),
    DAppEntry("1inch", "https://app.1inch.io", "🦢", "DEX Aggregator", "DeFi"),
    DAppEntry("Curve", "https://curve.fi", "📈", "Stablecoin DEX", "DeFi"),
    DAppEntry("Blur", "https://blur.io", "💨", "NFT Marketplace", "NFT"),
    DAppEntry("DeBank", "https://debank.com", "🏦", "DeFi Portfolio Tracker", "Tools"),
)

/**
 * Holds no reference to the page itself. Scripts and URLs take effect only through whoever
 * collects jsCommands and navCommands.
 */
class DAppViewModel @Inject constructor(
    private val walletRepository: WalletRepository,
    private val httpClient: OkHttpClient
) : ViewModel() {

    // Single source of truth for the screen. Every handler changes it through update, which
    // retries on concurrent writes, so no copy is lost.
    private val _uiState = MutableStateFlow(DAppUiState())
    val uiState: StateFlow<DAppUiState> = _uiState.asStateFlow()

    // URLs for the page host to load. With no replay, a URL emitted while nothing collects is
    // dropped; the 5-slot buffer only absorbs bursts for slow collectors.
    private val _navCommands = MutableSharedFlow<String>(extraBufferCapacity = 5)
    val navCommands: SharedFlow<String> = _navCommands.asSharedFlow()

    // Scripts to run in the page. The same drop-when-unsubscribed rule applies, with room for 20
    // queued scripts before emit suspends.
    private val _jsCommands = MutableSharedFlow<String>(extraBufferCapacity = 20)
    val jsCommands: SharedFlow<String> = _jsCommands.asSharedFlow()

    // Hosts the user has approved, keyed by currentDomain(). The set is never persisted or pruned,
    // so an approval lasts for the ViewModel's lifetime.
    private val connectedDomains = mutableSetOf<String>()

    fun onUrlInputChange(value: String) {
        _uiState.update { it.copy(urlInput = value) }
    }

    // Normalizes first so the address bar, currentUrl and the emitted navigation all carry the
    // same URL. securityInfo is set before the page's own callbacks arrive.
    fun navigateTo(url: String) {
        val normalizedUrl = normalizeUrl(url)
        _uiState.update {
            it.copy(
                urlInput = normalizedUrl,
                currentUrl = normalizedUrl,
                securityInfo = normalizedUrl.startsWith("https://")
            )
        }
        // emit suspends, so it runs in a coroutine. The state update above is already visible when
        // the page host receives the URL.
        viewModelScope.launch {
            _navCommands.emit(normalizedUrl)
        }
    }

    // Page callbacks overwrite currentUrl. Redirects and followed links therefore change what
    // currentDomain() reports, and so which host's connection approval applies.
    fun onPageStarted(url: String) {
        _uiState.update {
            it.copy(
                currentUrl = url,
                urlInput = url,
                isLoading = true,
                securityInfo = url.startsWith("https://")
            )
        }
    }

    // Back and forward availability is refreshed only here, at the end of a load.
    fun onPageFinished(url: String, canGoBack: Boolean, canGoForward: Boolean) {
        _uiState.update {
            it.copy(
                currentUrl = url,
                urlInput = url,
                isLoading = false,
                canGoBack = canGoBack,
                canGoForward = canGoForward,
                securityInfo = url.startsWith("https://")
            )
        }
    }

    fun onProgressChanged(progress: Int) {
        _uiState.update { it.copy(loadingProgress = progress) }
    }

    fun onTitleChanged(title: String) {
        _uiState.update { it.copy(pageTitle = title) }
    }

    // Dispatches one provider request by method name. Each branch settles this id eventually: at
    // once, after an RPC round trip, or later through an approve or reject call. The work runs on
    // viewModelScope's main dispatcher, so the handlers read uiState and connectedDomains from the
    // main thread.
    fun handleJsRequest(id: Int, method: String, params: String) {
        viewModelScope.launch {
            when (method) {
                "eth_chainId" -> {
                    // 8004 in hex is 0x1f44. The single quotes make it a JS string literal,
                    // because resolveWithJs inserts the value unescaped.
                    val chainHex = "0x" + 8004L.toString(16)
                    resolveWithJs(id, "'$chainHex'")
                }
                "net_version" -> {
                    // Reports the same chain id as eth_chainId, in decimal.
                    resolveWithJs(id, "'8004'")
                }
                "eth_requestAccounts" -> {
                    handleRequestAccounts(id)
                }
                "eth_accounts" -> {
                    handleGetAccounts(id)
                }
                "eth_sendTransaction" -> {
                    handleSendTransaction(id, params)
                }
                "personal_sign" -> {
                    handlePersonalSign(id, params)
                }
                "eth_sign" -> {
                    handleEthSign(id, params)
                }
                "eth_signTypedData_v3", "eth_signTypedData_v4" -> {
                    handleSignTypedData(id, params)
                }
                "wallet_switchEthereumChain" -> {
                    handleSwitchChain(id, params)
                }
                "wallet_addEthereumChain" -> {
                    // The supported chain is already the default; just accept
                    resolveWithJs(id, "null")
                }
                else -> {
                    // Forward all other methods to the RPC endpoint
                    forwardToRpc(id, method, params)
                }
            }
        }
    }

    // Returns without settling the request when a dialog is needed. The page's promise stays open
    // until approveConnection or rejectConnection settles it with the stored id.
    private fun handleRequestAccounts(id: Int) {
        val address = walletRepository.getWalletAddress()
        if (address == null) {
            rejectWithError(id, "No wallet available. Please create or import a wallet.")
            return
        }

        // Approval is per host, so two paths on the same host share one entry.
        val domain = currentDomain()
        if (connectedDomains.contains(domain)) {
            // Already connected
            resolveWithJs(id, "['$address']")
            return
        }

        // Show connection dialog
        _uiState.update {
            it.copy(
                pendingConnectionRequest = ConnectionRequest(
                    id = id,
                    domain = domain,
                    address = address
                )
            )
        }
    }

    // Unlike eth_requestAccounts, this never prompts. An unconnected host or a missing wallet
    // simply gets an empty list.
    private fun handleGetAccounts(id: Int) {
        val address = walletRepository.getWalletAddress()
        if (address != null && connectedDomains.contains(currentDomain())) {
            resolveWithJs(id, "['$address']")
        } else {
            resolveWithJs(id, "[]")
        }
    }

    // If the wallet address is gone by now, this returns early and leaves the pending request in
    // place.
    fun approveConnection() {
        val request = _uiState.value.pendingConnectionRequest ?: return
        val address = walletRepository.getWalletAddress() ?: return

        // The host is recorded before the page learns of the approval, so any eth_accounts it
        // sends in response finds it connected.
        connectedDomains.add(request.domain)
        _uiState.update { it.copy(pendingConnectionRequest = null) }

        resolveWithJs(request.id, "['$address']")
        // After resolving, pushes the address into the provider object and fires accountsChanged.
        // This updates page listeners that did not await the request.
        emitJs("window.ethereum.selectedAddress = '$address'; " +
            "window.ethereum._accounts = ['$address']; " +
            "window.ethereum.emit('accountsChanged', ['$address']);")
    }

    // The host is not added to connectedDomains, so the next eth_requestAccounts prompts again.
    fun rejectConnection() {
        val request = _uiState.value.pendingConnectionRequest ?: return
        _uiState.update { it.copy(pendingConnectionRequest = null) }
        rejectWithError(request.id, "User rejected the connection request.")
    }

    // Only validates and formats params[0] for the approval dialog; nothing is signed here. For
    // example, a value of 10^18 wei shows as 1.000000 plus the native symbol. Gas "0x5208" is
    // shown and later used as 21000, while missing or undecodable gas becomes "auto". A params
    // string that is not an array, or has no first object, throws and rejects the request.
    private fun handleSendTransaction(id: Int, paramsJson: String) {
        try {
            val paramsArray = JSONArray(paramsJson)
            val txObj = paramsArray.getJSONObject(0)

            val from = txObj.optString("from", "")
            val to = txObj.optString("to", "")
            // ifEmpty covers keys that are present with an empty string, which optString would
            // otherwise return unchanged.
            val valueHex = txObj.optString("value", "0x0").ifEmpty { "0x0" }
            val dataHex = txObj.optString("data", "0x").ifEmpty { "0x" }
            val gasHex = txObj.optString("gas", "")

            // Parse value to ETHER units for display
            val valueWei = try {
                // An undecodable value is displayed as zero, and approveTransaction decodes it the
                // same way.
                Numeric.decodeQuantity(valueHex)
            } catch (_: Exception) {
                BigInteger.ZERO
            }
            val valueEther = Convert.fromWei(valueWei.toBigDecimal(), Convert.Unit.ETHER)

            // Parse gas if supplied
            val gasDisplay = if (gasHex.isNotEmpty()) {
                try {
                    Numeric.decodeQuantity(gasHex).toString()
                } catch (_: Exception) {
                    "auto"
                }
            } else {
                "auto"
            }

            // Only one transaction can be pending. The older one is rejected first so its promise
            // in the page is settled rather than left open.
            _uiState.value.pendingTransactionRequest?.let { rejectWithError(it.id, "Request superseded by a newer request.") }
            _uiState.update {
                it.copy(
                    pendingTransactionRequest = TransactionRequest(
                        id = id,
                        domain = currentDomain(),
                        from = from,
                        to = to,
                        displayValue = "${"%.6f".format(valueEther)} ${Constants.NATIVE_TOKEN_SYMBOL}",
                        valueHex = valueHex,
                        dataHex = dataHex,
                        estimatedGas = gasDisplay
                    )
                )
            }
        } catch (e: Exception) {
            rejectWithError(id, "Invalid transaction parameters: ${e.message}")
        }
    }

    // Clears the pending request and raises isApprovingTx before any network work. A second tap
    // then finds nothing pending and returns.
    fun approveTransaction() {
        val request = _uiState.value.pendingTransactionRequest ?: return
        _uiState.update { it.copy(pendingTransactionRequest = null, isApprovingTx = true) }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val credentials = walletRepository.getCredentials()
                    ?: throw Exception("No wallet credentials available")

                // A new Web3j client is built per approval and shut down in the finally block,
                // whether the broadcast succeeds or throws. The nonce below is read at the pending
                // block, so transactions still in the mempool are counted.
                val web3 = Web3j.build(HttpService("https://rpc.example/chain/rpc"))
                try {
                    // Parse values
                    val valueWei = try {
                        Numeric.decodeQuantity(request.valueHex)
                    } catch (_: Exception) {
                        BigInteger.ZERO
                    }

                    // Get nonce
                    val nonce = web3.ethGetTransactionCount(
                        credentials.address,
                        DefaultBlockParameterName.PENDING
                    ).send().transactionCount

                    // Gas parameters
                    val gasPrice = web3.ethGasPrice().send().gasPrice
                    // estimatedGas holds either "auto" or the decimal string made by
                    // handleSendTransaction; "auto" falls back to a fixed 100,000 limit. The price
                    // comes from eth_gasPrice, so this builds a legacy transaction. dataHex longer
                    // than a bare "0x" selects the contract-call form.
                    val gasLimit = if (request.estimatedGas != "auto") {
                        BigInteger(request.estimatedGas)
                    } else {
                        BigInteger.valueOf(100_000)
                    }

                    // Create raw transaction
                    val rawTransaction = if (request.dataHex.length > 2) {
                        // Contract call or data transaction
                        RawTransaction.createTransaction(
                            nonce,
                            gasPrice,
                            gasLimit,
                            request.to,
                            valueWei,
                            request.dataHex
                        )
                    } else {
                        // Simple value transfer
                        RawTransaction.createEtherTransaction(
                            nonce,
                            gasPrice,
                            gasLimit,
                            request.to,
                            valueWei
                        )
                    }

                    // Sign
                    val signedTx = TransactionEncoder.signMessage(
                        rawTransaction,
                        8004L,
                        credentials
                    )
                    // The transaction above is signed with chain id 8004, the EIP-155 form bound
                    // to the chain that eth_chainId reports. Its bytes become the 0x-prefixed hex
                    // that eth_sendRawTransaction takes.
                    val signedHex = Numeric.toHexString(signedTx)

                    // Broadcast
                    val txResponse = web3.ethSendRawTransaction(signedHex).send()

                    // Returns to the main thread to clear the busy flag and settle the promise. A
                    // node-side error becomes a rejection; otherwise the hash goes back as a
                    // quoted JS string.
                    withContext(Dispatchers.Main) {
                        _uiState.update { it.copy(isApprovingTx = false) }

                        if (txResponse.hasError()) {
                            rejectWithError(request.id, txResponse.error.message ?: "Transaction failed")
                        } else {
                            val txHash = txResponse.transactionHash
                            resolveWithJs(request.id, "'$txHash'")
                        }
                    }
                } finally {
                    web3.shutdown()
                }
            } catch (e: Exception) {
                // Reached on missing credentials, network failures or a non-numeric gas string.
                // The busy flag is cleared here too.
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isApprovingTx = false) }
                    rejectWithError(request.id, e.message ?: "Transaction failed")
                }
            }
        }
    }

    fun rejectTransaction() {
        val request = _uiState.value.pendingTransactionRequest ?: return
        _uiState.update { it.copy(pendingTransactionRequest = null) }
        rejectWithError(request.id, "User rejected the transaction.")
    }

    // Accepts either parameter order. A 0x value longer than 42 characters is taken as the hex
    // message. Otherwise, a 42-character 0x value in param0 alone marks the address. For example,
    // [address, "hi"] takes the third branch and signs "hi". Two 42-character hex values fall to
    // the default and sign param0.
    private fun handlePersonalSign(id: Int, paramsJson: String) {
        try {
            val paramsArray = JSONArray(paramsJson)
            // personal_sign params: [message, address] or [address, message]
            val param0 = paramsArray.getString(0)
            val param1 = paramsArray.getString(1)

            // Determine which is the message and which is the address
            // Addresses are 42 chars (0x + 40 hex), messages vary
            val (message, address) = if (param0.startsWith("0x") && param0.length > 42) {
                param0 to param1
            } else if (param1.startsWith("0x") && param1.length > 42) {
                param1 to param0
            } else if (param0.startsWith("0x") && param0.length == 42 &&
                !(param1.startsWith("0x") && param1.length == 42)) {
                param1 to param0
            } else {
                // Ambiguous; use param0 as message
                param0 to param1
            }

            // Hex is decoded to UTF-8 only for display, while rawData keeps the original so the
            // exact bytes get signed. Bytes that are not valid UTF-8 still display, as replacement
            // characters, because the String constructor does not throw.
            val displayMessage = if (message.startsWith("0x")) {
                try {
                    String(Numeric.hexStringToByteArray(message), Charsets.UTF_8)
                } catch (_: Exception) {
                    message
                }
            } else {
                message
            }

            _uiState.value.pendingSignRequest?.let { rejectWithError(it.id, "Request superseded by a newer request.") }
            _uiState.update {
                it.copy(
                    pendingSignRequest = SignRequest(
                        id = id,
                        domain = currentDomain(),
                        message = displayMessage,
                        rawData = message,
                        address = address,
                        isTypedData = false
                    )
                )
            }
        } catch (e: Exception) {
            rejectWithError(id, "Invalid sign parameters: ${e.message}")
        }
    }

    // eth_sign params are [address, message]. The request is stored with isTypedData false, so
    // approveSign signs it exactly like personal_sign, with the Ethereum message prefix.
    private fun handleEthSign(id: Int, paramsJson: String) {
        try {
            val paramsArray = JSONArray(paramsJson)
            val address = paramsArray.getString(0)
            val message = paramsArray.getString(1)

            val displayMessage = try {
                String(Numeric.hexStringToByteArray(message), Charsets.UTF_8)
            } catch (_: Exception) {
                message
            }

            _uiState.value.pendingSignRequest?.let { rejectWithError(it.id, "Request superseded by a newer request.") }
            _uiState.update {
                it.copy(
                    pendingSignRequest = SignRequest(
                        id = id,
                        domain = currentDomain(),
                        message = displayMessage,
                        rawData = message,
                        address = address,
                        isTypedData = false
                    )
                )
            }
        } catch (e: Exception) {
            rejectWithError(id, "Invalid eth_sign parameters: ${e.message}")
        }
    }

    // params are [address, typedDataJson]. The dialog shows at most 300 characters of the JSON,
    // plus the domain name when present. JSON that does not parse still creates a pending request
    // with a generic title, and fails only when approveSign tries to encode it.
    private fun handleSignTypedData(id: Int, paramsJson: String) {
        try {
            val paramsArray = JSONArray(paramsJson)
            val address = paramsArray.getString(0)
            val typedData = paramsArray.getString(1)

            // Try to extract a human-readable summary from the typed data
            val displayMessage = try {
                val parsed = JSONObject(typedData)
                val domainObj = parsed.optJSONObject("domain")
                val domainName = domainObj?.optString("name", "") ?: ""
                val prefix = if (domainName.isNotEmpty()) "Domain: $domainName\n" else ""
                "EIP-712 Typed Data\n$prefix${typedData.take(300)}"
            } catch (_: Exception) {
                "Typed Data Signature Request"
            }

            _uiState.value.pendingSignRequest?.let { rejectWithError(it.id, "Request superseded by a newer request.") }
            _uiState.update {
                it.copy(
                    pendingSignRequest = SignRequest(
                        id = id,
                        domain = currentDomain(),
                        message = displayMessage,
                        rawData = typedData,
                        address = address,
                        isTypedData = true
                    )
                )
            }
        } catch (e: Exception) {
            rejectWithError(id, "Invalid typed data parameters: ${e.message}")
        }
    }

    // Clears the pending request before signing, so a repeated tap does nothing. Signing runs on
    // IO, and the result or error is posted back on the main thread.
    fun approveSign() {
        val request = _uiState.value.pendingSignRequest ?: return
        _uiState.update { it.copy(pendingSignRequest = null) }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val credentials = walletRepository.getCredentials()
                    ?: throw Exception("No wallet credentials available")

                val signature = if (request.isTypedData) {
                    signTypedData(request.rawData, credentials.ecKeyPair)
                } else {
                    signPersonalMessage(request.rawData, credentials.ecKeyPair)
                }

                withContext(Dispatchers.Main) {
                    resolveWithJs(request.id, "'$signature'")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    rejectWithError(request.id, e.message ?: "Signing failed")
                }
            }
        }
    }

    fun rejectSign() {
        val request = _uiState.value.pendingSignRequest ?: return
        _uiState.update { it.copy(pendingSignRequest = null) }
        rejectWithError(request.id, "User rejected the signature request.")
    }

    // 0x-prefixed input is hex-decoded and anything else is signed as UTF-8 text.
    // signPrefixedMessage prepends the standard Ethereum signed-message prefix and length before
    // hashing.
    private fun signPersonalMessage(messageHex: String, keyPair: ECKeyPair): String {
        val messageBytes = if (messageHex.startsWith("0x")) {
            Numeric.hexStringToByteArray(messageHex)
        } else {
            messageHex.toByteArray(Charsets.UTF_8)
        }

        val signatureData = Sign.signPrefixedMessage(messageBytes, keyPair)

        // r and s are left-padded to 32 bytes (64 hex digits), and v is masked to an unsigned
        // byte. This gives a 65-byte signature: 130 hex digits after 0x.
        val r = Numeric.toHexStringNoPrefix(signatureData.r).padStart(64, '0')
        val s = Numeric.toHexStringNoPrefix(signatureData.s).padStart(64, '0')
        val v = String.format("%02x", signatureData.v[0].toInt() and 0xFF)

        return "0x$r$s$v"
    }

    // Hashes the EIP-712 JSON with StructuredDataEncoder and signs that digest directly; false
    // tells Sign.signMessage not to hash it again. The output uses the same 65-byte r, s, v layout
    // as signPersonalMessage.
    private fun signTypedData(typedDataJson: String, keyPair: ECKeyPair): String {
        return try {
            val encoder = StructuredDataEncoder(typedDataJson)
            val hash = encoder.hashStructuredData()
            val signatureData = Sign.signMessage(hash, keyPair, false)

            val r = Numeric.toHexStringNoPrefix(signatureData.r).padStart(64, '0')
            val s = Numeric.toHexStringNoPrefix(signatureData.s).padStart(64, '0')
            val v = String.format("%02x", signatureData.v[0].toInt() and 0xFF)

            "0x$r$s$v"
        } catch (e: Exception) {
            // Typed data that cannot be encoded is reported as an error
            throw Exception("Invalid typed data: ${e.message}", e)
        }
    }

    // Only a switch to the current chain succeeds. The comparison ignores case, so "0x1F44"
    // matches. A missing chainId yields an empty string and a rejection.
    private fun handleSwitchChain(id: Int, paramsJson: String) {
        try {
            val paramsArray = JSONArray(paramsJson)
            val paramObj = paramsArray.getJSONObject(0)
            val chainIdHex = paramObj.optString("chainId", "")

            val expectedChainHex = "0x" + 8004L.toString(16)

            if (chainIdHex.equals(expectedChainHex, ignoreCase = true)) {
                // Already on the supported chain
                resolveWithJs(id, "null")
            } else {
                rejectWithError(id, "Chain $chainIdHex is not supported. Only Examplenet ($expectedChainHex) is available.")
            }
        } catch (e: Exception) {
            rejectWithError(id, "Invalid switch chain parameters")
        }
    }

    // Wraps the page's method and params in a JSON-RPC 2.0 call with a fixed id of 1; the page's
    // own id stays in this closure to settle the promise. Params that are not a JSON array, HTTP
    // failures and non-JSON bodies all end in the catch. An empty body becomes "{}", which has no
    // error and a null result, so the page receives null.
    private fun forwardToRpc(id: Int, method: String, paramsJson: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val rpcBody = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("method", method)
                    put("params", JSONArray(paramsJson))
                    put("id", 1)
                }

                val request = Request.Builder()
                    .url("https://rpc.example/chain/rpc")
                    .post(rpcBody.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                val responseBody = httpClient.newCall(request).execute().use { response ->
                    response.body?.string() ?: "{}"
                }

                val responseJson = JSONObject(responseBody)
                withContext(Dispatchers.Main) {
                    if (responseJson.has("error")) {
                        // An error field that is not an object yields the generic "RPC error"
                        // text.
                        val errorMsg = responseJson.optJSONObject("error")?.optString("message") ?: "RPC error"
                        rejectWithError(id, errorMsg)
                    } else {
                        val result = responseJson.opt("result")
                        val jsValue = resultToJs(result)
                        resolveWithJs(id, jsValue)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    rejectWithError(id, "RPC call failed: ${e.message}")
                }
            }
        }
    }

    // jsValue is spliced in as a JavaScript expression, so callers pass ready-made literals:
    // quoted strings, array literals or null.
    private fun resolveWithJs(id: Int, jsValue: String) {
        emitJs("window.ethereum._resolveRequest($id, $jsValue);")
    }

    // JSONObject.quote escapes quotes, backslashes and control characters, so the message becomes
    // a string literal that JavaScript accepts.
    private fun rejectWithError(id: Int, message: String) {
        val quoted = JSONObject.quote(message)
        emitJs("window.ethereum._rejectRequest($id, $quoted);")
    }

    // Each script is emitted from its own coroutine, so callers never suspend.
    private fun emitJs(script: String) {
        viewModelScope.launch {
            _jsCommands.emit(script)
        }
    }

    private fun currentDomain(): String {
        return try {
            val url = _uiState.value.currentUrl
            URI(url).host ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    // Turns an RPC result into a JS literal. A string such as 0x10 is wrapped in double quotes.
    // Booleans, numbers, objects and arrays print as JSON, which JavaScript reads directly, and
    // JSON null becomes null.
    private fun resultToJs(result: Any?): String {
        return when (result) {
            null, JSONObject.NULL -> "null"
            is String -> JSONObject.quote(result)
            is Boolean -> result.toString()
            is Number -> result.toString()
            is JSONObject -> result.toString()
            is JSONArray -> result.toString()
            else -> JSONObject.quote(result.toString())
        }
    }

    private fun normalizeUrl(input: String): String {
        val trimmed = input.trim()
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.contains(".") && !trimmed.contains(" ") -> "https://$trimmed"
            else -> "https://www.google.com/search?q=${java.net.URLEncoder.encode(trimmed, "UTF-8")}"
        }
    }

}
