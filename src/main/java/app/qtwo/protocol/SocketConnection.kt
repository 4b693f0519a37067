/*
 * Wraps a connected Socket as a suspending Connection. Another coroutine, such as the watchdog,
 * can call close to end a read that is blocked.
 * SocketTransport dials the socket, over TLS when the endpoint asks for it, and maps failures to
 * NetworkException kinds.
 */
package app.qtwo.protocol

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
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

/**
 * Dials [Endpoint.connectHost]/[Endpoint.connectPort] (else host and port) within the timeout and,
 * when [Endpoint.tls], runs TLS over it with SNI and the certificate checked against [Endpoint.host].
 */
class SocketTransport(
    private val context: SSLContext,
    private val hostnameVerifier: HostnameVerifier,
) : Transport {
    override suspend fun open(endpoint: Endpoint, timeoutMs: Int): Connection = withContext(Dispatchers.IO) {
        val host = endpoint.connectHost ?: endpoint.host
        val port = endpoint.connectPort ?: endpoint.port
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            if (!endpoint.tls) return@withContext SocketConnection(socket)
            val tls = context.socketFactory.createSocket(socket, endpoint.host, port, true) as SSLSocket
            // The handshake gets the same budget as the connect; reads after it block freely.
            tls.soTimeout = timeoutMs
            tls.startHandshake()
            if (!hostnameVerifier.verify(endpoint.host, tls.session)) {
                throw SSLPeerUnverifiedException("certificate does not match ${endpoint.host}")
            }
            tls.soTimeout = 0
            SocketConnection(tls)
        } catch (e: IOException) {
            runCatching { socket.close() }
            throw when (e) {
                is UnknownHostException -> NetworkException(NetError.UnknownHost, host, e)
                is SocketTimeoutException -> NetworkException(NetError.Timeout, "no connection to $host:$port in ${timeoutMs}ms", e)
                is ConnectException -> NetworkException(NetError.Refused, "$host:$port refused the connection", e)
                is SSLException -> NetworkException(NetError.Tls, e.message ?: "TLS failed with ${endpoint.host}", e)
                else -> NetworkException(NetError.Io, e.message ?: "connection to $host:$port failed", e)
            }
        }
    }
}
