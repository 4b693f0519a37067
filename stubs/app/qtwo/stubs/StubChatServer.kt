/*
 * Stand-in for the outside chat server, for tests and the start; not part of the app. A small
 * working server of the wire grammar written at the top of protocol/Protocol.kt, on 127.0.0.1,
 * over plain TCP and over the WebSocket upgrade on the same listener (a connection whose first
 * bytes are `GET ` is upgraded). Accounts, tokens, rooms, messages, knocks, blocks, reports,
 * devices, agents, roles, Prime and hosting settings live in memory for the server's run.
 * Two more outside hosts stand in here:
 *  - DNS: VERIFY reads TXT records from [zoneFile], which a tester writes, one `name TXT "value"`
 *    per line (the record to publish is `_q2.<domain> TXT "q2-verify=<hex>"`, as REGISTER says).
 *    A line `<domain> NS <nameserver>` names the domain's DNS host (the nameserver without its
 *    first label when it has three or more); DNSSETUP then answers with that host as provider, its
 *    dashboard URL and a one-click connect URL carrying the domain and the TXT record's name and
 *    value. With no NS line DNSSETUP answers `{}`.
 *  - E-mail: EMAIL's code is appended to [mailbox] as a line `to <email> code <code>` and logged.
 * Use: StubChatServer(zone, mailbox).start(0), then port, addAccount(addr), stop().
 */
package app.qtwo.stubs

import app.qtwo.protocol.Protocol
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.concurrent.thread

class StubChatServer(
    private val zoneFile: File,
    private val mailbox: File,
    /** The server's own domain: e-mail accounts get addresses here, and only they create rooms. */
    val domain: String = "chat.example",
    /** What ROLES offers, each a ROLEDEF line without its verb: `<id> <speak> <name>[ :<text>]`. */
    private val roleDefs: List<String> = listOf(
        "scribe mentioned Scribe :Keeps notes and answers when named",
        "moderator always Moderator :Reads every message and keeps the room on topic",
    ),
    /** What HOST OFFER offers; `+key`: the user brings an API key. */
    private val hostProviders: List<String> = listOf("basic", "custom+key"),
    private val primeOffered: Boolean = true,
) {
    data class Report(val id: Long, val by: String, val addr: String, val msgId: Long?, val reason: String, val time: Long)
    data class Device(val id: Long, val owner: String, val platform: String, val appId: String, val token: String, val time: Long)

    private class Allow(val knocked: Boolean, val time: Long)
    private class Hosting(val provider: String, val model: String?, val key: String?, var prompt: String? = null)
    private class Account(val addr: String, val owner: String? = null) {
        val tokens = mutableSetOf<String>()
        var claimed = owner == null
        var claimCode: String? = null
        var claimExpires = 0L
        var email: String? = null
        /** People this one may message, by an accepted knock (kept on both sides). */
        val contacts = mutableSetOf<String>()
        val blocked = linkedMapOf<String, Long>()
        /** An agent's allow-list: target -> knocked or allowed. */
        val allowed = linkedMapOf<String, Allow>()
        val queue = mutableListOf<Msg>()
        /** Peer -> the last of the peer's messages delivered to / read by this account. */
        val delivered = mutableMapOf<String, Long>()
        val read = mutableMapOf<String, Long>()
        var notifyOn = true
        var preview = true
        var prime = false
        var host: Hosting? = null
        var lastSeen: Long? = null
    }
    private class Room(val id: String) {
        val members = linkedSetOf<String>()
        val invited = mutableSetOf<String>()
        var name: String? = null
        var icon: String? = null
        var setBy: String? = null
        val roles = linkedMapOf<String, String>()
        fun info() = "ROOMINFO $id ${icon ?: "-"} ${setBy ?: "-"}" + (name?.let { " :$it" } ?: "")
    }
    private class Msg(val id: Long, val time: Long, val from: String, val to: String, val body: String) {
        fun line() = "MSG $id $time $from $to :$body"
    }
    private class Knock(val target: String, val from: String, val ts: Long, val note: String) {
        fun line() = "KNOCKED $target $from $ts" + if (note.isEmpty()) "" else " :$note"
    }

    /** One client connection; [addr] is set by HELLO, [live] when it takes events. */
    private inner class Conn(val socket: Socket) {
        var ws = false
        var addr: String? = null
        var live = false
        var receipts = false
        var roomInfo = false

        /** Writes [lines] at once, so nothing else comes in between (one frame over WebSocket). */
        fun send(lines: List<String>) = synchronized(this) {
            val bytes = lines.joinToString("") { "$it\r\n" }.encodeToByteArray()
            try { if (ws) frame(0x1, bytes) else socket.getOutputStream().write(bytes) } catch (_: IOException) { close() }
        }

        /** One final, unmasked server frame. */
        fun frame(opcode: Int, payload: ByteArray) = synchronized(this) {
            val out = ByteArrayOutputStream()
            out.write(0x80 or opcode)
            when {
                payload.size < 126 -> out.write(payload.size)
                payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
                else -> { out.write(127); for (i in 7 downTo 0) out.write((payload.size.toLong() shr (8 * i)).toInt() and 0xff) }
            }
            out.write(payload)
            socket.getOutputStream().write(out.toByteArray())
        }

        fun close() { runCatching { socket.close() } }
    }

    private val random = SecureRandom()
    private var listener: ServerSocket? = null
    private val conns = mutableSetOf<Conn>()
    private val accounts = linkedMapOf<String, Account>()
    private val rooms = linkedMapOf<String, Room>()
    private val messages = mutableListOf<Msg>()
    private val knocks = mutableListOf<Knock>()
    private val reports = mutableListOf<Report>()
    private val devices = mutableListOf<Device>()
    private val proofs = mutableMapOf<String, String>()
    private val emailCodes = mutableMapOf<String, Pair<String, String?>>()
    private val linkCodes = mutableMapOf<String, String>()
    private var nextId = 1L
    /** Event lines a command produced for connections, sent after its reply. */
    private val outbox = mutableListOf<Pair<Conn, String>>()

    /** The bound port. */
    val port: Int get() = listener!!.localPort

    /** Listens on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int = 0): StubChatServer {
        val s = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        listener = s
        thread(isDaemon = true, name = "stub-chat-accept") {
            while (!s.isClosed) {
                val socket = try { s.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "stub-chat-conn") { serve(socket) }
            }
        }
        log("listening on 127.0.0.1:${this.port}")
        return this
    }

    fun stop() {
        listener?.close()
        synchronized(this) { conns.toList() }.forEach { it.close() }
    }

    /** Creates [addr] if needed and returns a new token for it. */
    fun addAccount(addr: String): String = synchronized(this) { newToken(accounts.getOrPut(addr) { Account(addr) }) }

    /** A one-use device link code for [addr], as CLAIM takes it. */
    fun linkCode(addr: String): String = synchronized(this) {
        (10_000_000 + random.nextInt(90_000_000)).toString().also { linkCodes[addr] = it }
    }

    fun reports(): List<Report> = synchronized(this) { reports.toList() }

    fun devices(addr: String): List<Device> = synchronized(this) { devices.filter { it.owner == addr } }

    // ── Connections ──

    private fun serve(socket: Socket) {
        val c = Conn(socket)
        synchronized(this) { conns += c }
        try {
            val raw = PushbackInputStream(socket.getInputStream(), 1)
            // A plain TCP client waits for the banner; a WebSocket client sends its GET at once.
            socket.soTimeout = 250
            val first = try { raw.read() } catch (_: SocketTimeoutException) { -1 }
            socket.soTimeout = 0
            if (first >= 0) raw.unread(first)
            val input: InputStream = if (first == 'G'.code) { upgrade(raw, c) ?: return; WsInput(BufferedInputStream(raw), c) } else raw
            c.send(listOf("${Protocol.VERSION} stand-in server"))
            val reader = input.bufferedReader(Charsets.UTF_8)
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                val quit = synchronized(this) {
                    val reply = try { handle(c, line) } catch (e: IllegalArgumentException) {
                        outbox.clear()
                        err(400, e.message ?: "bad command")
                    }
                    c.send(reply)
                    outbox.groupBy({ it.first }, { it.second }).forEach { (to, lines) -> to.send(lines) }
                    outbox.clear()
                    line.trim().equals("QUIT", ignoreCase = true)
                }
                if (quit) break
            }
        } catch (_: IOException) {
        } finally {
            synchronized(this) { conns -= c; c.addr?.let { accounts[it] }?.lastSeen = now() }
            c.close()
        }
    }

    /** Reads the HTTP upgrade request and answers 101; null when it is not one. */
    private fun upgrade(input: InputStream, c: Conn): Unit? {
        var key: String? = null
        while (true) {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return null
                if (b == '\n'.code) break
                line.write(b)
            }
            val h = line.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
            if (h.isEmpty()) break
            // Only the Sec-WebSocket-Key header is looked at here. The request line and the
            // Upgrade, Connection and Sec-WebSocket-Version headers pass unchecked, whereas a
            // server following RFC 6455 refuses a handshake that lacks them or that asks for a
            // version other than 13.
            if (h.substringBefore(':').trim().equals("Sec-WebSocket-Key", ignoreCase = true)) key = h.substringAfter(':').trim()
        }
        val out = c.socket.getOutputStream()
        if (key == null) { out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".encodeToByteArray()); return null }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encodeToByteArray()),
        )
        out.write(
            ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").encodeToByteArray(),
        )
        c.ws = true
        return Unit
    }

    /** The unmasked payload bytes of a client's data frames; answers pings, ends at a close frame. */
    private class WsInput(input: InputStream, private val c: Conn) : InputStream() {
        private val input = DataInputStream(input)
        private val mask = ByteArray(4)
        private var maskPos = 0
        private var left = 0L

        override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (left == 0L) if (!nextFrame()) return -1
            val n = input.read(b, off, minOf(len.toLong(), left).toInt())
            if (n < 0) return -1
            for (i in off until off + n) b[i] = (b[i].toInt() xor mask[maskPos++ % 4].toInt()).toByte()
            left -= n
            return n
        }

        private fun nextFrame(): Boolean {
            // Only the opcode nibble of this first byte is used. The RSV bits are not examined,
            // though RFC 6455 has a server fail the connection when one is set without a
            // negotiated extension. FIN is not examined either, so a message's frames simply run
            // on as one byte stream.
            val b0 = input.read()
            if (b0 < 0) return false
            val b1 = input.readUnsignedByte()
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
            // A client frame without the mask bit is taken with its payload as is. Under RFC 6455,
            // a server must close the connection when a client frame arrives unmasked.
            if (b1 and 0x80 != 0) input.readFully(mask) else mask.fill(0)
            maskPos = 0
            when (b0 and 0x0f) {
                0x0, 0x1, 0x2 -> left = len
                // A close frame ends the stream at once and no close frame is sent back. Under RFC
                // 6455, the endpoint that receives a close answers it with a close frame of its
                // own before the TCP connection ends.
                0x8 -> return false
                else -> {
                    // Pongs and opcodes that RFC 6455 leaves undefined have their payload read and
                    // dropped here, and only pings are answered. The standard has an endpoint fail
                    // the connection on an undefined opcode.
                    val payload = ByteArray(len.toInt()).also { input.readFully(it) }
                    for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                    if (b0 and 0x0f == 0x9) c.frame(0xA, payload)
                }
            }
            return true
        }
    }

    // ── Commands ──

    private fun ok(text: String = "") = listOf(if (text.isEmpty()) "OK" else "OK $text")
    private fun err(code: Int, text: String) = listOf("ERR $code $text")
    private fun list(word: String, lines: List<String>) = listOf("OK $word ${lines.size}") + lines
    private fun emit(to: Conn, line: String) { outbox += to to line }
    private fun live(addr: String) = conns.filter { it.addr == addr && it.live }
    private fun emitTo(addr: String, line: String) = live(addr).forEach { emit(it, line) }

    /** Runs one command line for [c] under the server's lock and returns its reply lines. */
    private fun handle(c: Conn, line: String): List<String> {
        val colon = line.indexOf(" :")
        val text = if (colon < 0) null else line.substring(colon + 2)
        val a = (if (colon < 0) line else line.substring(0, colon)).trim().split(' ').filter { it.isNotEmpty() }
        fun arg(i: Int) = requireNotNull(a.getOrNull(i)) { "missing argument" }
        when (a[0].uppercase()) {
            "PING" -> return listOf("PONG " + line.trim().substringAfter(' ', ""))
            "QUIT" -> return ok("bye")
            "HELLO" -> {
                val acct = accounts[arg(1)]
                if (acct == null || arg(2) !in acct.tokens) return err(401, "bad token")
                c.addr = acct.addr
                acct.lastSeen = now()
                if ("send-only" in a) { c.live = false; return ok("hello ${acct.addr} (send-only)") }
                c.live = true
                c.receipts = "receipts" in a
                c.roomInfo = "roominfo" in a
                val queued = acct.queue.toList()
                acct.queue.clear()
                queued.forEach { emit(c, it.line()); deliveredTo(acct, it) }
                return ok("hello ${acct.addr} rooms=${roomsOf(acct.addr)} queued=${queued.size}")
            }
            "REGISTER" -> {
                val addr = arg(1)
                require(Protocol.isAddress(addr)) { "not an address" }
                val code = a.getOrNull(2)?.let { hex(sha256("$addr $it")).take(32) } ?: proofs[addr] ?: randomHex(16)
                proofs[addr] = code
                val url = "https://${Protocol.domainOf(addr)}/.well-known/q2-verify"
                return ok("publish TXT ${txtName(addr)} \"q2-verify=$code\" or serve it at $url")
            }
            "VERIFY" -> {
                val addr = arg(1)
                val code = a.getOrNull(2)?.let { hex(sha256("$addr $it")).take(32) } ?: proofs[addr]
                    ?: return err(404, "register $addr first")
                if (zone(txtName(addr), "TXT").none { it == "q2-verify=$code" }) {
                    return err(404, "no TXT record \"q2-verify=$code\" at ${txtName(addr)} yet")
                }
                return ok("token ${newToken(accounts.getOrPut(addr) { Account(addr) })}")
            }
            "DNSSETUP" -> {
                val addr = arg(1)
                val d = Protocol.domainOf(addr)
                val ns = zone(d, "NS").firstOrNull()?.trimEnd('.') ?: return ok("dnssetup {}")
                val host = if (ns.count { it == '.' } > 1) ns.substringAfter('.') else ns
                fun q(s: String) = URLEncoder.encode(s, "UTF-8")
                val connect = "https://$host/connect?domain=${q(d)}&name=${q(txtName(addr))}&value=${q(arg(2))}"
                val dashboard = "https://$host/domains/${q(d)}/dns"
                return ok("""dnssetup {"provider":{"name":"$host"},"connect":{"url":"$connect","provider":"$host"},""" +
                    """"dashboard":{"url":"$dashboard","provider":"$host"}}""")
            }
            "CLAIM" -> {
                val acct = accounts[arg(1)] ?: return err(403, "wrong or expired code")
                if (acct.claimCode == arg(2) && now() <= acct.claimExpires) {
                    acct.claimed = true
                    acct.claimCode = null
                } else if (linkCodes[acct.addr] == arg(2)) {
                    linkCodes.remove(acct.addr)
                } else return err(403, "wrong or expired code")
                return ok("token ${newToken(acct)}")
            }
            "HANDLE" -> {
                val h = arg(1)
                require(HANDLE.matches(h)) { "a handle is 1 to 30 of a-z, 0-9, - and _" }
                return if ("$h@$domain" in accounts) err(409, "$h is taken") else ok("available $h")
            }
            "EMAIL" -> {
                val email = arg(1)
                require(Protocol.isEmail(email)) { "not an e-mail address" }
                val code = (100_000 + random.nextInt(900_000)).toString()
                emailCodes[email] = code to a.getOrNull(2)
                mailbox.appendText("to $email code $code\n")
                log("mail to $email: code $code")
                return ok("code sent to $email")
            }
            "CODE" -> {
                val email = arg(1)
                val (code, handle) = emailCodes[email] ?: return err(403, "wrong or expired code")
                if (code != arg(2)) return err(403, "wrong or expired code")
                val acct = accounts.values.find { it.email == email } ?: run {
                    val addr = "${handle ?: Protocol.suggestHandle(email)}@$domain"
                    if (addr in accounts) return err(409, "$addr is taken")
                    Account(addr).also { it.email = email; accounts[addr] = it }
                }
                emailCodes.remove(email)
                return ok("account ${acct.addr} token ${newToken(acct)}")
            }
        }
        val me = c.addr?.let { accounts[it] } ?: return err(401, "say HELLO first")
        return signedIn(c, me, a, text)
    }

    /** The commands of a signed-in connection. */
    private fun signedIn(c: Conn, me: Account, a: List<String>, text: String?): List<String> {
        fun arg(i: Int) = requireNotNull(a.getOrNull(i)) { "missing argument" }
        fun room(id: String) = rooms[id]
        fun myAgent(x: String) = accounts[x]?.takeIf { it.owner == me.addr }
        when (a[0].uppercase()) {
            "JOIN" -> {
                val id = arg(1)
                if (!Protocol.isRoom(id)) return err(400, "not a room: $id")
                val r = room(id) ?: run {
                    if (Protocol.domainOf(me.addr) != domain) return err(403, "only addresses at $domain can create rooms")
                    Room(id).also { rooms[id] = it }
                }
                if (me.addr in r.members) return ok()
                if (r.members.isNotEmpty() && me.addr !in r.invited && me.allowed[id]?.knocked != false) {
                    return err(403, "$id is invite only; knock to ask")
                }
                r.members += me.addr
                r.invited -= me.addr
                r.members.forEach { emitTo(it, "JOIN $id ${me.addr}") }
                return ok()
            }
            "PART" -> {
                val r = room(arg(1))?.takeIf { me.addr in it.members } ?: return err(403, "not a member of ${arg(1)}")
                leave(r, me.addr)
                return ok()
            }
            "INVITE" -> {
                val r = room(arg(1))?.takeIf { me.addr in it.members } ?: return err(403, "not a member of ${arg(1)}")
                val who = accounts[arg(2)] ?: return err(404, "no such address: ${arg(2)}")
                r.invited += who.addr
                emitTo(who.addr, "INVITED ${r.id} ${me.addr}")
                who.owner?.let { emitTo(it, "INVITED ${r.id} ${me.addr} ${who.addr}") }
                return ok()
            }
            "WHO" -> {
                val r = room(arg(1)) ?: return err(404, "no such room: ${arg(1)}")
                return ok("${r.id} " + r.members.joinToString(" ") { if (live(it).isEmpty()) it else "$it*" } + " (* = online)")
            }
            "ROOMINFO" -> {
                val rs = a.getOrNull(1)?.let { listOf(room(it) ?: return err(404, "no such room: $it")) }
                    ?: rooms.values.filter { me.addr in it.members }
                return list("roominfo", rs.map { it.info() })
            }
            "ROOMSET" -> {
                val r = room(arg(1))?.takeIf { me.addr in it.members } ?: return err(403, "not a member of ${arg(1)}")
                when (arg(2)) {
                    "name" -> r.name = text?.trim()?.takeIf { it.isNotEmpty() }
                    "icon" -> r.icon = arg(3).takeIf { it != "-" }
                    else -> return err(400, "ROOMSET takes name or icon")
                }
                r.setBy = me.addr
                r.members.flatMap { live(it) }.filter { it.roomInfo && it !== c }.forEach { emit(it, r.info()) }
                return list("roominfo", listOf(r.info()))
            }
            "MSG" -> {
                val to = arg(1)
                val body = requireNotNull(text?.takeIf { it.isNotEmpty() }) { "empty message" }
                if (Protocol.isRoom(to)) {
                    val r = room(to)?.takeIf { me.addr in it.members } ?: return err(403, "not a member of $to")
                    val m = store(me.addr, to, body)
                    r.members.forEach { accounts[it]?.let { acct -> deliver(m, acct, c) } }
                    return ok("sent ${m.id}")
                }
                val peer = accounts[to] ?: return err(404, "no such address: $to")
                if (!connected(me, peer)) return err(403, "not connected to $to; knock first")
                val m = store(me.addr, to, body)
                if (me.addr !in peer.blocked) deliver(m, peer, c)
                if (peer !== me) deliver(m, me, c)
                return ok("sent ${m.id}")
            }
            "HISTORY" -> {
                val target = arg(1)
                if (Protocol.isRoom(target) && room(target)?.members?.contains(me.addr) != true) return err(403, "not a member of $target")
                return list("history", conversation(me.addr, target).takeLast(arg(2).toInt().coerceIn(1, 200)).map { it.line() })
            }
            "READ" -> {
                val from = arg(1)
                val upTo = a.getOrNull(2)?.toLong() ?: conversation(me.addr, from).lastOrNull()?.id ?: 0
                me.read[from] = maxOf(me.read[from] ?: 0, upTo)
                me.delivered[from] = maxOf(me.delivered[from] ?: 0, upTo)
                if (!Protocol.isRoom(from)) live(from).filter { it.receipts }.forEach { emit(it, "RECEIPT ${me.addr} read $upTo") }
                return ok()
            }
            "RECEIPTS" -> {
                val peer = accounts[arg(1)]
                return ok("receipts ${arg(1)} delivered=${peer?.delivered?.get(me.addr) ?: 0} read=${peer?.read?.get(me.addr) ?: 0}")
            }
            "KNOCK" -> {
                val target = arg(1)
                val k = Knock(target, me.addr, now(), text?.trim().orEmpty())
                if (Protocol.isRoom(target)) {
                    val r = room(target) ?: return err(404, "no such room: $target")
                    if (me.addr in r.members) return ok("already a member of $target")
                    r.members.forEach { emitTo(it, k.line()) }
                } else {
                    val t = accounts[target] ?: return err(404, "no such address: $target")
                    if (connected(me, t)) return ok("already connected to $target")
                    if (me.addr !in t.blocked) {
                        if (t.owner != null) t.allowed.putIfAbsent(me.addr, Allow(true, k.ts))
                        emitTo(t.owner ?: t.addr, k.line())
                    }
                }
                knocks.removeAll { it.from == me.addr && it.target == target }
                knocks += k
                return ok("knocked on $target")
            }
            "KNOCKS" -> return list("knocks", knocks.filter { canAnswer(me, it.target) && it.from !in me.blocked }.map { it.line() })
            "ACCEPT", "DECLINE" -> {
                val from = arg(1)
                val target = a.getOrNull(2) ?: me.addr
                if (!canAnswer(me, target)) return err(403, "not yours to answer: $target")
                knocks.removeAll { it.from == from && it.target == target }
                val agent = accounts[target]?.takeIf { it.owner != null }
                if (a[0].uppercase() == "DECLINE") {
                    if (agent?.allowed?.get(from)?.knocked == true) agent.allowed.remove(from)
                    return ok()
                }
                val who = accounts[from] ?: return err(404, "no such address: $from")
                when {
                    Protocol.isRoom(target) -> { rooms[target]?.invited?.add(from); emitTo(from, "INVITED $target ${me.addr}") }
                    agent != null -> { agent.allowed[from] = Allow(false, now()); emitTo(from, "ACCEPTED $target") }
                    else -> { me.contacts += from; who.contacts += me.addr; emitTo(from, "ACCEPTED ${me.addr}") }
                }
                return ok()
            }
            "BLOCK" -> { me.blocked[arg(1)] = now(); return ok() }
            "UNBLOCK" -> { me.blocked.remove(arg(1)); return ok() }
            "BLOCKS" -> return list("blocks", me.blocked.map { (addr, t) -> "BLOCKED $addr $t" })
            "REPORT" -> {
                val r = Report(nextId++, me.addr, arg(1), a.getOrNull(2)?.toLong(), text.orEmpty(), now())
                reports += r
                log("report ${r.id} by ${r.by} on ${r.addr} msg=${r.msgId}: ${r.reason}")
                return ok("reported ${r.id}")
            }
            "NOTIFY" -> {
                a.drop(1).forEach {
                    when (it) {
                        "on" -> me.notifyOn = true
                        "off" -> me.notifyOn = false
                        "preview" -> me.preview = true
                        "private" -> me.preview = false
                    }
                }
                return ok("notify ${if (me.notifyOn) "on" else "off"} ${if (me.preview) "preview" else "private"}")
            }
            "ACCOUNT" -> {
                if (arg(1) != "DELETE") return err(400, "unknown command")
                if (arg(2) != me.addr) return err(403, "you can delete only your own account")
                remove(me.addr)
                conns.filter { it.addr == me.addr && it !== c }.forEach { it.close() }
                c.addr = null
                c.live = false
                return ok("deleted")
            }
            "DEVICE" -> when (arg(1)) {
                "ADD" -> {
                    require(arg(2) == "ios" || arg(2) == "android") { "platform is ios or android" }
                    devices.removeAll { it.owner == me.addr && it.token == arg(4) }
                    val d = Device(nextId++, me.addr, arg(2), arg(3), arg(4), now())
                    devices += d
                    return ok("device ${d.id}")
                }
                "DEL" -> return if (devices.removeAll { it.owner == me.addr && it.id == arg(2).toLong() }) ok() else err(404, "no such device")
                else -> return err(400, "unknown command")
            }
            "DEVICES" -> return list("devices", devices.filter { it.owner == me.addr }.map {
                "DEVICE ${it.id} ${it.platform} ${it.appId} ${it.token.takeLast(6)} ${it.time}"
            })
            "AGENT" -> when (arg(1)) {
                "ADD" -> {
                    require(HANDLE.matches(arg(2))) { "an agent name is 1 to 30 of a-z, 0-9, - and _" }
                    val addr = agentAddr(me.addr, arg(2))
                    val ag = accounts.getOrPut(addr) { Account(addr, me.addr) }
                    if (ag.owner != me.addr) return err(409, "$addr is taken")
                    ag.claimCode = randomHex(8)
                    ag.claimExpires = now() + 3600
                    return ok("agent $addr claim ${ag.claimCode} expires ${ag.claimExpires}")
                }
                "DEL" -> { myAgent(arg(2)) ?: return err(404, "not your agent: ${arg(2)}"); remove(arg(2)); return ok() }
                "ALLOWED" -> {
                    val ag = myAgent(arg(2)) ?: return err(404, "not your agent: ${arg(2)}")
                    return list("allowed", ag.allowed.map { (t, al) ->
                        "ALLOWED ${ag.addr} $t ${if (al.knocked) "knocked" else "allowed"} ${al.time}"
                    })
                }
                "ALLOW" -> {
                    val ag = myAgent(arg(2)) ?: return err(404, "not your agent: ${arg(2)}")
                    ag.allowed[arg(3)] = Allow(false, now())
                    knocks.removeAll { it.target == ag.addr && it.from == arg(3) }
                    return ok()
                }
                "DENY" -> {
                    val ag = myAgent(arg(2)) ?: return err(404, "not your agent: ${arg(2)}")
                    ag.allowed.remove(arg(3))
                    room(arg(3))?.takeIf { ag.addr in it.members }?.let { leave(it, ag.addr) }
                    return ok()
                }
                else -> return err(400, "unknown command")
            }
            "AGENTS" -> return list("agents", accounts.values.filter { it.owner == me.addr }.map {
                "AGENT ${it.addr} ${if (it.claimed) "claimed" else "pending"} ${if (live(it.addr).isEmpty()) "offline" else "online"} " +
                    "${it.lastSeen ?: "-"} hosted=${if (it.host != null) domain else "-"}"
            })
            "ROLES" -> return if (roleDefs.isEmpty()) err(400, "no roles here") else list("roles", roleDefs.map { "ROLEDEF $it" })
            "ROLE" -> when (arg(1)) {
                "LIST" -> {
                    val r = room(arg(2)) ?: return err(404, "no such room: ${arg(2)}")
                    return list("assigned", r.roles.map { (ag, role) -> "ASSIGNED $ag ${r.id} $role" })
                }
                "SET" -> {
                    val ag = myAgent(arg(2)) ?: return err(404, "not your agent: ${arg(2)}")
                    val r = room(arg(3)) ?: return err(404, "no such room: ${arg(3)}")
                    val role = arg(4)
                    if (role == "none") r.roles.remove(ag.addr)
                    else if (roleDefs.none { it.substringBefore(' ') == role }) return err(400, "no such role: $role")
                    else r.roles[ag.addr] = role
                    r.members.forEach { emitTo(it, "ASSIGNED ${ag.addr} ${r.id} $role") }
                    return ok()
                }
                else -> return err(400, "unknown command")
            }
            "PRIME" -> {
                if (!primeOffered) return err(400, "Prime is not offered here")
                when (a.getOrNull(1)) {
                    "ON" -> me.prime = true
                    "OFF" -> { me.prime = false; return ok() }
                }
                val p = agentAddr(me.addr, "prime")
                val today = messages.count { it.from == p && it.time >= now() / 86400 * 86400 }
                return ok(if (me.prime) "prime $p on rooms=${roomsOf(p)} today=$today daily=$PRIME_DAILY ok" else "prime off available")
            }
            "HOST" -> when (arg(1)) {
                "OFFER" -> return ok("offer " + hostProviders.joinToString(" "))
                "SET" -> {
                    val addr = hostAddr(me, arg(2))
                    val offer = hostProviders.find { it.removeSuffix("+key") == arg(3) } ?: return err(400, "not offered: ${arg(3)}")
                    val ag = accounts[addr]
                    if (ag != null && ag.owner != me.addr) return err(404, "not your agent: $addr")
                    val key = text ?: ag?.host?.key
                    if (offer.endsWith("+key") && key.isNullOrBlank()) return err(400, "${arg(3)} needs an API key")
                    val agent = ag ?: Account(addr, me.addr).also { accounts[addr] = it }
                    agent.claimed = true
                    agent.host = Hosting(arg(3), a.getOrNull(4), key, ag?.host?.prompt)
                    return ok("host $addr ${arg(3)}")
                }
                "PROMPT" -> {
                    val h = myAgent(hostAddr(me, arg(2)))?.host ?: return err(404, "not hosted: ${arg(2)}")
                    h.prompt = Protocol.unescape(text.orEmpty())
                    return ok()
                }
                "DEL" -> {
                    val ag = myAgent(hostAddr(me, arg(2)))?.takeIf { it.host != null } ?: return err(404, "not hosted: ${arg(2)}")
                    ag.host = null
                    return ok()
                }
                else -> {
                    val ag = myAgent(hostAddr(me, arg(1)))?.takeIf { it.host != null } ?: return err(404, "not hosted: ${arg(1)}")
                    return ok("host ${ag.addr} ${ag.host!!.provider}")
                }
            }
        }
        return err(400, "unknown command")
    }

    // ── State helpers ──

    private fun now() = System.currentTimeMillis() / 1000

    private fun randomHex(bytes: Int) = hex(ByteArray(bytes).also { random.nextBytes(it) })
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.encodeToByteArray())

    private fun newToken(acct: Account) = randomHex(16).also { acct.tokens += it }

    /** An agent of [owner]: `<ownerLocal>.<name>@<ownerDomain>`. */
    private fun agentAddr(owner: String, name: String) = "${owner.substringBefore('@')}.$name@${Protocol.domainOf(owner)}"

    /** HOST takes an agent's address, or a new agent's name. */
    private fun hostAddr(me: Account, agent: String) = if ('@' in agent) agent else agentAddr(me.addr, agent)

    private fun roomsOf(addr: String) = rooms.values.filter { addr in it.members }.joinToString(",") { it.id }.ifEmpty { "-" }

    private fun txtName(addr: String) = "_q2.${Protocol.domainOf(addr)}"

    /** The values of [name]'s records of [type] (TXT or NS) in the zone file. */
    private fun zone(name: String, type: String): List<String> =
        (if (zoneFile.exists()) zoneFile.readLines() else emptyList()).mapNotNull { ZONE_LINE.find(it.trim()) }
            .filter { it.groupValues[1].trimEnd('.').equals(name, ignoreCase = true) && it.groupValues[2].equals(type, ignoreCase = true) }
            .map { it.groupValues[3].ifEmpty { it.groupValues[4] } }

    /** Owners and their agents, accepted knocks and an agent's allow-list connect two addresses. */
    private fun connected(x: Account, y: Account) =
        x === y || y.addr in x.contacts || x.owner == y.addr || y.owner == x.addr ||
            x.allowed[y.addr]?.knocked == false || y.allowed[x.addr]?.knocked == false

    /** Whether [me] answers knocks on [target]: me, one of my agents, or a room I am in. */
    private fun canAnswer(me: Account, target: String) =
        target == me.addr || accounts[target]?.owner == me.addr || rooms[target]?.members?.contains(me.addr) == true

    private fun store(from: String, to: String, body: String) = Msg(nextId++, now(), from, to, body).also { messages += it }

    /** A DM between [me] and [peer], or a room's messages. */
    private fun conversation(me: String, peer: String) = messages.filter {
        if (Protocol.isRoom(peer)) it.to == peer else (it.from == me && it.to == peer) || (it.from == peer && it.to == me)
    }

    /** Sends [m] to [to]'s live connections but [except], or queues it while [to] has none. */
    private fun deliver(m: Msg, to: Account, except: Conn) {
        if (m.from in to.blocked) return
        val cs = live(to.addr).filter { it !== except }
        if (cs.isEmpty()) { if (to.addr != m.from) to.queue += m; return }
        cs.forEach { emit(it, m.line()) }
        deliveredTo(to, m)
    }

    private fun deliveredTo(to: Account, m: Msg) {
        if (to.addr == m.from || Protocol.isRoom(m.to)) return
        to.delivered[m.from] = maxOf(to.delivered[m.from] ?: 0, m.id)
        live(m.from).filter { it.receipts }.forEach { emit(it, "RECEIPT ${to.addr} delivered ${m.id}") }
    }

    private fun leave(r: Room, addr: String) {
        r.members.forEach { emitTo(it, "PART ${r.id} $addr") }
        r.members -= addr
        r.roles.remove(addr)
    }

    /** Deletes an account with its agents, memberships, knocks and devices. */
    private fun remove(addr: String) {
        accounts.values.filter { it.owner == addr }.map { it.addr }.forEach(::remove)
        rooms.values.filter { addr in it.members }.forEach { leave(it, addr) }
        accounts.remove(addr)
        knocks.removeAll { it.from == addr || it.target == addr }
        devices.removeAll { it.owner == addr }
        accounts.values.forEach { it.contacts -= addr; it.allowed.remove(addr) }
    }

    private fun log(s: String) = println("[stub chat server] $s")

    private companion object {
        const val PRIME_DAILY = 20
        val HANDLE = Regex("[a-z0-9][a-z0-9_-]{0,29}")
        val ZONE_LINE = Regex("""^(\S+)\s+(?:IN\s+)?(TXT|NS)\s+(?:"([^"]*)"|(\S+))$""", RegexOption.IGNORE_CASE)
    }
}
