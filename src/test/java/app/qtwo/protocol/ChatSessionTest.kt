/*
 * ChatSession's reconnect rules over scripted connections: the back-off doubles per failed pass up
 * to its cap, retryNow cuts a wait short, being online resets the count, and a refused token
 * ends the session without another try, and stop() leaves nothing running.
 */
package app.qtwo.protocol

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatSessionTest {
    /**
     * A SupervisorJob keeps one failed session coroutine from cancelling the rest, and its
     * children are what the stop test counts.
     */
    private val scope = CoroutineScope(SupervisorJob())

    @After fun end() = scope.cancel()

    /** Refuses the first [failures] opens; later ones reach a server that answers HELLO with [hello]. */
    private class Server(var failures: Int, val hello: String) : Transport {
        val conns = CopyOnWriteArrayList<FakeConnection>()
        override suspend fun open(endpoint: Endpoint, timeoutMs: Int): Connection {
            if (failures-- > 0) throw NetworkException(NetError.Refused, "refused")
            // The banner is queued before the client reads. A HELLO gets the scripted hello line
            // and any other command a plain OK.
            return FakeConnection { listOf(if (it.startsWith("HELLO")) hello else "OK") }
                .also { it.push("q2/1"); conns.add(it) }
        }
    }

    /**
     * The cap is four times the minimum, so with a 5 000 ms minimum the waits run 5 000, 10 000,
     * 20 000 and then stay at 20 000.
     */
    private fun session(t: Transport, minBackoffMs: Long, hosts: List<String> = listOf("chat.example")) =
        ChatSession({ hosts.map { Endpoint(it, websocket = false) } }, "me@x", "tok", scope, t,
            minBackoffMs = minBackoffMs, maxBackoffMs = 4 * minBackoffMs).also { it.start() }

    /**
     * Waits at most [ms] for the first state that [pick] maps to non-null and returns that mapped
     * value.
     */
    private fun <T : Any> ChatSession.await(ms: Long = 3_000, pick: (ConnState) -> T?): T =
        runBlocking { withTimeout(ms) { state.mapNotNull(pick).first() } }

    @Test fun backOffDoublesToItsCapAndBeingOnlineResetsIt() {
        val t = Server(failures = 4, hello = "OK hello me@x rooms=#a queued=0")
        val s = session(t, 5_000)
        // each wait is far longer than the await allows, so only retryNow moves on
        val waits = (1..4).map { n ->
            s.await { (it as? ConnState.Waiting)?.takeIf { w -> w.attempt == n } }.also {
                Thread.sleep(30)
                s.retryNow()
            }
        }
        // Attempt 1 waits the minimum, 5 000. Attempt 2 doubles it to 10 000 and attempt 3 to 20
        // 000. Attempt 4 would be 40 000 but is held at the 20 000 cap.
        assertEquals(listOf(5_000L, 10_000, 20_000, 20_000), waits.map { it.retryInMs })
        // The error names the host it came from.
        assertEquals("chat.example: refused", waits[0].error)
        assertEquals(listOf("#a"), s.await { it as? ConnState.Online }.hello.rooms)
        val conn = t.conns.single()
        // On connect the client sends HELLO with its token and feature words, then JOINs each room
        // listed in the hello reply, here only #a.
        assertEquals(listOf("HELLO me@x tok receipts roominfo", "JOIN #a"), List(2) { conn.sent.tryReceive().getOrThrow() })
        conn.close()
        // Going online reset the count, so the first wait after the drop is attempt 1 at the 5 000
        // ms minimum again.
        assertEquals(ConnState.Waiting("connection closed by server", 5_000, 1), s.await { it as? ConnState.Waiting })
        s.stop()
    }

    @Test fun aRefusedTokenEndsInAuthFailedWithoutRetry() {
        val t = Server(failures = 0, hello = "ERR 401 bad token")
        val s = session(t, 10)
        assertEquals(ConnState.AuthFailed("bad token"), s.await { it as? ConnState.AuthFailed })
        // With a 10 ms back-off, a retry would have opened more connections during this pause, yet
        // only one was ever made.
        Thread.sleep(300)
        assertEquals(1, t.conns.size)
        assertEquals(ConnState.AuthFailed("bad token"), s.state.value)
    }

    @Test fun stopLeavesItIdleWithNothingRunningWhileConnectingOrOnline() {
        val tried = CopyOnWriteArrayList<String>()
        val hanging = object : Transport {
            override suspend fun open(endpoint: Endpoint, timeoutMs: Int): Connection {
                tried.add(endpoint.host)
                // The open never returns, so the session stays Connecting on its first host until
                // cancelled.
                awaitCancellation()
            }
        }
        val connecting = session(hanging, 10, listOf("a.example", "b.example"))
        connecting.await { it as? ConnState.Connecting }
        connecting.stop()
        val online = session(Server(failures = 0, hello = "OK hello me@x rooms=#a queued=0"), 10)
        online.await { it as? ConnState.Online }
        online.stop()
        Thread.sleep(300)
        assertEquals(ConnState.Idle, connecting.state.value)
        // Stopping during the first open keeps the session from moving on to b.example.
        assertEquals(listOf("a.example"), tried)
        // Neither session leaves an active coroutine in the shared scope.
        assertEquals(0, scope.coroutineContext.job.children.count { it.isActive })
    }
}
