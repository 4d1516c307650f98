package org.callavia.phoneos.exchange

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.network.AuthInterceptor
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.network.HostSwitchInterceptor
import org.callavia.phoneos.exchange.network.HostSwitchManager
import org.callavia.phoneos.exchange.network.ProZuulApi
import org.callavia.phoneos.exchange.network.WebSocketManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.repository.ExchangeRepository_Factory
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.wallet.ChainTestKit
import org.callavia.phoneos.wallet.SecureKeyStore
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.importFromPrivateKey
import org.callavia.phoneos.wallet.vault.VaultClient
import org.callavia.phoneos.wallet.vault.VaultPublicKeyCache
import org.callavia.phoneos.wallet.vault.VaultRepository
import org.callavia.phoneos.wallet.vault.VaultTokenStore
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The exchange data layer wired as the app's component wires it, against one MockWebServer.
 * Exchange hosts reach the server through the app's own line setting (HostSwitchManager); the
 * gateway, mall and partner hosts, which have no setting, reach it through [toServer] on the
 * base client the repository and AuthManager are given ([routeAllHosts] also puts it under the
 * exchange client, for the calls that name such a host in full).
 */
class ExchangeTestRig(routeAllHosts: Boolean = false) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, ArrayDeque<MockResponse>>()
    val requests = LinkedBlockingQueue<RecordedRequest>()

    init {
        SoftwareAndroidKeyStore.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                val q = routes[key] ?: return MockResponse().setResponseCode(404)
                synchronized(q) { return if (q.size > 1) q.removeFirst() else q.first() }
            }
        }
        server.start()
    }

    /** Answers [method] [path] with [json] (queued in order; the last one repeats). */
    fun on(method: String, path: String, json: String, code: Int = 200, headers: Map<String, String> = emptyMap()) {
        val r = MockResponse().setResponseCode(code).setBody(json).setHeader("Content-Type", "application/json")
        headers.forEach { (k, v) -> r.setHeader(k, v) }
        routes.getOrPut("$method $path") { ArrayDeque() }.let { synchronized(it) { it.addLast(r) } }
    }

    fun take(path: String): RecordedRequest {
        while (true) {
            val r = requests.poll(5, TimeUnit.SECONDS) ?: error("no request to $path")
            if (r.requestUrl!!.encodedPath == path) return r
        }
    }

    val base: OkHttpClient = ExchangeNetworkModule.provideBaseOkHttpClient()

    /** Test-side routing for hosts that have no setting of their own. */
    val toServer: OkHttpClient = base.newBuilder().addInterceptor { chain ->
        val req = chain.request()
        val url = req.url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(req.newBuilder().url(url).build())
    }.build()

    val hostSwitch = HostSwitchManager(context).apply { setActiveOrigin(server.url("/").toString()) }

    /** The silent vault backup that [importWallet] starts goes to the JVM-wide vault server, not to [server]. */
    private val vaultClient: VaultClient = Retrofit.Builder().baseUrl(ChainTestKit.vault.url("/vault/"))
        .addConverterFactory(GsonConverterFactory.create()).build().create(VaultClient::class.java)
    val walletManager = WalletManager(
        context,
        SecureKeyStore(KeyStoreManager()),
        VaultRepository(vaultClient, VaultPublicKeyCache(vaultClient), VaultTokenStore(context)),
    )
    val authManager = AuthManager(context, walletManager, toServer)
    val exchangeClient = ExchangeNetworkModule.provideOkHttpClient(if (routeAllHosts) toServer else base, AuthInterceptor(authManager), HostSwitchInterceptor(hostSwitch))
    val retrofit: Retrofit = ExchangeNetworkModule.provideRetrofit(exchangeClient)
    val api: ProZuulApi = ExchangeNetworkModule.provideProZuulApi(retrofit)
    val wsManager = WebSocketManager(ExchangeNetworkModule.provideWebSocketClient(base))
    val repository: ExchangeRepository = ExchangeRepository_Factory.newInstance(api, authManager, wsManager, toServer)

    /** A wallet with a known key at the active index. */
    fun importWallet(): String = runBlocking {
        walletManager.importFromPrivateKey(PRIVATE_KEY, 0).also { walletManager.setActiveAccountIndex(0) }
    }

    fun shutdown() = server.shutdown()

    companion object {
        const val PRIVATE_KEY = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
        val ADDRESS: String = org.web3j.crypto.Credentials.create(PRIVATE_KEY).address
        fun ok(data: String) = """{"code":1,"message":"ok","data":$data}"""
    }
}
