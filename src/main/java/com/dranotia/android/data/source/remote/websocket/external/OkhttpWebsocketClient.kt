/*
 * Builds the OkHttpClient and the Request used for the Mist websocket. Each getClient() call reads
 * the environment's bundled CA certificate from raw resources and stores it in clientCert. It then
 * builds a trust store holding just that certificate and restricts TLS to TLSv1.2 with the cipher
 * suites from MistSSLCipherSuite. It also adds an optional proxy and a 20-second ping.
 * getClientCertificate() returns the certificate from the latest build, so a client must be built
 * first; until then the lateinit field throws.
 */
package com.dranotia.android.data.source.remote.websocket.external

import android.content.Context
import com.dranotia.android.data.source.remote.websocket.MistSSLCipherSuite
import com.dranotia.android.data.source.remote.websocket.MistWebsocketClient
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.certificate
import com.dranotia.android.utils.constant.websocketHost
import com.dranotia.android.utils.constant.websocketURL
import java.net.Proxy
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

internal class OkhttpWebsocketClient(val config: MistConfiguration, val environment: Environment) :
    MistWebsocketClient<OkHttpClient> {

    companion object {
        private const val certificateType = "X.509"
        private const val certificateAlias = "ca"
        private const val protocol = "TLSv1.2"
        private const val pingIntervalInSeconds = 20L
        private const val websocketHeaderProtocolKey = "Sec-WebSocket-Protocol"
        /**
         * Subprotocol requested from the server during the websocket handshake.
         */
        private const val websocketHeaderProtocolValue = "mist-ep-v0"
    }

    private lateinit var clientCert: Certificate

    /**
     * Level NONE logs nothing; this one instance is added to every client that is built.
     */
    private var httpLoggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)

    private lateinit var okHttpClient: OkHttpClient

    fun getClient(): OkHttpClient {
        // The !! throws NullPointerException if the configuration's context yields null.
        val context: Context = config.context.get()!!
        okHttpClient = createOkHttpClient(context = context, environment = environment)
        return okHttpClient
    }

    private fun createOkHttpClient(context: Context, environment: Environment): OkHttpClient {
        val certificateFactory = CertificateFactory.getInstance(certificateType)
        val certificateIn = context.resources.openRawResource(environment.certificate())
        // This overwrites clientCert, so getClientCertificate() always reflects the most recent
        // build.
        clientCert = certificateFactory.generateCertificate(certificateIn)
        certificateIn.close()

        // Trust store holding only the environment's bundled CA certificate
        val keyStoreName = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreName)

        keyStore.apply {
            // load(null, null) initialises an empty keystore; setting an entry on an unloaded
            // keystore throws KeyStoreException.
            load(null, null)
            setCertificateEntry(certificateAlias, clientCert)
        }

        val trustManagerFactory: TrustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        trustManagerFactory.init(keyStore)

        // The cast throws ClassCastException if the first trust manager is not an
        // X509TrustManager.
        val trustManager = trustManagerFactory.trustManagers[0] as X509TrustManager

        val sslContext: SSLContext = SSLContext.getInstance(protocol)
        // Passing null key managers means no certificate is presented to the server; the stored
        // certificate only decides which server chains are accepted.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

        val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
        val cipherSuites: Array<CipherSuite> = MistSSLCipherSuite.getCipherSuites()

        // Starts from MODERN_TLS, but cipherSuites() replaces its suite list with the Mist suites.
        val spec: ConnectionSpec =
            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).cipherSuites(*cipherSuites).build()

        val proxyInfo = Utility.getProxyInfo()

        // When the proxy is null, OkHttp falls back to its default proxy selector instead of
        // forcing a direct connection.
        val proxy: Proxy? = if (Utility.isValidForProxy(
                environment.websocketHost(), proxyInfo
            )
        ) Utility.getProxy(proxyInfo) else null

        // With a ping interval set, OkHttp pings every 20 seconds and fails the socket when a pong
        // is missing, which reaches the listener's onFailure.
        return OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory, trustManager).connectionSpecs(Collections.singletonList(spec))
            .addInterceptor(httpLoggingInterceptor)
            .proxy(proxy)
            .pingInterval(pingIntervalInSeconds, TimeUnit.SECONDS).build()
    }

    // Builds a fresh client on every call
    override fun getWebsocketClient(): OkHttpClient {
        return getClient()
    }

    fun createRequest(): Request {
        // The Sec-WebSocket-Protocol header is added to a URL chosen per environment.
        val websocketUrl = environment.websocketURL()

        return Request.Builder()
            .url(websocketUrl)
            .header(websocketHeaderProtocolKey, websocketHeaderProtocolValue)
            .build()
    }

    override fun getClientCertificate(): Certificate {
        return clientCert
    }

}
