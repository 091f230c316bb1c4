// Stand-in for the Z9 platform's TLS helpers (the host program): trust-all and pinned trust managers,
// fetching a server's certificate and parsing X.509 certificates, with the JDK's own TLS.
package z9.util

import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object SSLUtil {
    fun createTrustAllCertsTrustManager(): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /** Trusts a server only when its leaf certificate is the pinned one. */
    fun createPinnedCertTrustManager(pinned: X509Certificate): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("client certificates are not accepted")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            if (chain.isNullOrEmpty() || !chain[0].encoded.contentEquals(pinned.encoded)) {
                throw CertificateException("server certificate is not the pinned one")
            }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(pinned)
    }

    fun fetchServerCertificate(host: String, port: Int): X509Certificate {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf<TrustManager>(createTrustAllCertsTrustManager()), null)
        (context.socketFactory.createSocket(host, port) as SSLSocket).use { socket ->
            socket.startHandshake()
            return socket.session.peerCertificates[0] as X509Certificate
        }
    }
}

object KeystoreUtil {
    fun parseX509Certificate(bytes: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(bytes.inputStream()) as X509Certificate
}
