// Stand-in for Reown WalletKit's model and parameter types, which no registry serves: only those
// dapp/walletconnect (WalletConnectManager, WalletConnectViewModel, WcUiState) use.
package com.reown.walletkit.client

import com.reown.android.CoreClient

object Wallet {
    object Params {
        data class Init(val core: CoreClient)
        data class Pair(val uri: String)
        data class SessionApprove(val proposerPublicKey: String, val namespaces: Map<String, Model.Namespace.Session>)
        data class SessionReject(val proposerPublicKey: String, val reason: String)
        data class SessionRequestResponse(val sessionTopic: String, val jsonRpcResponse: Model.JsonRpcResponse)
        data class SessionDisconnect(val sessionTopic: String)
    }

    object Model {
        data class Error(val throwable: Throwable)

        data class AppMetaData(val name: String, val description: String, val url: String, val icons: List<String>)

        sealed class Namespace {
            data class Proposal(val chains: List<String>?, val methods: List<String>, val events: List<String>) : Namespace()
            data class Session(val chains: List<String>?, val accounts: List<String>, val methods: List<String>, val events: List<String>) : Namespace()
        }

        data class SessionProposal(
            val pairingTopic: String,
            val name: String,
            val description: String,
            val url: String,
            val icons: List<String>,
            val proposerPublicKey: String,
            val requiredNamespaces: Map<String, Namespace.Proposal>,
            val optionalNamespaces: Map<String, Namespace.Proposal>,
        )

        enum class Validation { VALID, INVALID, UNKNOWN }

        data class VerifyContext(val origin: String, val validation: Validation, val isScam: Boolean?)

        data class SessionRequest(
            val topic: String,
            val chainId: String?,
            val peerMetaData: AppMetaData?,
            val request: JSONRPCRequest,
        ) {
            data class JSONRPCRequest(val id: Long, val method: String, val params: String)
        }

        sealed class JsonRpcResponse {
            abstract val id: Long
            data class JsonRpcResult(override val id: Long, val result: String) : JsonRpcResponse()
            data class JsonRpcError(override val id: Long, val code: Int, val message: String) : JsonRpcResponse()
        }

        data class Session(
            val topic: String,
            val metaData: AppMetaData?,
            val namespaces: Map<String, Namespace.Session>,
        )
    }
}
