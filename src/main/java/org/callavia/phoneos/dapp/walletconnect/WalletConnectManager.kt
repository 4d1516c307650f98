/*
 * Acts as the wallet side of WalletConnect v2 through WalletKit. init starts CoreClient, then
 * WalletKit, and registers this object as delegate and loads sessions only in WalletKit's success
 * callback. Incoming proposals and sign requests land in single-slot state flows that the UI
 * watches; the approve and reject methods read the slot, clear it and send the answer back through
 * WalletKit. Outcomes and failures go out as one-shot events on a buffered shared flow, and the
 * sessions flow is rebuilt from WalletKit's active list after init, approval, disconnect and
 * deletion.
 */
package org.callavia.phoneos.dapp.walletconnect

import android.app.Application
import android.content.Context
import com.reown.android.Core
import com.reown.android.CoreClient
import com.reown.android.relay.ConnectionType
import com.reown.walletkit.client.Wallet
import com.reown.walletkit.client.WalletKit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.callavia.phoneos.R
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.wallet.data.WalletRepository
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/**
 * WalletConnect v2 wallet side on WalletKit: pairing, session proposals for the app's one EVM chain,
 * signing requests and sessions. WalletKit's delegate callbacks land here.
 */
@Singleton
class WalletConnectManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val walletRepository: WalletRepository,
) : WalletKit.WalletDelegate {
    /**
     * SUPPORTED_CHAIN is the CAIP-2 id, "eip155:" followed by Constants.CHAIN_ID; approved
     * accounts extend it with ":" and the wallet address.
     */
    companion object {
        /** No project id is configured for this build; a placeholder until one is issued. */
        private const val PROJECT_ID = "callavia-phoneos-placeholder"
        private const val EIP155 = "eip155"
        private val SUPPORTED_CHAIN = "$EIP155:${Constants.CHAIN_ID}"
    }

    /**
     * Replaced wholesale by refreshSessions rather than edited item by item.
     */
    private val _sessions = MutableStateFlow<List<WcSession>>(emptyList())
    val sessions: StateFlow<List<WcSession>> = _sessions.asStateFlow()

    /**
     * Holds one proposal at a time; a later proposal replaces the stored one.
     */
    private val _pendingProposal = MutableStateFlow<Wallet.Model.SessionProposal?>(null)
    val pendingProposal: StateFlow<Wallet.Model.SessionProposal?> = _pendingProposal.asStateFlow()

    /**
     * Set and cleared together with the proposal so the dialog never shows one DApp's verification
     * beside another's proposal.
     */
    private val _pendingVerify = MutableStateFlow<Wallet.Model.VerifyContext?>(null)
    val pendingVerify: StateFlow<Wallet.Model.VerifyContext?> = _pendingVerify.asStateFlow()

    /**
     * Holds one request at a time; onSessionRequest refuses a request with a different id while
     * this is set.
     */
    private val _pendingRequest = MutableStateFlow<Wallet.Model.SessionRequest?>(null)
    val pendingRequest: StateFlow<Wallet.Model.SessionRequest?> = _pendingRequest.asStateFlow()

    /**
     * The 16 extra slots let tryEmit from library callbacks succeed without suspending; with no
     * subscriber an emission is dropped, and once a slow subscriber leaves 16 unread, tryEmit
     * returns false and that event is lost.
     */
    private val _events = MutableSharedFlow<WcEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<WcEvent> = _events.asSharedFlow()

    /**
     * CoreClient must be initialised first because WalletKit's init parameters take it.
     */
    fun init(app: Application) {
        // This metadata is what paired DApps see about the wallet; its name comes from the
        // app_name resource.
        val metaData = Core.Model.AppMetaData(
            name = context.getString(R.string.app_name),
            description = "CallaVia wallet",
            url = "https://callavia.example",
            icons = emptyList(),
            redirect = null,
        )
        // Core start-up failures become an error event, with a fixed text when the throwable has
        // no message.
        CoreClient.initialize(PROJECT_ID, ConnectionType.AUTOMATIC, app, metaData) { error ->
            _events.tryEmit(WcEvent.Error(error.throwable.message ?: "Core init failed"))
        }
        WalletKit.initialize(
            Wallet.Params.Init(CoreClient),
            onSuccess = {
                WalletKit.setWalletDelegate(this)
                refreshSessions()
            },
            onError = { error -> _events.tryEmit(WcEvent.Error(error.throwable.message ?: "WalletKit init failed")) },
        )
    }

    /**
     * The callback reports success with a null message or failure with the library's message;
     * success also emits PairSuccess. The proposal that follows a pairing arrives later through
     * onSessionProposal.
     */
    fun pair(uri: String, callback: (Boolean, String?) -> Unit) {
        WalletKit.pair(
            Wallet.Params.Pair(uri),
            onSuccess = {
                _events.tryEmit(WcEvent.PairSuccess(uri))
                callback(true, null)
            },
            onError = { error -> callback(false, error.throwable.message) },
        )
    }

    /**
     * Checks run in order and the first failing one wins. Example: required eip155 chains
     * [eip155:1, eip155:10] against a supported eip155:1 refuse with "eip155:10"; a required
     * "solana" key refuses before chains are looked at; no required namespaces but an optional
     * eip155 one passes.
     */
    fun approveProposal() {
        val proposal = _pendingProposal.value ?: return
        val address = walletRepository.getWalletAddress()
        val refusal = when {
            address == null -> "No wallet"
            // Only required keys are tested here, so optional non-EVM namespaces are simply left
            // out of the grant.
            proposal.requiredNamespaces.keys.any { it != EIP155 } -> context.getString(
                R.string.wc_err_only_evm_fmt, proposal.requiredNamespaces.keys.filter { it != EIP155 }.joinToString(),
            )
            else -> {
                // Null chains count as none, so a required eip155 namespace without chains passes
                // this test.
                val unsupported = proposal.requiredNamespaces[EIP155]?.chains.orEmpty().filter { it != SUPPORTED_CHAIN }
                when {
                    unsupported.isNotEmpty() -> context.getString(R.string.wc_err_unsupported_chains_fmt, unsupported.joinToString())
                    // With eip155 in neither map there is nothing to grant, e.g. a proposal whose
                    // required and optional maps are both empty.
                    EIP155 !in proposal.requiredNamespaces && EIP155 !in proposal.optionalNamespaces ->
                        context.getString(R.string.wc_err_no_namespace_supported)
                    else -> null
                }
            }
        }
        // The DApp gets the refusal text as the rejection reason and the UI gets the same text as
        // an error event.
        if (refusal != null) {
            rejectPending(refusal)
            _events.tryEmit(WcEvent.Error(refusal))
            return
        }
        // Methods and events are the union of the required and optional eip155 lists, e.g.
        // required [personal_sign] and optional [personal_sign, eth_signTypedData] give two
        // methods.
        val requested = listOfNotNull(proposal.requiredNamespaces[EIP155], proposal.optionalNamespaces[EIP155])
        // The grant is one chain and one account whatever chains the DApp listed, because both
        // lists are built from SUPPORTED_CHAIN.
        val namespace = Wallet.Model.Namespace.Session(
            chains = listOf(SUPPORTED_CHAIN),
            accounts = listOf("$SUPPORTED_CHAIN:$address"),
            methods = requested.flatMap { it.methods }.distinct(),
            events = requested.flatMap { it.events }.distinct(),
        )
        // The proposal is cleared only on success; on error it stays pending so the dialog remains
        // and the user can retry or reject.
        WalletKit.approveSession(
            Wallet.Params.SessionApprove(proposal.proposerPublicKey, mapOf(EIP155 to namespace)),
            onSuccess = {
                clearProposal()
                refreshSessions()
                _events.tryEmit(WcEvent.SessionApproved(proposal.name))
            },
            onError = { error -> _events.tryEmit(WcEvent.Error(error.throwable.message ?: "Approve failed")) },
        )
    }

    fun rejectProposal() = rejectPending("User rejected the session.")

    /**
     * The slot is cleared before the library call, so the dialog closes even when rejection fails,
     * which then only emits an error event; with nothing pending this returns at once.
     */
    private fun rejectPending(reason: String) {
        val proposal = _pendingProposal.value ?: return
        clearProposal()
        WalletKit.rejectSession(
            Wallet.Params.SessionReject(proposal.proposerPublicKey, reason),
            onError = { error -> _events.tryEmit(WcEvent.Error(error.throwable.message ?: "Reject failed")) },
        )
    }

    /**
     * The result string goes back as the JSON-RPC result under the request's own id.
     */
    fun approveRequest(result: String) {
        val request = _pendingRequest.value ?: return
        respond(request, Wallet.Model.JsonRpcResponse.JsonRpcResult(request.request.id, result))
    }

    /**
     * Uses error code 5000, the same code the busy refusal in onSessionRequest sends.
     */
    fun rejectRequest(reason: String = "User rejected the request.") {
        val request = _pendingRequest.value ?: return
        respond(request, Wallet.Model.JsonRpcResponse.JsonRpcError(request.request.id, 5000, reason))
    }

    /**
     * Clearing the slot first frees it for the next request immediately; the answer is addressed
     * by the session topic.
     */
    private fun respond(request: Wallet.Model.SessionRequest, response: Wallet.Model.JsonRpcResponse) {
        _pendingRequest.value = null
        WalletKit.respondSessionRequest(
            Wallet.Params.SessionRequestResponse(request.topic, response),
            onError = { error -> _events.tryEmit(WcEvent.Error(error.throwable.message ?: "Response failed")) },
        )
    }

    /** Signs [hex] (or plain text) as an EIP-191 personal message: 0x{r}{s}{v}, or null without a wallet. */
    suspend fun signPersonal(hex: String): String? {
        // Without credentials nothing is signed and the caller gets null.
        val credentials = walletRepository.getCredentials() ?: return null
        // Only a lowercase "0x" prefix selects hex decoding, e.g. "0xdeadbeef" gives 4 bytes; any
        // other text, including "0X…", is signed as its UTF-8 bytes, so "hi" gives 2.
        val bytes = if (hex.startsWith("0x")) Numeric.hexStringToByteArray(hex) else hex.toByteArray(Charsets.UTF_8)
        val signature = Sign.signPrefixedMessage(bytes, credentials.ecKeyPair)
        // Padding keeps r and s at 64 hex digits each, so the result splits at fixed offsets even
        // if leading zeros were lost.
        val r = Numeric.toHexStringNoPrefix(signature.r).padStart(64, '0')
        val s = Numeric.toHexStringNoPrefix(signature.s).padStart(64, '0')
        // v is read as an unsigned byte in two hex digits, e.g. 27 gives "1b", making the whole
        // string 2 + 64 + 64 + 2 = 132 characters.
        val v = String.format("%02x", signature.v[0].toInt() and 0xFF)
        return "0x$r$s$v"
    }

    /**
     * The sessions list is refreshed only on success; a failure leaves it as it was and emits an
     * error.
     */
    fun disconnectSession(topic: String) {
        WalletKit.disconnectSession(
            Wallet.Params.SessionDisconnect(topic),
            onSuccess = { refreshSessions() },
            onError = { error -> _events.tryEmit(WcEvent.Error(error.throwable.message ?: "Disconnect failed")) },
        )
    }

    /**
     * Both slots are cleared together; see the pairing rule on the verify flow.
     */
    private fun clearProposal() {
        _pendingProposal.value = null
        _pendingVerify.value = null
    }

    /**
     * Missing metadata gives an empty name and URL and a null icon, so the UI can draw every
     * session without null checks.
     */
    private fun refreshSessions() {
        _sessions.value = WalletKit.getListOfActiveSessions().map { session ->
            WcSession(
                topic = session.topic,
                name = session.metaData?.name ?: "",
                url = session.metaData?.url ?: "",
                iconUrl = session.metaData?.icons?.firstOrNull(),
            )
        }
    }

    /**
     * The UI's proposal dialog appears from these values; nothing is answered until the user
     * approves or rejects.
     */
    override fun onSessionProposal(sessionProposal: Wallet.Model.SessionProposal, verifyContext: Wallet.Model.VerifyContext) {
        _pendingProposal.value = sessionProposal
        _pendingVerify.value = verifyContext
    }

    /**
     * Holds at most one request: the same id delivered again replaces the slot, while a different
     * id during a pending one is refused with code 5000.
     */
    override fun onSessionRequest(sessionRequest: Wallet.Model.SessionRequest, verifyContext: Wallet.Model.VerifyContext) {
        val pending = _pendingRequest.value
        if (pending != null && pending.request.id != sessionRequest.request.id) {
            WalletKit.respondSessionRequest(
                Wallet.Params.SessionRequestResponse(
                    sessionRequest.topic,
                    Wallet.Model.JsonRpcResponse.JsonRpcError(sessionRequest.request.id, 5000, "Another request is pending."),
                ),
                onError = { error -> _events.tryEmit(WcEvent.Error(error.throwable.message ?: "Response failed")) },
            )
            // Returning here leaves the request already pending untouched.
            return
        }
        _pendingRequest.value = sessionRequest
    }

    /**
     * The list is rebuilt from WalletKit's active sessions instead of removing the topic locally.
     */
    override fun onSessionDelete(topic: String) = refreshSessions()

    /**
     * Library-wide errors reach the UI only through the events flow.
     */
    override fun onError(error: Wallet.Model.Error) {
        _events.tryEmit(WcEvent.Error(error.throwable.message ?: "WalletConnect error"))
    }
}
