/*
 * The words the screens show for how long ago an agent was seen and for a failure.
 */
package app.qtwo.ui

import app.qtwo.protocol.NetError
import app.qtwo.protocol.NetworkException
import app.qtwo.protocol.ProtocolException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FriendlyTextTest {
    /**
     * Offsets are seconds before now.
     */
    @Test fun seenAgoSteps() {
        val now = 1_000_000L
        // An unknown last-seen time gives no text at all.
        assertNull(seenAgo(null, now))
        // Negative offsets count as just now. Units step up at 60, 3,600 and 86,400 s, and the
        // count rounds down, so 3,599 s reads 59 min and 172,799 s reads 1 day.
        val ago = listOf(-50L, 59, 60, 3_599, 3_600, 86_399, 86_400, 172_799, 172_800)
        assertEquals(
            listOf("just now", "just now", "1 min ago", "59 min ago", "1 h ago", "23 h ago", "1 day ago", "1 day ago", "2 days ago"),
            ago.map { seenAgo(now - it, now) },
        )
    }

    @Test fun friendlyErrorByKind() {
        // A protocol error shows its message with the first letter capitalised.
        assertEquals("Only addresses at x can create", friendlyError(ProtocolException(403, "only addresses at x can create")))
        // Another exception shows its message unchanged.
        assertEquals("empty message", friendlyError(IllegalArgumentException("empty message")))
        // A timeout wraps the detail in parentheses after a fixed sentence.
        assertEquals("The server did not answer in time (no reply).", friendlyError(NetworkException(NetError.Timeout, "no reply")))
        assertEquals(
            "Can't find the server (h.example). Check your connection or the server in Settings.",
            friendlyError(NetworkException(NetError.UnknownHost, "h.example")),
        )
        assertEquals("Secure connection failed: bad cert", friendlyError(NetworkException(NetError.Tls, "bad cert")))
        assertEquals("h:1 refused the connection", friendlyError(NetworkException(NetError.Refused, "h:1 refused the connection")))
        // An exception with no message falls back to its class's simple name.
        assertEquals("IOException", friendlyError(IOException()))
    }
}
