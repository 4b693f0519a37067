/*
 * Runs one reader coroutine that parses each incoming line and either passes it to the event
 * callback or resolves the oldest pending request. Requests wait in a mutex-guarded FIFO. A list
 * reply switches the client into a collecting state that gathers data lines until the announced
 * count is reached. When the stream ends or fails, shutdown fails every outstanding request,
 * closes the connection and reports the cause once.
 */
package app.qtwo.protocol

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Asynchronous Q2 client over one [Connection].
 *
 * Responses carry no correlation IDs: OK, ERR and PONG lines are matched to pending requests
 * purely by arrival order. A list request is answered by an `OK` line carrying a count, followed
 * by that many data lines; the client collects that whole group and resolves ONE pending request
 * with it. All other lines, and replies that arrive while nothing is pending, are delivered via
 * [onEvent].
 *
 * Transport-agnostic QueueTwo client: reads the banner on connect, sends
 * commands and awaits their replies, and hands server events to [onEvent].
 * QUIT is sent at disconnect; the connection is closed either way.
 */
class Q2Client private constructor(
    private val conn: Connection,
    val banner: ServerLine.Banner,
    private val reader: LineReader,
    private val onEvent: (ServerLine) -> Unit,
    private val onClosed: (Throwable?) -> Unit,
) {

    /** A pending request: the command sent and, for list requests, the word used to read the count. */
    internal class Pending(val command: String, val listWord: String?) {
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

    /**
     * Volatile so that a close made on one thread is visible to the others.
     */
    @Volatile private var closed = false
    /**
     * Makes shutdown run at most once.
     */
    private var finished = false

    /** Epoch millis when the last non-empty protocol line arrived. */
    @Volatile var lastReceivedAt: Long = nowMillis()
        private set

    fun isOpen(): Boolean = !closed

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

    /*
     * Sends single-line text commands over a Connection and suspends until each reply arrives, with
     * REGISTER, DNSSETUP and VERIFY helpers built on top. raw writes each command under a mutex and
     * queues its Pending waiter in the same critical section, so queue order always matches the order
     * commands hit the wire; raw itself only awaits the waiter's deferred. ok turns a reply into its
     * text, throwing on Err or any other line kind, and the public helpers normalise the address and
     * hand that text to Protocol parsers.
     */

    /** Send one command, await its reply. listWord -> reply is a list; no reply within
     *  timeoutMs -> connection closed and NetworkException(Timeout). Closed -> IOException. */
    suspend fun raw(command: String, timeoutMs: Long = 15_000): Pair<ServerLine, List<ServerLine>> {
        require(!command.contains('\n') && !command.contains('\r')) { "command must be one line" }
        // The verb is uppercased, so "role list" matches ROLE and then startsWith("ROLE LIST")
        // gives "assigned", while "role set" gives null.
        val verb = command.substringBefore(' ').uppercase()
        // List replies per command.
        val listWord: String? = when (verb) {
            "KNOCKS" -> "knocks"
            "DEVICES" -> "devices"
            "ROLE" -> if (command.uppercase().startsWith("ROLE LIST")) "assigned" else null
            "AGENT" -> if (command.uppercase().startsWith("AGENT ALLOWED ")) "allowed" else null
            "ROLES" -> "roles"
            "ROOMINFO", "ROOMSET" -> "roominfo"
            "AGENTS" -> "agents"
            "BLOCKS" -> "blocks"
            "HISTORY" -> "history"
            else -> null
        }
        val p = Pending(command, listWord)
        // Queueing and writing under one lock keeps two concurrent callers from writing in one
        // order but queueing in the other.
        lock.withLock {
            if (closed) throw IOException("not connected")
            pending.addLast(p)
            try {
                conn.write((command + "\r\n").encodeToByteArray())
            } catch (e: Exception) {
                // A failed write drops its waiter so no later reply is matched to a command that
                // was never sent.
                pending.remove(p)
                throw e
            }
        }
        // withTimeout: a reply that never comes must not hang the caller forever —
        // give up as a timeout and drop the connection.
        return try {
            // On expiry, withTimeout cancels only the await; the command has already been sent.
            withTimeout(timeoutMs) { p.result.await() }
        } catch (e: TimeoutCancellationException) {
            close()
            throw NetworkException(NetError.Timeout, "no reply to ${command.substringBefore(' ')} in ${timeoutMs}ms")
        }
    }

    /**
     * Defaults to 20 s, which register uses, while DNSSETUP gets 30 s and VERIFY 45 s.
     */
    private suspend fun ok(command: String, timeoutMs: Long = 20_000): Pair<String, List<ServerLine>> {
        val (line, msgs) = raw(command, timeoutMs)
        return when (line) {
            is ServerLine.Ok -> line.text to msgs
            is ServerLine.Err -> throw ProtocolException(line.code, line.text)
            else -> throw IOException("unexpected reply: $line")
        }
    }

    suspend fun ping(payload: String): String {
        // Only a Pong reply yields text; any other reply line raises IOException.
        val reply = raw("PING $payload").first
        return (reply as? ServerLine.Pong)?.text
            ?: throw IOException("unexpected PING reply: $reply")
    }

    suspend fun quit() {
        try {
            // Uses a shorter 3-second budget and swallows any failure, so close always runs.
            raw("QUIT", timeoutMs = 3_000)
        } catch (_: Throwable) {
            /* best effort */
        }
        close()
    }

    fun close() {
        // Repeated calls return early, so conn is closed once.
        if (closed) return
        closed = true
        conn.close()
    }

    suspend fun register(addr: String, key: String? = null): Protocol.Proof {
        val cmd = "REGISTER ${addr.trim().lowercase()}${key?.let { " $it" } ?: ""}"
        val (text, _) = ok(cmd)
        return Protocol.parseRegister(text) ?: throw IOException("unexpected REGISTER reply")
    }

    suspend fun dnsSetup(addr: String, value: String): Protocol.DnsSetup {
        val (text, _) = ok("DNSSETUP ${addr.trim().lowercase()} $value", timeoutMs = 30_000)
        return Protocol.parseDnsSetup(text) ?: throw IOException("unexpected DNSSETUP reply")
    }

    /** VERIFY gets a longer timeout than the default. */
    suspend fun verify(addr: String, key: String? = null): String {
        val cmd = "VERIFY ${addr.trim().lowercase()}${key?.let { " $it" } ?: ""}"
        val (line, _) = ok(cmd, timeoutMs = 45_000)
        return Protocol.parseToken(line) ?: throw IOException("unexpected VERIFY reply")
    }

    /*
     * Builds one-line text commands, normalizes their arguments and sends each through ok, using the
     * first element of its result as the reply line. Methods that return a value pass that reply to a
     * Protocol parser and throw IOException when the parser returns null, so callers never get null.
     */

    /** Sends `CLAIM` for [addr] with [code], whitespace removed; returns the token parsed from the reply. */
    suspend fun claim(addr: String, code: String): String {
        // Every whitespace character is removed from the claim code, so "12 34" is sent as "1234",
        // while the address is only trimmed and lowercased.
        val reply = ok("CLAIM ${addr.trim().lowercase()} ${code.filterNot { it.isWhitespace() }}").first
        return Protocol.parseToken(reply) ?: throw IOException("unexpected CLAIM reply")
    }

    /** Sends `HANDLE` for [handle]; returns the value parsed from the reply. */
    suspend fun handle(handle: String): String {
        val reply = ok("HANDLE ${handle.trim().lowercase()}").first
        return Protocol.parseAvailable(reply) ?: throw IOException("unexpected HANDLE reply")
    }

    /** Sends `EMAIL` for [email], followed by [handle] when it is not blank. */
    suspend fun email(email: String, handle: String? = null) {
        // A null or blank handle leaves just the email. This is the only command that passes an
        // explicit 45_000 ms timeout to ok.
        ok("EMAIL ${email.trim().lowercase()}${if (!handle.isNullOrBlank()) " ${handle.trim().lowercase()}" else ""}", timeoutMs = 45_000)
    }

    /** Sends the challenge [code] for [email]; returns the pair parsed from the reply. */
    suspend fun code(email: String, code: String): Pair<String, String> {
        // The code is trimmed but, unlike the email, keeps its case.
        val reply = ok("CODE ${email.trim().lowercase()} ${code.trim()}").first
        return Protocol.parseEmailToken(reply) ?: throw IOException("unexpected CODE reply")
    }

    /** Sends one `HELLO` line with [addr], the one-word [token] and the requested options. */
    suspend fun hello(
        addr: String,
        token: String,
        sendOnly: Boolean = false,
        receipts: Boolean = false,
        roomInfo: Boolean = false,
    ): Protocol.Hello {
        // Fails with IllegalArgumentException before anything is sent, because a space in the
        // token would split it into extra words on the HELLO line.
        require(!token.any { it.isWhitespace() } && token.isNotEmpty()) { "token must be one word" }
        // Option words follow in a fixed order: sendOnly plus roomInfo gives "HELLO a@b tok
        // send-only roominfo".
        return Protocol.parseHello(
            ok(
                "HELLO ${addr.trim().lowercase()} $token" +
                    (if (sendOnly) " send-only" else "") +
                    (if (receipts) " receipts" else "") +
                    (if (roomInfo) " roominfo" else ""),
            ).first,
        ) ?: throw IOException("unexpected HELLO reply")
    }

    /** Enters [room]. */
    suspend fun join(room: String) {
        ok("JOIN ${room.trim().lowercase()}")
    }

    /** Leaves [room]. */
    suspend fun part(room: String) {
        ok("PART ${room.trim().lowercase()}")
    }

    /** Invites [addr] to [room]. */
    suspend fun invite(room: String, addr: String) {
        ok("INVITE ${room.trim().lowercase()} ${addr.trim().lowercase()}")
    }

    /*
     * Builds each request line, sends it through ok and turns the reply into a result. Every room,
     * target or address argument is trimmed and lowercased first. Single-reply commands parse the
     * pair's first element, while room commands filter its second element for RoomInfo lines.
     */

    /** Send a message; returns the server-assigned id on success. */
    suspend fun msg(target: String, text: String): Long {
            // Empty text fails with IllegalArgumentException before anything is sent.
            require(text.isNotEmpty()) { "empty message" }
            val reply = ok("MSG ${target.trim().lowercase()} :${Protocol.escape(text)}").first
            // A reply the parser cannot read becomes an IOException rather than a null id.
            return Protocol.parseSentId(reply) ?: throw IOException("unexpected MSG reply")
        }

    /** The receipts the server reports for [addr]. */
    suspend fun receipts(addr: String): Protocol.Receipts {
            val reply = ok("RECEIPTS ${addr.trim().lowercase()}").first
            return Protocol.parseReceipts(reply) ?: throw IOException("unexpected RECEIPTS reply")
        }

    /** Mark [from] as read, up to the id [upTo] when one is given. */
    suspend fun read(from: String, upTo: Long? = null) {
            // With no upTo the command has no second argument: read(" Bob ", 42) sends "READ bob
            // 42", and read("bob") sends "READ bob".
            val arg = if (upTo != null) " $upTo" else ""
            ok("READ ${from.trim().lowercase()}$arg")
        }

    /** Room details, for one [room] or for all when it is null. */
    suspend fun roomInfo(room: String? = null): List<ServerLine.RoomInfo> {
            val arg = room?.let { " ${it.trim().lowercase()}" } ?: ""
            val result = ok("ROOMINFO$arg")
            // Any second-element lines that are not RoomInfo are dropped, so the list may be
            // empty.
            return result.second.filterIsInstance<ServerLine.RoomInfo>()
        }

    /** Set a room's display name; returns the server's resulting info. */
    suspend fun setRoomName(room: String, name: String): ServerLine.RoomInfo? {
            // CR and LF become spaces so the name cannot break the request into more than one
            // line; a blank result sends the bare keyword "name".
            val clean = name.replace('\r', ' ').replace('\n', ' ').trim()
            val suffix = if (clean.isEmpty()) "name" else "name :$clean"
            val result = ok("ROOMSET ${room.trim().lowercase()} $suffix")
            // Returns null when no RoomInfo line came back.
            return result.second.filterIsInstance<ServerLine.RoomInfo>().firstOrNull()
        }

    /** Set (or clear, by passing `null` or a blank value) a room's icon. */
    suspend fun setRoomIcon(room: String, icon: String?): ServerLine.RoomInfo? {
            // A null or blank icon, such as "  ", is sent as "-".
            val value = icon?.trim()?.takeIf { it.isNotEmpty() } ?: "-"
            val result = ok("ROOMSET ${room.trim().lowercase()} icon $value")
            return result.second.filterIsInstance<ServerLine.RoomInfo>().firstOrNull()
        }

    /** The room's member list. */
    suspend fun who(room: String): List<Protocol.Member> {
        val reply = ok("WHO ${room.trim().lowercase()}").first
        return Protocol.parseWho(reply)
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
        // A body that yields no id becomes an IOException.
        return Protocol.parseDeviceId(ok("DEVICE ADD $platform $appId $token").first)
            ?: throw IOException("unexpected DEVICE reply")
    }

    suspend fun deviceDel(id: Long) {
        ok("DEVICE DEL $id")
    }

    /*
     * Sends text commands for devices, agents, Prime and hosting through ok, then turns the reply's
     * first string into typed results with the Protocol, Prime and Host parsers, or keeps only the
     * listed lines of one type. Names and addresses are trimmed and lowercased before sending. An
     * unparseable reply raises IOException, and ProtocolException passes through except where a status
     * code means absence.
     */

    /* Devices listed in the DEVICES reply. */
    suspend fun devices(): List<ServerLine.Device> =
        ok("DEVICES").second.filterIsInstance<ServerLine.Device>()

    /* Adds an agent under the given name and returns the server's claim. */
    suspend fun agentAdd(name: String): Protocol.AgentClaim {
        return Protocol.parseAgentClaim(ok("AGENT ADD ${name.trim().lowercase()}").first)
            ?: throw IOException("unexpected AGENT reply")
    }

    /**
     * The reply is discarded, so failure shows only as an exception from ok.
     */
    suspend fun agentDel(addr: String) { ok("AGENT DEL ${addr.trim().lowercase()}") }

    suspend fun agents(): List<ServerLine.Agent> =
        ok("AGENTS seen hosted").second.filterIsInstance<ServerLine.Agent>()

    /* The Prime state, or `null` on a 400 reply; any other failure is rethrown. */
    suspend fun prime(): Prime.State? =
        try {
            Prime.parseState(ok("PRIME").first)
        } catch (e: ProtocolException) {
            if (e.code == 400) null else throw e
        }
    /**
     * Takes the first non-space token after "prime", so a reply such as "prime abc on" returns
     * "abc".
     */
    suspend fun primeOn(): String =
        Regex("^prime (\\S+) on").find(ok("PRIME ON").first)?.groupValues?.get(1)
            ?: throw IOException("unexpected PRIME reply")
    suspend fun primeOff() { ok("PRIME OFF") }

    /* Requests a hosting offer from the server. */
    suspend fun hostOffer(): Host.Offer =
        Host.parseOffer(ok("HOST OFFER").first) ?: throw IOException("unexpected HOST reply")

    /* The hosted session for the agent, or `null` on a 404 reply;
     * any other failure is rethrown. */
    suspend fun host(agent: String): Host.Info? =
        try {
            Host.parseInfo(ok("HOST ${agent.trim().lowercase()}").first)
        } catch (e: ProtocolException) {
            if (e.code == 404) null else throw e
        }

    /*
     * Builds one-line text commands for host, agent-permission and notification settings, and passes
     * each to ok, which returns a first reply line and a list of parsed lines. Agent and target names
     * are trimmed and lowercased before sending.
     */

    suspend fun hostSet(agent: String, provider: String, model: String?, key: String?): Host.Info {
        if (key != null)
            // The key is placed inside a single command line, so a line break in it fails here.
            require('\n' !in key && '\r' !in key) { "The key is one line" }
        val target = agent.trim().lowercase()
        val modelPart = model?.let { " $it" }.orEmpty()
        // With model "m1" and key " abc ", this sends "HOST SET bot p m1 :abc".
        val keyPart = key?.let { " :${it.trim()}" }.orEmpty()
        val (line, _) = ok("HOST SET $target $provider$modelPart$keyPart")
        return Host.parseInfo(line) ?: throw IOException("unexpected HOST reply")
    }

    suspend fun hostPrompt(agent: String, prompt: String) {
        val target = agent.trim().lowercase()
        // Unlike the key, the prompt is passed through Protocol.escape instead of being checked
        // for line breaks.
        ok("HOST PROMPT $target :${Protocol.escape(prompt.trim())}")
    }

    suspend fun hostDel(agent: String) {
        val target = agent.trim().lowercase()
        ok("HOST DEL $target")
    }

    /**
     * Only Allowed lines are kept, and other reply lines are dropped.
     */
    suspend fun agentAllowed(agent: String): List<ServerLine.Allowed> =
        ok("AGENT ALLOWED ${agent.trim().lowercase()}").second.filterIsInstance<ServerLine.Allowed>()

    suspend fun agentAllow(agent: String, target: String) {
        ok("AGENT ALLOW ${agent.trim().lowercase()} ${target.trim().lowercase()}")
    }

    suspend fun agentDeny(agent: String, target: String) {
        ok("AGENT DENY ${agent.trim().lowercase()} ${target.trim().lowercase()}")
    }

    @Throws(IOException::class)
    suspend fun notify(on: Boolean? = null, preview: Boolean? = null): Protocol.NotifySetting {
        // Null arguments are left out, so notify() sends a bare NOTIFY and notify(on = false)
        // sends "NOTIFY off".
        val args = listOfNotNull(
            on?.let { if (it) "on" else "off" },
            preview?.let { if (it) "preview" else "private" }
        )
        val (line, _) = ok((listOf("NOTIFY") + args).joinToString(" "))
        return Protocol.parseNotify(line) ?: throw IOException("unexpected NOTIFY reply")
    }

    /*
     * Builds single-line text commands for roles, blocks, reports and account deletion, trimming and
     * lowercasing every address, room and role argument before sending it. The list queries keep only
     * the reply items of the expected ServerLine subtype and ignore everything else, while REPORT
     * reads its result from the reply text instead.
     */

    suspend fun roleDefs(): List<ServerLine.RoleDef> = try {
        ok("ROLES").second.filterIsInstance<ServerLine.RoleDef>()
    } catch (e: ProtocolException) {
        // A 400 reply means the node has no role definitions to list.
        if (e.code == 400) emptyList() else throw e
    }

    suspend fun assigned(room: String): List<ServerLine.Assigned> =
        ok("ROLE LIST ${room.trim().lowercase()}").second.filterIsInstance<ServerLine.Assigned>()

    suspend fun setRole(agent: String, room: String, role: String) {
        ok("ROLE SET ${agent.trim().lowercase()} ${room.trim().lowercase()} ${role.trim().lowercase()}")
    }

    suspend fun block(addr: String) {
        ok("BLOCK ${addr.trim().lowercase()}")
    }

    suspend fun unblock(addr: String) {
        ok("UNBLOCK ${addr.trim().lowercase()}")
    }

    suspend fun blocks(): List<ServerLine.Blocked> =
        ok("BLOCKS").second.filterIsInstance<ServerLine.Blocked>()

    /** Sends a REPORT and returns the id the node assigned to it. */
    suspend fun report(addr: String, msgId: Long? = null, reason: String = ""): Long {
        // The reason travels as a single trailing parameter, so line breaks are flattened and it is capped.
        val r = reason.replace('\r', ' ').replace('\n', ' ').trim().take(500)
        // For example, report(" Bob", 7, "spam\nlinks") sends "REPORT bob 7 :spam links", while a
        // null msgId and a blank reason send just "REPORT bob".
        val text = ok(
            "REPORT ${addr.trim().lowercase()}${msgId?.let { " $it" } ?: ""}${if (r.isNotEmpty()) " :$r" else ""}"
        ).first
        // A reply such as "reported 42" returns 42, and a reply that does not begin that way
        // throws IOException.
        return Regex("^reported (\\d+)").find(text)?.groupValues?.get(1)?.toLong()
            ?: throw IOException("unexpected REPORT reply")
    }

    suspend fun deleteAccount(addr: String) {
        ok("ACCOUNT DELETE ${addr.trim().lowercase()}")
    }

    /*
     * Wraps a line-based Connection as a request/reply client. connect opens the transport, optionally
     * upgrades it to WebSocket, and reads and parses the banner under a watchdog timeout. It then
     * builds the client and starts a background reader coroutine, which parses each incoming line and
     * passes it to handleLine until EOF or an error, then calls onClosed. raw sends a command and
     * waits for the Pending result with a timeout; ping and quit build on raw, and close shuts the
     * connection only once.
     */

    companion object {
        /** Open, upgrade to WebSocket if needed, and read the banner. */
        suspend fun connect(
            endpoint: Endpoint,
            transport: Transport = platformTransport(),
            timeoutMs: Int = 15_000,
            onEvent: (ServerLine) -> Unit = {},
            onClosed: (Throwable?) -> Unit = {},
        ): Q2Client {
            // The open gets the full timeout on its own; the watchdog budget starts after it.
            val tcp = transport.open(endpoint, timeoutMs)
            // The watchdog covers the setup after the open — WebSocket upgrade, reading
            // the banner, parsing it — so no handshake phase can block past the budget.
            var watchdogFired = false
            val watchdog = CoroutineScope(Dispatchers.Default).launch {
                delay(timeoutMs.toLong())
                // Records expiry so that the catch blocks below can report the resulting read
                // error as a Timeout.
                watchdogFired = true
                tcp.close() // closing the socket is what actually unblocks readLine()
            }
            var conn: Connection = tcp
            try {
                if (endpoint.websocket) {
                    conn = try {
                        WebSocketConnection.open(tcp, endpoint)
                    } catch (e: Exception) {
                        // A failure before the watchdog fires is rethrown unchanged.
                        if (!watchdogFired) throw e
                        throw NetworkException(
                            NetError.Timeout,
                            "no WebSocket upgrade from ${endpoint.host} in ${timeoutMs}ms",
                            e,
                        )
                    }
                }
                val reader = LineReader(conn)
                val bannerLine = try {
                    reader.readLine()
                } catch (e: Exception) {
                    if (!watchdogFired) throw e
                    throw NetworkException(
                        NetError.Timeout,
                        "no banner from ${endpoint.host} in ${timeoutMs}ms",
                        e,
                    )
                }
                // Covers a read that returned normally, for example null from the closed socket,
                // after the watchdog fired.
                if (watchdogFired) {
                    throw NetworkException(
                        NetError.Timeout,
                        "no banner from ${endpoint.host} in ${timeoutMs}ms",
                    )
                }
                if (bannerLine == null) {
                    throw NetworkException(NetError.Closed, "closed before banner")
                }
                // The first line must parse as a Banner; otherwise at most 80 characters of it are
                // reported.
                val banner = Protocol.parse(bannerLine) as? ServerLine.Banner
                    ?: throw IOException(
                        "not a QueueTwo server: ${bannerLine.take(80)}",
                    )
                return Q2Client(conn, banner, reader, onEvent, onClosed).also { it.startReader() }
            } catch (e: Throwable) {
                // Closes the raw socket on every failure, including the NetworkExceptions thrown
                // above, then rethrows.
                tcp.close() // covers every failure path after the raw TCP open
                throw e
            } finally {
                // Runs on success too, so a late watchdog cannot close the live client's socket.
                watchdog.cancel()
            }
        }

        /**
         * Current wall-clock time in epoch milliseconds.
         */
        internal fun nowMillis(): Long = System.currentTimeMillis()
    }
}
