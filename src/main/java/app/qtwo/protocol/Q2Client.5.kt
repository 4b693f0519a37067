/*
 * Turns q2 text commands into suspending calls over one connection. Each command gets a sequence
 * number appended as " @n" and is registered in a pending map, then waits until the reader
 * coroutine completes it with the reply carrying the same tag. Only the reader completes these
 * waits, so start must have run or exchange never returns. Lines without a tag are emitted as
 * events instead. The public wrappers trim and lowercase their arguments and go through ok, which
 * turns a failed reply into an error.
 */
package app.qtwo.protocol

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The q2 client over one [Q2Connection].
 *
 * Every command registers a [CompletableDeferred] keyed by its `@seq`, writes
 * its line, and suspends; the [reader] loop routes each reply to the matching
 * deferred. Lines that carry no `@seq` are emitted on [events].
 *
 * Writes are serialized by [writeLock].
 */
class Q2Client internal constructor(private val conn: Q2Connection) {

    /**
     * Pre-incremented before use, so the first tag sent is 1; exchange and fire both draw from it.
     */
    private var nextSeq = 0
    private val writeLock = Mutex()
    /**
     * An entry lives from just before its line is sent until the reader removes it on its reply or
     * on close.
     */
    private val pending = mutableMapOf<Int, CompletableDeferred<Reply>>()
    private var reader: Job? = null

    /**
     * tryEmit never suspends the reader; an event is dropped when no collector is active or all
     * 256 buffer slots are full.
     */
    private val eventBus = MutableSharedFlow<Event>(extraBufferCapacity = 256)
    /** Server-push events with no pending `@seq`. */
    val events: SharedFlow<Event> = eventBus.asSharedFlow()

    /** Await the next event, up to [ms] milliseconds. */
    suspend fun nextEvent(ms: Long): Event? = withTimeoutOrNull(ms) { events.first() }

    /** Start the reader: one coroutine draining [Q2Connection.receive].
     *  Lines are routed by their `@seq` tag; untagged events go to [events].
     *  Ends on EOF, failing every pending command. */
    internal fun start() {
        // Repeated calls keep the first reader.
        if (reader != null) return
        reader = CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                // An IOException and a null (end of stream) both end the loop.
                val msg = try { conn.receive() } catch (e: IOException) { break } ?: break
                val seq = SeqTag.seqOf(msg)
                if (seq == null) { eventBus.tryEmit(SeqTag.parseLine(msg)); continue }
                // Removing the entry makes each deferred complete once; a tag with no pending
                // entry is silently dropped.
                pending.remove(seq)?.complete(SeqTag.parseReply(msg))
            }
            // Callers still suspended in exchange get an IOException rather than waiting forever.
            for (d in pending.values) {
                d.completeExceptionally(IOException("connection closed"))
            }
            pending.clear()
        }
    }

    /** Send one line tagged with the next `@seq` and suspend for its reply. */
    internal suspend fun exchange(line: String): Reply {
        val deferred = CompletableDeferred<Reply>()
        val seq: Int
        writeLock.withLock {
            // Taking the number and registering the entry under the same lock as the write puts
            // tags on the wire in increasing order, and the entry exists before any reply can
            // arrive.
            seq = ++nextSeq
            pending[seq] = deferred
            try {
                conn.send("$line @$seq")
            } catch (e: IOException) {
                // Dropping the entry on a failed send leaves no orphan for the close loop.
                pending.remove(seq)
                throw e
            }
        }
        return deferred.await()
    }

    private suspend fun ok(verb: String, tail: String = ""): Pair<String, List<Event>> {
        val reply = exchange(splice(verb, tail))
        // A reply with ok false raises the body as a command error; otherwise body and attached
        // event lines are returned together.
        val body = if (reply.ok) reply.body else throw Protocol.commandError(reply.body)
        return body to reply.events
    }

    private fun splice(verb: String, tail: String): String =
        if (tail.isEmpty()) verb else "$verb $tail"

    /** PING: returns the window parsed from the reply, if any. */
    suspend fun ping(): Long? {
        val (body, _) = ok("PING")
        return Protocol.parseWindow(body)
    }

    /** ACCOUNT: returns the reply body for [tag]. */
    suspend fun account(tag: String): String {
        val (body, _) = ok("ACCOUNT ${tag.trim()}")
        return body
    }

    /** BIND: binds [userid]. */
    suspend fun bind(userid: String) {
        ok("BIND ${userid.trim().lowercase()}")
    }

    /** HISTORY: the messages in the reply, with [n] kept within 1..200. */
    suspend fun history(target: String, n: Int): List<Message> {
        // n = 0 becomes 1 and n = 500 becomes 200; only Msg lines among the reply's events are
        // returned.
        val lines = ok("HISTORY ${target.trim().lowercase(Locale.ROOT)} ${n.coerceIn(1, 200)}").second
        return lines.mapNotNull { (it as? ServerLine.Msg)?.message }
    }

    /** KNOCK: line breaks in [note] become spaces; an empty note is left out. */
    suspend fun knock(target: String, note: String = ""): String {
        val n = note.replace('\r', ' ').replace('\n', ' ').trim()
        // target " Bob" with note "hi\nthere" sends "KNOCK bob :hi there".
        val line = "KNOCK ${target.trim().lowercase(Locale.ROOT)}" + (if (n.isEmpty()) "" else " :$n")
        return ok(line).first
    }

    /** KNOCKS: the knocks listed in the reply. */
    suspend fun knocks(): List<Knock> =
        ok("KNOCKS").second.mapNotNull { (it as? ServerLine.Knocked)?.knock }

    suspend fun accept(from: String, room: String? = null) {
        // room null sends "ACCEPT alice"; room " Lobby" sends "ACCEPT alice lobby".
        val roomPart = room?.let { " " + it.trim().lowercase(Locale.ROOT) } ?: ""
        ok("ACCEPT ${from.trim().lowercase(Locale.ROOT)}$roomPart")
    }

    suspend fun decline(from: String, room: String? = null) {
        val roomPart = room?.let { " " + it.trim().lowercase(Locale.ROOT) } ?: ""
        ok("DECLINE ${from.trim().lowercase(Locale.ROOT)}$roomPart")
    }

    /** DEVICE ADD: registers a push token and returns the device id from the reply. */
    suspend fun deviceAdd(platform: String, appId: String, token: String): Long {
        // Both checks throw IllegalArgumentException before anything is sent.
        require(platform == "ios" || platform == "android") { "platform must be ios or android" }
        require(token.isNotEmpty() && token.none { it.isWhitespace() }) { "token must be one word" }
        val protocol = Protocol
        // A body that yields no id becomes an IOException.
        val id = protocol.parseDeviceId(ok("DEVICE ADD $platform $appId $token").first)
            ?: throw IOException("unexpected DEVICE reply")
        return id
    }

    suspend fun deviceDel(id: Long) {
        ok("DEVICE DEL $id")
    }

    /** Fire-and-forget write; send errors are ignored. */
    private fun fire(line: String) {
        // No pending entry is made for this tag, so its reply is discarded by the reader.
        val seq = ++nextSeq
        CoroutineScope(Dispatchers.Default).launch {
            try { conn.send("$line @$seq") } catch (e: IOException) {}
        }
    }

    /**
     * wrap is the public way to build a client; the transport is passed through frameTransport
     * first.
     */
    companion object {
        /** A Q2Client over [transport]. */
        fun wrap(transport: Q2Connection): Q2Client = Q2Client(frameTransport(transport))
    }
}
