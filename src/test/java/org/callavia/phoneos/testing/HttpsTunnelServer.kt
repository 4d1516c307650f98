package org.callavia.phoneos.testing

import java.io.Closeable
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * For code that opens `java.net.URL` connections to fixed https hosts, with no setting and no client handed in: the
 * JVM's https proxy setting points every such call at this MockWebServer, which opens the tunnel and then speaks TLS
 * for [hosts] with a certificate that HttpsURLConnection trusts until [close]. [answer] serves the requests inside.
 */
class HttpsTunnelServer(vararg hosts: String, answer: (RecordedRequest) -> MockResponse) : Closeable {
    private val certificate = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
    private val previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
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
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory)
        server.shutdown()
    }
}
