/*
 * Opens the byte stream a client talks over; platformTransport supplies the socket-based one.
 */
package app.qtwo.protocol

/** Opens a [Connection] to an [Endpoint]. */
interface Transport {
    /** Connects within [timeoutMs]; failures are [NetworkException]s. */
    suspend fun open(endpoint: Endpoint, timeoutMs: Int): Connection
}
