/*
 * Test stand-in for a server: an in-memory Connection (and the Transport that hands it out) whose
 * far end the test scripts line by line.
 */
package app.qtwo.protocol

import kotlinx.coroutines.channels.Channel

/**
 * Lines given to [push] reach the client; each command the client writes lands in [sent] and
 * [reply] may answer it at once. [close] is the server hanging up.
 */
class FakeConnection(private val reply: (String) -> List<String> = { emptyList() }) : Connection, Transport {
    private val incoming = Channel<ByteArray>(Channel.UNLIMITED)
    val sent = Channel<String>(Channel.UNLIMITED)

    fun push(vararg lines: String) = lines.forEach { incoming.trySend("$it\r\n".encodeToByteArray()) }

    override suspend fun read(buffer: ByteArray): Int {
        val b = incoming.receiveCatching().getOrNull() ?: return -1
        b.copyInto(buffer)
        return b.size
    }

    override suspend fun write(bytes: ByteArray) {
        val line = bytes.decodeToString().removeSuffix("\r\n")
        sent.trySend(line)
        push(*reply(line).toTypedArray())
    }

    override fun close() { incoming.close() }

    override suspend fun open(endpoint: Endpoint, timeoutMs: Int): Connection = this
}
