/*
 * Q2Client over a scripted in-memory server: replies matched to commands by order alone, list
 * replies gathered with their data lines, events in between, ERR codes, silence and hang-ups.
 */
package app.qtwo.protocol

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Q2ClientTest {
    private val ep = Endpoint("chat.example", websocket = false)
    private val events = CopyOnWriteArrayList<ServerLine>()

    private suspend fun connect(s: FakeConnection, onClosed: (Throwable?) -> Unit = {}): Q2Client {
        // The banner is queued first because connect waits for it; without one it times out, as
        // the second test shows.
        s.push("q2/1 test")
        return Q2Client.connect(ep, s, 5_000, onEvent = { events.add(it) }, onClosed = onClosed)
    }

    @Test fun repliesMatchCommandsInOrderAndListsGatherTheirLines() = runBlocking {
        val s = FakeConnection()
        val c = connect(s)
        assertEquals("q2/1", c.banner.version)
        // The handle is sent trimmed and lowercased. The history room is lowercased and its limit
        // of 500 goes out as 200.
        val handle = async { c.handle(" Ann ") }
        val knocks = async { c.knocks() }
        val history = async { c.history("#R", 500) }
        val join = async { runCatching { c.join("#r") } }
        // Commands are written in call order, and replies are later matched by that same order.
        assertEquals(listOf("HANDLE ann", "KNOCKS", "HISTORY #r 200", "JOIN #r"), List(4) { s.sent.receive() })
        s.push(
            "OK available ann", "JOIN #r bob@x",
            "OK knocks 2", "KNOCKED #r bob@x 5 :let me in", "KNOCKED me@x eve@y 6",
            // fewer data lines than announced: the next reply ends the list and goes to JOIN
            "OK history 3", "MSG 1 5 bob@x #r :hi",
            "ERR 403 refused",
            // nothing is waiting for this one
            "OK stray",
        )
        // The JOIN event sitting between OK replies goes to onEvent and does not disturb the
        // matching.
        assertEquals("ann", handle.await())
        assertEquals(listOf("let me in", ""), knocks.await().map { it.body })
        assertEquals(listOf("hi"), history.await().map { it.text })
        // The ERR reaches JOIN because the history list ended early and the next reply in order
        // belongs to JOIN.
        assertEquals(403, (join.await().exceptionOrNull() as ProtocolException).code)
        withTimeout(2_000) { while (events.size < 2) delay(5) }
        // Both the event and the unmatched "OK stray" reach onEvent, in arrival order.
        assertEquals(listOf(ServerLine.Join("#r", "bob@x"), ServerLine.Ok("stray")), events)
        c.close()
    }

    @Test fun silenceTimesOutAndAHangUpFailsTheWaitingCommand() = runBlocking {
        val noBanner = runCatching { Q2Client.connect(ep, FakeConnection(), 200) }.exceptionOrNull()
        assertEquals(NetError.Timeout, (noBanner as NetworkException).kind)

        val quiet = connect(FakeConnection())
        val noReply = runCatching { quiet.raw("PING x", timeoutMs = 200) }.exceptionOrNull()
        assertEquals(NetError.Timeout, (noReply as NetworkException).kind)
        // A reply that times out also closes the client.
        assertFalse(quiet.isOpen())

        val closed = CompletableDeferred<Throwable?>()
        val s = FakeConnection()
        val c = connect(s) { closed.complete(it) }
        val ping = async { runCatching { c.ping("x") } }
        // Waits until PING has been written, so a command is pending when the server hangs up.
        s.sent.receive()
        s.close()
        assertTrue(ping.await().exceptionOrNull() is IOException)
        // onClosed gets the hang-up as an exception with this message.
        assertEquals("connection closed by server", withTimeout(2_000) { closed.await() }?.message)
    }
}
