// Stand-in for the Z9 platform's tunnel-service helpers (the host program): a controller address is a plain host,
// or `host@gatewayId`, reached through the tunnel service, which is told the gateway and the target with each request.
package z9.drivers.apisync

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header

class ParsedTunnelableAddress(val host: String, val gatewayId: String?) {
    val isTunneled get() = gatewayId != null
}

object TunnelableAddressParser {
    fun parse(address: String): ParsedTunnelableAddress {
        val at = address.lastIndexOf('@')
        if (at < 0) return ParsedTunnelableAddress(address.trim(), null)
        val host = address.substring(0, at).trim()
        val gatewayId = address.substring(at + 1).trim()
        require(host.isNotEmpty() && gatewayId.isNotEmpty()) { "invalid tunnelable address: $address" }
        return ParsedTunnelableAddress(host, gatewayId)
    }
}

object TunnelHttpClientHelper {
    const val GATEWAY_HEADER = "X-Tunnel-Gateway"
    const val TARGET_HEADER = "X-Tunnel-Target"

    private fun authority(host: String, port: Int?) = if (port != null && port != 0) "$host:$port" else host

    fun computeBaseUrl(parsed: ParsedTunnelableAddress, configuredPort: Int?, connectionScheme: String, tunnelServiceUrl: String?): String {
        if (!parsed.isTunneled) return "$connectionScheme://" + authority(parsed.host, configuredPort)
        if (tunnelServiceUrl.isNullOrBlank()) throw IllegalStateException("tunnel-service URL is not configured (AutecXmpDriver.tunnelServiceUrl)")
        return tunnelServiceUrl.trimEnd('/')
    }

    fun configureIfTunneled(config: HttpClientConfig<*>, parsed: ParsedTunnelableAddress, port: Int?, scheme: String) {
        if (!parsed.isTunneled) return
        config.defaultRequest {
            header(GATEWAY_HEADER, parsed.gatewayId)
            header(TARGET_HEADER, "$scheme://" + authority(parsed.host, port))
        }
    }
}
