/*
 * Describes where and how to connect, and renders it as a readable URL-like string for display.
 */
package app.qtwo.protocol

data class Endpoint(
    val host: String,
    val port: Int = Protocol.DEFAULT_PORT,
    val tls: Boolean = true,
    /** Address actually dialed, if different from [host]. */
    val connectHost: String? = null,
    val connectPort: Int? = null,
    val websocket: Boolean = true,
    val path: String = "/v1/ws",
) {
    override fun toString(): String = buildString {
        if (websocket) append(if (tls) "wss://" else "ws://").append(host).append(':').append(port).append(path)
        else append(if (tls) "tls://" else "tcp://").append(host).append(':').append(port)
        // Appended only when a dial address is set; a missing connectPort falls back to port.
        if (connectHost != null) append(" via ").append(connectHost).append(':').append(connectPort ?: port)
    }
}
