/*
 * Minimal suspending byte-stream abstraction that the protocol reads from and writes to.
 */
package app.qtwo.protocol

import java.io.IOException

// Byte stream the protocol runs over.
interface Connection {
    @Throws(IOException::class)
    suspend fun read(buffer: ByteArray): Int
    suspend fun write(bytes: ByteArray)
    fun close()
}
