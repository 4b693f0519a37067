/*
 * Runs one reader coroutine that parses each incoming line and either passes it to the event
 * callback or resolves the oldest pending request. Requests wait in a mutex-guarded FIFO. A list
 * reply switches the client into a collecting state that gathers data lines until the announced
 * count is reached. When the stream ends or fails, shutdown fails every outstanding request,
 * closes the connection and reports the cause once.
 */
package app.qtwo.protocol

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Asynchronous Q2 client over one [Connection].
 *
 * Responses carry no correlation IDs: OK, ERR and PONG lines are matched to pending requests
 * purely by arrival order. A list request is answered by an `OK` line carrying a count, followed
 * by that many data lines; the client collects that whole group and resolves ONE pending request
 * with it. All other lines, and replies that arrive while nothing is pending, are delivered via
 * [onEvent].
 */
class Q2Client private constructor(
    private val conn: Connection,
    val banner: ServerLine.Banner,
    private val reader: LineReader,
    private val onEvent: (ServerLine) -> Unit,
    private val onClosed: (Throwable?) -> Unit,
) {

    /** A pending request: the command sent and, for list requests, the word used to read the count. */
    private class Pending(val command: String, val listWord: String?) {
        /**
         * Completed with the reply line plus any gathered data lines, or completed exceptionally
         * by shutdown.
         */
        val result = CompletableDeferred<Pair<ServerLine, List<ServerLine>>>()
    }

    /**
     * Cancelled as the last step of shutdown, which ends the reader coroutine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    /**
     * The head is removed when the next OK, ERR or PONG arrives, so requests must be enqueued in
     * the order the server answers them.
     */
    private val pending: ArrayDeque<Pending> = ArrayDeque()

    /** Follow-up lines still expected for the current multi-line response. */
    private var collectLeft = 0
    /**
     * Non-null only while a list reply is being gathered; it holds a request that has already left
     * pending.
     */
    private var collecting: Pending? = null
    private var collectOk: ServerLine.Ok? = null
    private val collected = ArrayList<ServerLine>()

    @Volatile private var closed = false
    /**
     * Makes shutdown run at most once.
     */
    private var finished = false

    /** Epoch millis when the last non-empty protocol line arrived. */
    @Volatile var lastReceivedAt: Long = nowMillis()
        private set

    val isOpen: Boolean get() = !closed

    private fun startReader() {
        scope.launch {
            var cause: Throwable? = null
            try {
                while (true) {
                    // A null line means end of stream, so the loop exits normally.
                    val line = reader.readLine() ?: break // EOF
                    if (line.isEmpty()) continue
                    lastReceivedAt = nowMillis()
                    handleLine(line)
                }
            } catch (t: Throwable) {
                // Failures raised after the client is marked closed are not reported, so onClosed
                // receives null.
                if (!closed) cause = t
            }
            // Example: the server hits EOF while the client is still open, so onClosed gets
            // IOException("connection closed by server").
            val closeCause = cause ?: if (!closed) IOException("connection closed by server") else null
            shutdown(closeCause)
        }
    }

    private suspend fun handleLine(raw: String) {
        val line = Protocol.parse(raw)

        // Mid-collection: data lines are gathered until the announced count is reached;
        // any other line ends the group early.
        if (collecting != null) {
            when (line) {
                is ServerLine.Msg, is ServerLine.Knocked, is ServerLine.Device, is ServerLine.Agent,
                is ServerLine.Allowed, is ServerLine.Blocked, is ServerLine.RoleDef, is ServerLine.Assigned,
                is ServerLine.RoomInfo -> {
                    collected.add(line)
                    // Example: an OK announcing 3 gathers three lines; the third brings
                    // collectLeft to 0 and resolves the request.
                    collectLeft--
                    if (collectLeft == 0) finishCollect()
                    return
                }
                else -> finishCollect() // response finished early (or error); dispatch normally
            }
        }

        when (line) {
            is ServerLine.Ok, is ServerLine.Err, is ServerLine.Pong -> {}
            else -> { onEvent(line); return } // unsolicited
        }

        val head = lock.withLock { if (pending.isEmpty()) null else pending.removeFirst() }
        // A reply that arrives while nothing is pending becomes an event.
        if (head == null) { onEvent(line); return }

        val expected = if (head.listWord != null && line is ServerLine.Ok) {
            // An unparseable count counts as 0, so the request completes with no data lines.
            Protocol.parseListCount(head.listWord, line.text) ?: 0
        } else 0

        if (expected > 0) {
            collecting = head
            collectOk = line as ServerLine.Ok
            collectLeft = expected
            collected.clear()
        } else {
            head.result.complete(line to emptyList())
        }
    }

    private fun finishCollect() {
        val head = collecting ?: return
        val ok = collectOk!!
        head.result.complete(ok to collected.toList())
        collecting = null
        collectOk = null
        collectLeft = 0
        collected.clear()
    }

    private suspend fun shutdown(error: Throwable?) {
        if (finished) return
        finished = true
        val toFail: List<Pending>
        lock.withLock {
            closed = true
            // The request being collected is no longer in pending, so it is added here to be
            // failed as well.
            toFail = pending.toList() + listOfNotNull(collecting)
            pending.clear()
        }
        collecting = null
        // Waiting callers always get an exception, even when onClosed receives null.
        val failure = error ?: IOException("connection closed")
        toFail.forEach { it.result.completeExceptionally(failure) }
        conn.close()
        onClosed(error)
        scope.cancel()
    }

    companion object {
        internal fun nowMillis(): Long = System.currentTimeMillis()
    }
}
