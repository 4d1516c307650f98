package org.callavia.phoneos.testing

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ServerSocketFactory
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * For code that calls fixed https hosts with no setting and no client handed in: the JVM's https proxy setting points
 * every such call at this MockWebServer until [close]; it opens the tunnel, then speaks TLS with the certificate that
 * [trustLocalHosts] made every client trust, and [answer] serves the requests inside.
 */
class HttpsTunnelServer(answer: (RecordedRequest) -> MockResponse) : Closeable {
    /** Every connection that the server takes, so that [close] can end each of them. */
    private val connections = ConcurrentLinkedQueue<Socket>()
    private val listener = object : ServerSocket() {
        override fun accept(): Socket = super.accept().also { connections += it }
    }
    private val server = MockWebServer().apply {
        serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket(): ServerSocket = listener
            override fun createServerSocket(port: Int): ServerSocket = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int): ServerSocket = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress): ServerSocket =
                throw UnsupportedOperationException()
        }
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        // HTTP/1.1: over HTTP/2 a screen's parallel calls shared one connection, and under load MockWebServer reset a
        // stream of it (CANCEL), so a call failed at random.
        protocols = listOf(Protocol.HTTP_1_1)
        dispatcher = object : Dispatcher() {
            // The server asks this before the CONNECT, to know that TLS follows the tunnel.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                else answer(request)
        }
        start()
    }

    init {
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        // MockWebServer closes the connections that it tracks, but one whose TLS it was setting up as it shut down could
        // slip past (the plain socket is swapped for the TLS one in its set while its shutdown walks the set), and its
        // shutdown then gave up waiting on that connection's read. So the listener and each connection are closed first.
        listener.close()
        connections.forEach { it.close() }
        server.shutdown()
    }

    companion object {
        /** One certificate for every host of src/test/resources/local-hosts, which all resolve to this machine. */
        private val certificate: HeldCertificate by lazy {
            val hosts = HttpsTunnelServer::class.java.getResource("/local-hosts")!!.readText().lines()
                .filter { !it.startsWith("#") }.flatMap { it.split(" ").drop(1) }.filter { it.isNotBlank() }
            HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        }

        /**
         * Makes the JVM's default TLS context and each OkHttpClient built from now on (the app's are built while it is
         * created) trust that certificate alone: no test reaches a server off this machine.
         */
        fun trustLocalHosts() {
            if (System.getProperty("javax.net.ssl.trustStore") != null) return
            val store = File.createTempFile("local-hosts", ".p12").apply { deleteOnExit() }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("local", certificate.certificate) }
            store.outputStream().use { trusted.store(it, "local".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "local")
            System.setProperty("javax.net.ssl.trustStore", store.path)
        }
    }
}
