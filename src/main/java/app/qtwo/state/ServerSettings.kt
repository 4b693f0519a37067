/*
 * Describes the server to connect to, turns user input into host and port, and builds the single
 * endpoint used to connect, forcing TLS unless plaintext is allowed for a local host.
 */
package app.qtwo.state

import app.qtwo.protocol.Endpoint
import app.qtwo.protocol.Protocol
import java.util.Locale

/** Server target. Default is TLS on port 443. */
data class ServerSettings(
    val host: String = DEFAULT_HOST,
    val port: Int = Protocol.DEFAULT_PORT,
    val tls: Boolean = true,
) {
    // Ports 443 and 80 are reached over WebSocket; the display then omits the port.
    private val websocket get() = port == 443 || port == 80
    /**
     * Ports 443 and 80 show just the host, e.g. port 8080 shows host:8080.
     */
    val display: String get() = if (websocket) host else "$host:$port"

    /** Plaintext is only accepted for local debug endpoints. */
    fun endpoints(config: AppConfig): List<Endpoint> {
        // TLS is dropped only when tls is false and plaintextAllowed holds for the host.
        val useTls = tls || !plaintextAllowed(host, config)
        return listOf(Endpoint(host.trim().lowercase(Locale.ROOT), port, useTls, websocket = websocket))
    }

    companion object {
        const val DEFAULT_HOST = "server.example"
        private val LOCAL_HOSTS = setOf("10.0.2.2", "127.0.0.1", "localhost")

        /** Plaintext only when the config allows it and the host is a local one. */
        fun plaintextAllowed(host: String, config: AppConfig): Boolean =
            config.allowLocalPlaintext && host.trim().lowercase(Locale.ROOT) in LOCAL_HOSTS

        /** A missing or stored 7000 port maps to 443. */
        fun storedPort(port: Int?): Int = if (port == null || port == Protocol.LEGACY_RAW_PORT) Protocol.DEFAULT_PORT else port
        fun parse(input: String, tls: Boolean): ServerSettings {
            val t = input.trim().lowercase(Locale.ROOT).ifBlank { DEFAULT_HOST }
            val colon = t.lastIndexOf(':')
            // colon > 0 skips a leading colon; a non-numeric or out-of-range suffix leaves the
            // whole text as the host, e.g. h:99999 becomes host h:99999 on 443.
            val port = if (colon > 0) {
                t.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
            } else {
                null
            }
            return if (port != null) {
                ServerSettings(t.substring(0, colon), port, tls)
            } else {
                ServerSettings(t, Protocol.DEFAULT_PORT, tls)
            }
        }
    }
}
