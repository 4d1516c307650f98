// Stand-in for Reown WalletKit's client, which no registry serves: only the members
// dapp/walletconnect/WalletConnectManager calls. Pairing URIs are parsed and checked and the session table is
// kept locally; the relay is a server that commands others and is not rebuilt, so proposals and requests
// arrive only when something calls the registered delegate, and answers go nowhere beyond this table.
package com.reown.walletkit.client

import java.security.SecureRandom

object WalletKit {
    interface WalletDelegate {
        fun onSessionProposal(sessionProposal: Wallet.Model.SessionProposal, verifyContext: Wallet.Model.VerifyContext)
        fun onSessionRequest(sessionRequest: Wallet.Model.SessionRequest, verifyContext: Wallet.Model.VerifyContext)
        fun onSessionDelete(topic: String)
        fun onError(error: Wallet.Model.Error)
    }

    private var initialized = false
    private var delegate: WalletDelegate? = null
    private val pairings = mutableSetOf<String>()
    private val sessions = linkedMapOf<String, Wallet.Model.Session>()
    private val uriPattern = Regex("^wc:([0-9a-fA-F]{64})@2\\?(.+)$")

    fun initialize(params: Wallet.Params.Init, onSuccess: () -> Unit = {}, onError: (Wallet.Model.Error) -> Unit) {
        if (params.core.metaData == null) {
            onError(Wallet.Model.Error(IllegalStateException("CoreClient is not initialized")))
            return
        }
        initialized = true
        onSuccess()
    }

    fun setWalletDelegate(delegate: WalletDelegate) {
        this.delegate = delegate
    }

    fun pair(params: Wallet.Params.Pair, onSuccess: (Wallet.Params.Pair) -> Unit = {}, onError: (Wallet.Model.Error) -> Unit = {}) {
        val match = uriPattern.find(params.uri)
        val query = match?.groupValues?.get(2)?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val error = when {
            !initialized -> "WalletKit is not initialized"
            match == null || query == null -> "Malformed pairing URI"
            query["relay-protocol"].isNullOrEmpty() -> "Pairing URI lacks relay-protocol"
            !Regex("^[0-9a-fA-F]{64}$").matches(query["symKey"] ?: "") -> "Pairing URI lacks a 32-byte symKey"
            match.groupValues[1].lowercase() in pairings -> "Pairing already exists"
            else -> null
        }
        if (error != null) {
            onError(Wallet.Model.Error(IllegalArgumentException(error)))
        } else {
            pairings += match!!.groupValues[1].lowercase()
            onSuccess(params)
        }
    }

    fun approveSession(params: Wallet.Params.SessionApprove, onSuccess: (Wallet.Params.SessionApprove) -> Unit = {}, onError: (Wallet.Model.Error) -> Unit) {
        if (params.namespaces.isEmpty()) {
            onError(Wallet.Model.Error(IllegalArgumentException("No namespaces to approve")))
            return
        }
        // Any non-empty request gets a random topic and a session with no peer metadata, and the
        // proposerPublicKey is never matched to a pending proposal, whereas real WalletKit fails
        // when no proposal is stored for that key.
        val topic = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[topic] = Wallet.Model.Session(topic, null, params.namespaces)
        onSuccess(params)
    }

    fun rejectSession(params: Wallet.Params.SessionReject, onSuccess: (Wallet.Params.SessionReject) -> Unit = {}, onError: (Wallet.Model.Error) -> Unit) {
        // Always succeeds, without checking that a proposal exists for the key, unlike real
        // WalletKit, which fails for an unknown proposer.
        onSuccess(params)
    }

    fun respondSessionRequest(
        params: Wallet.Params.SessionRequestResponse,
        onSuccess: (Wallet.Params.SessionRequestResponse) -> Unit = {},
        onError: (Wallet.Model.Error) -> Unit,
    ) {
        if (params.sessionTopic !in sessions) {
            onError(Wallet.Model.Error(IllegalStateException("No session ${params.sessionTopic}")))
        } else {
            onSuccess(params)
        }
    }

    fun disconnectSession(params: Wallet.Params.SessionDisconnect, onSuccess: (Wallet.Params.SessionDisconnect) -> Unit = {}, onError: (Wallet.Model.Error) -> Unit) {
        if (sessions.remove(params.sessionTopic) == null) {
            onError(Wallet.Model.Error(IllegalStateException("No session ${params.sessionTopic}")))
        } else {
            onSuccess(params)
        }
    }

    fun getListOfActiveSessions(): List<Wallet.Model.Session> = sessions.values.toList()
}
