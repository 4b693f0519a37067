/*
 * Wraps a line-based Connection as a request/reply client. connect opens the transport, optionally
 * upgrades it to WebSocket, and reads and parses the banner under a watchdog timeout. It then
 * builds the client and starts a background reader coroutine, which parses each incoming line and
 * passes it to handleIncoming until EOF or an error, then calls onClosed. raw sends a command and
 * waits for the Pending result with a timeout; ping and quit build on raw, and close shuts the
 * connection only once.
 */
package app.qtwo.protocol

import java.io.IOException
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Transport-agnostic QueueTwo client: reads the banner on connect, sends
 * commands and awaits their replies, and hands server events to [onEvent].
 * QUIT is sent at disconnect; the connection is closed either way.
 */
class Q2Client private constructor(
    private val conn: Connection,
    val banner: ServerLine.Banner,
    private val reader: LineReader,
    private val onEvent: (ServerLine) -> Unit,
    private val onClosed: (Throwable?) -> Unit,
) {
    /**
     * Holds the state of one in-flight command until its reply arrives.
     */
    private class Pending(
        val command: String,
        /** LIST reply header word, null for non-LIST commands. */
        val listWord: String?,
    ) {
        /**
         * Completed with the reply line plus any further lines, and awaited by raw.
         */
        val result = CompletableDeferred<Pair<ServerLine, List<ServerLine>>>()
    }

    /**
     * Volatile so that a close made on one thread is visible to the others.
     */
    @Volatile
    private var closed = false

    private fun startReader() {
        // Runs in its own scope rather than the caller's, so it outlives the connect call and
        // stops only at EOF or on an exception.
        CoroutineScope(Dispatchers.Default).launch {
            var failure: Throwable? = null
            try {
                while (true) {
                    val line = reader.readLine() ?: break // EOF involving no cause
                    handleIncoming(Protocol.parse(line))
                }
            } catch (e: Exception) {
                failure = e
            }
            // Called once when the loop ends: with null on a clean EOF, or with the exception that
            // stopped reading.
            onClosed(failure)
        }
    }

    /**
     * Send a QueueTwo protocol command and await its reply.
     * Throws [NetworkException] on timeout.
     */
    suspend fun raw(command: String, timeoutMs: Long = 15_000): Pair<ServerLine, List<ServerLine>> {
        return try {
            // On expiry, withTimeout cancels only the await; the command has already been sent.
            // With the default of 15000 ms, the caller gets a Timeout NetworkException rather than
            // a cancellation.
            withTimeout(timeoutMs) {
                send(command).result.await()
            }
        } catch (e: TimeoutCancellationException) {
            throw NetworkException(NetError.Timeout, "no reply to `$command` in ${timeoutMs}ms")
        }
    }

    suspend fun ping(payload: String): String {
        // Only a Pong reply yields text; any other reply line raises IOException.
        val reply = raw("PING $payload").first
        return (reply as? ServerLine.Pong)?.text
            ?: throw IOException("unexpected PING reply: $reply")
    }

    suspend fun quit() {
        try {
            // Uses a shorter 3-second budget and swallows any failure, so close always runs.
            raw("QUIT", timeoutMs = 3_000)
        } catch (_: Throwable) {
            /* best effort */
        }
        close()
    }

    fun close() {
        // Repeated calls return early, so conn is closed once.
        if (closed) return
        closed = true
        conn.close()
    }

    companion object {
        /** Open, upgrade to WebSocket if needed, and read the banner. */
        suspend fun connect(
            endpoint: Endpoint,
            transport: Transport = platformTransport(),
            timeoutMs: Int = 15_000,
            onEvent: (ServerLine) -> Unit = {},
            onClosed: (Throwable?) -> Unit = {},
        ): Q2Client {
            // The open gets the full timeout on its own; the watchdog budget starts after it.
            val tcp = transport.open(endpoint, timeoutMs)
            // The watchdog covers the setup after the open — WebSocket upgrade, reading
            // the banner, parsing it — so no handshake phase can block past the budget.
            var watchdogFired = false
            val watchdog = CoroutineScope(Dispatchers.Default).launch {
                delay(timeoutMs.toLong())
                // Records expiry so that the catch blocks below can report the resulting read
                // error as a Timeout.
                watchdogFired = true
                tcp.close() // closing the socket is what actually unblocks readLine()
            }
            var conn: Connection = tcp
            try {
                if (endpoint.websocket) {
                    conn = try {
                        WebSocketConnection.open(tcp, endpoint)
                    } catch (e: Exception) {
                        // A failure before the watchdog fires is rethrown unchanged.
                        if (!watchdogFired) throw e
                        throw NetworkException(
                            NetError.Timeout,
                            "no WebSocket upgrade from ${endpoint.host} in ${timeoutMs}ms",
                            e,
                        )
                    }
                }
                val reader = LineReader(conn)
                val bannerLine = try {
                    reader.readLine()
                } catch (e: Exception) {
                    if (!watchdogFired) throw e
                    throw NetworkException(
                        NetError.Timeout,
                        "no banner from ${endpoint.host} in ${timeoutMs}ms",
                        e,
                    )
                }
                // Covers a read that returned normally, for example null from the closed socket,
                // after the watchdog fired.
                if (watchdogFired) {
                    throw NetworkException(
                        NetError.Timeout,
                        "no banner from ${endpoint.host} in ${timeoutMs}ms",
                    )
                }
                if (bannerLine == null) {
                    throw NetworkException(NetError.Closed, "closed before banner")
                }
                // The first line must parse as a Banner; otherwise at most 80 characters of it are
                // reported.
                val banner = Protocol.parse(bannerLine) as? ServerLine.Banner
                    ?: throw IOException(
                        "not a QueueTwo server: ${bannerLine.take(80)}",
                    )
                return Q2Client(conn, banner, reader, onEvent, onClosed).also { it.startReader() }
            } catch (e: Throwable) {
                // Closes the raw socket on every failure, including the NetworkExceptions thrown
                // above, then rethrows.
                tcp.close() // covers every failure path after the raw TCP open
                throw e
            } finally {
                // Runs on success too, so a late watchdog cannot close the live client's socket.
                watchdog.cancel()
            }
        }

        /**
         * Current wall-clock time in epoch milliseconds.
         */
        internal fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
    }
}
