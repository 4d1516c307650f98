package org.callavia.phoneos.wallet

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.wallet.vault.VaultAuthInterceptor
import org.callavia.phoneos.wallet.vault.VaultModule
import org.callavia.phoneos.wallet.vault.VaultPublicKeyCache
import org.callavia.phoneos.wallet.vault.VaultRepository
import org.callavia.phoneos.wallet.vault.VaultTokenStore
import org.json.JSONObject

/** The BIP-39 test phrase at account 0, with its published addresses, for the chain tests. */
internal object ChainTestKit {
    const val MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    const val ETH = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
    const val TRON_STANDARD = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"
    const val BTC_STANDARD = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
    const val SOL = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"

    /**
     * Vault server for the silent backups the import starts in the background; it answers 404 and
     * lives as long as the test JVM, so no test's own server is shut down under a running backup.
     */
    val vault: MockWebServer by lazy { MockWebServer().apply { route { _, _ -> null }; start() } }

    /** A WalletManager holding [MNEMONIC] at index 0. */
    suspend fun wallet(context: Context): WalletManager {
        SoftwareAndroidKeyStore.install()
        val store = VaultTokenStore(context)
        val http = VaultModule.provideVaultOkHttp(OkHttpClient(), VaultAuthInterceptor(store))
        val client = VaultModule.provideVaultClient(
            VaultModule.provideVaultRetrofit(http).newBuilder().baseUrl(vault.url("/")).build())
        val manager = WalletManager(context, SecureKeyStore(KeyStoreManager()),
            VaultRepository(client, VaultPublicKeyCache(client), store))
        manager.importFromMnemonic(MNEMONIC, 0)
        return manager
    }

    /** Answers each request with [answer] (body text passed in), or 404 when it gives null. */
    fun MockWebServer.route(answer: (RecordedRequest, String) -> MockResponse?) {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                return answer(request, body) ?: MockResponse().setResponseCode(404)
            }
        }
    }

    fun json(s: String) = MockResponse().setBody(s)

    /** A JSON-RPC answer with the request's id. */
    fun rpcResult(body: String, result: Any): MockResponse =
        json(JSONObject().put("jsonrpc", "2.0").put("id", JSONObject(body).opt("id")).put("result", result).toString())
}
