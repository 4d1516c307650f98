package org.callavia.phoneos.social

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.testing.EntryPointTestApp
import org.callavia.phoneos.testing.routedClient
import org.robolectric.Shadows.shadowOf

/**
 * runBlocking for a test on the main thread whose [block] waits for IM calls: the OpenIM stand-in answers on the main
 * thread, as the SDK does, so [block] runs on another thread while the main looper runs (off the main thread, within
 * such a block, it is runBlocking).
 */
fun <T> runBlockingWithMainLooper(block: suspend CoroutineScope.() -> T): T = if (!Looper.getMainLooper().isCurrentThread) {
    runBlocking(block = block)
} else runBlocking {
    val result = async(Dispatchers.IO, block = block)
    while (result.isActive) {
        shadowOf(Looper.getMainLooper()).idle()
        delay(5)
    }
    result.await()
}

/**
 * The IM session as the app joins it: the exchange session's ProGold user (ExchangeTestRig) logs into the
 * OpenIMManager that the app's entry points hand out; the im-proxy and meeting hosts, which have no setting,
 * reach one JVM-wide server on this machine through the base client (the meeting launcher keeps the client
 * it first derives). Use with `@Config(application = EntryPointTestApp::class)`.
 */
class ImTestRig {
    val app: EntryPointTestApp = ApplicationProvider.getApplicationContext()
    val exchange = ExchangeTestRig()
    val manager = OpenIMManager(server.routedClient())

    init {
        routes.clear()
        requests.clear()
        app.exchangeRepository = exchange.repository
        app.openIMManager = manager
        app.baseHttpClient = server.routedClient()
    }

    /** Answers POST [path] with [json]. */
    fun on(path: String, json: String) {
        routes[path] = json
    }

    fun take(path: String): RecordedRequest {
        while (true) {
            val r = requests.poll(5, TimeUnit.SECONDS) ?: error("no request to $path")
            if (r.requestUrl!!.encodedPath == path) return r
        }
    }

    /** The exchange session becomes ProGold user [uid] (token `token-<uid>`), who logs into IM. */
    fun signIn(uid: Long) = runBlockingWithMainLooper {
        if (manager.loggedIn) manager.logout()
        exchange.authManager.saveTokens("token-$uid", "refresh-$uid", uid)
        openIMManagerFromContext(app).login(app)
    }

    fun shutdown() {
        if (manager.loggedIn) manager.logout()
        exchange.shutdown()
    }

    companion object {
        private val routes = ConcurrentHashMap<String, String>()
        private val requests = LinkedBlockingQueue<RecordedRequest>()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    val body = routes[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
                    return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
                }
            }
            start()
        }
    }
}
