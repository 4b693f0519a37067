/*
 * Wraps a connected Socket as a suspending Connection. Another coroutine, such as the watchdog,
 * can call close to end a read that is blocked.
 */
package app.qtwo.protocol

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [Connection] over a plain socket. The streams are taken once, up front; the blocking reads
 * and writes run on [Dispatchers.IO].
 */
private class SocketConnection(private val socket: Socket) : Connection {
    private val input: InputStream = socket.getInputStream()
    private val output: OutputStream = socket.getOutputStream()

    /**
     * Returns the byte count, or -1 at end of stream, as InputStream.read does.
     */
    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) { input.read(buffer) }

    override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        output.write(bytes)
        output.flush()
    }

    /** Closes the socket, ignoring any error. */
    override fun close() {
        // This also ends any read blocked on the socket.
        runCatching { socket.close() }
    }
}
