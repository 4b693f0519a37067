/*
 * Splits the bytes of a Connection into UTF-8 text lines.
 */
package app.qtwo.protocol

import java.io.ByteArrayOutputStream

/** Reads `\n`-terminated lines from [conn]; the rest of a read stays buffered for the next line. */
internal class LineReader(private val conn: Connection) {
    private val buf = ByteArray(8192)
    private var pos = 0
    private var end = 0
    private val line = ByteArrayOutputStream()

    /** The next line without its `\n` (Protocol.parse trims a `\r`), or null at end of stream. */
    suspend fun readLine(): String? {
        while (true) {
            if (pos == end) {
                val n = conn.read(buf)
                // A last line without `\n` is still returned; the next call gets null.
                if (n < 0) return if (line.size() > 0) take() else null
                pos = 0
                end = n
                continue
            }
            val nl = (pos until end).firstOrNull { buf[it] == '\n'.code.toByte() }
            if (nl == null) {
                line.write(buf, pos, end - pos)
                pos = end
            } else {
                line.write(buf, pos, nl - pos)
                pos = nl + 1
                return take()
            }
        }
    }

    private fun take(): String = line.toString(Charsets.UTF_8.name()).also { line.reset() }
}
