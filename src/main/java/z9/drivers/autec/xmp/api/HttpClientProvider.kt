/*
 * Hands out one shared HttpClient per distinct trust setting, pinned certificate and tunnel
 * target. Each client is built through AutecXmpApi.buildClient on first use and kept in a
 * concurrent map until closeAll.
 */
package z9.drivers.autec.xmp.api

import io.ktor.client.HttpClient

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

import z9.drivers.apisync.ParsedTunnelableAddress

object HttpClientProvider {
    private data class ClientKey(
        val trustAllCerts: Boolean,
        val pinnedCertFingerprint: String?,
        val gatewayId: String?,
        val targetAuthority: String?,
        val targetScheme: String?
    )

    private val cache = ConcurrentHashMap<ClientKey, HttpClient>()

    fun getClient(
        trustAllCerts: Boolean,
        pinnedCertificate: X509Certificate? = null,
        parsedAddress: ParsedTunnelableAddress? = null,
        port: Int? = null,
        scheme: String = "https"
    ): HttpClient {
        /**
         * A pinned certificate is keyed by the SHA-256 of its DER bytes, written as colon-joined
         * two-digit lowercase hex.
         */
        val fingerprint = pinnedCertificate?.let {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.digest(it.encoded).joinToString(":") { b -> "%02x".format(b) }
        }

        /**
         * Only tunneled addresses add gateway, authority and scheme to the key. For host h, port
         * 8443 gives h:8443, while a null or 0 port leaves h.
         */
        val (gatewayId, targetAuthority, targetScheme) =
            if (parsedAddress != null && parsedAddress.isTunneled) {
                Triple(
                    parsedAddress.gatewayId,
                    if (port != null && port != 0) "${parsedAddress.host}:$port" else parsedAddress.host,
                    scheme
                )
            } else {
                Triple(null, null, null)
            }

        val key = ClientKey(trustAllCerts, fingerprint, gatewayId, targetAuthority, targetScheme)
        return cache.getOrPut(key) {
            AutecXmpApi.buildClient(trustAllCerts, pinnedCertificate, parsedAddress, port, scheme)
        }
    }

    /**
     * Closes each cached client and empties the map, so later getClient calls build new ones.
     */
    fun closeAll() {
        cache.values.forEach { it.close() }
        cache.clear()
    }
}
