package app.qtwo.protocol

/**
 * Parsing and escaping helpers for the line protocol. No I/O, no threads, no platform APIs.
 */
object Protocol {

    /*
     * Wire grammar (the one definition; client and stub server both follow it).
     * Lines: UTF-8, one per line; the client ends commands with CRLF, the server may end lines
     * with LF or CRLF. Fields are separated by single spaces. The same lines run over raw TCP or a
     * WebSocket (Endpoint.path). A trailing free text is sent as " :<text>" and runs to the end
     * of the line. MSG bodies and HOST PROMPT texts are escaped (backslash -> \\, CRLF/CR/LF ->
     * \n); KNOCK notes, REPORT reasons and ROOMSET names have line breaks turned into spaces; the
     * HOST SET key is sent raw. The client trims and lower-cases addresses, rooms (#id) and names.
     * Times are epoch seconds. <addr> is local@domain; an agent is <myLocal>.<name>@<myDomain>.
     *
     * Server:
     *   banner (first line)  <version>[ <text>]     version starts with "q2" or "qtwo", e.g. q2/1
     *   replies, one per command, in command order (no ids):
     *     OK[ <text>] | ERR <code>[ <text>] | PONG[ <text>] (to PING)
     *   list reply: OK <word> <N>, then at once exactly N data lines (nothing in between)
     *   data/event lines:
     *     MSG <id> <time> <from> <to> :<escaped body>     (<to> = my addr or the room id)
     *     JOIN <room> <addr> | PART <room> <addr> | INVITED <room> <by>[ <forAgent>]
     *     KNOCKED <target> <from> <ts>[ :<note>]          (target: room, my addr or my agent)
     *     ACCEPTED <by> | TYPING <from> <to> <seconds> | RECEIPT <by> delivered|read <id>
     *     ROOMINFO <room> <icon|-> <setBy|->[ :<name>]
     *     DEVICE <id> <platform> <appId> <tokenEnd> <time>
     *     AGENT <addr> claimed|pending online|offline <lastSeen|-> hosted=<domain>|-
     *     ALLOWED <agent> <target> knocked|allowed <time>
     *     ROLEDEF <id> <speak> <name>[ :<one-line description>]
     *     ASSIGNED <agent> <room> <role> | BLOCKED <addr> <time>
     *
     * Client command -> success reply (ERR <code> <text> on failure):
     *   PING <payload> -> PONG <payload>            QUIT -> OK, then the server closes
     *   HELLO <addr> <token>[ send-only][ receipts][ roominfo]
     *     -> OK hello <addr> rooms=<r1,r2|-> queued=<N>  or  OK hello <addr> (send-only); ERR 401
     *     bad token; receipts/roominfo ask for RECEIPT/ROOMINFO events
     *   REGISTER <addr>[ <key>] -> OK publish TXT <name> "q2-verify=<hex>" <text> https://<url>
     *   VERIFY <addr>[ <key>] -> OK token <token>      CLAIM <addr> <code> -> OK token <token>
     *   DNSSETUP <addr> <value> -> OK dnssetup {"provider":{"name":".."},"connect":{"url":
     *     "https://..","provider":".."},"dashboard":{"url":"https://..","provider":".."}}
     *     (compact JSON, each object optional, no "}" inside an object)
     *   HANDLE <handle> -> OK available <handle>      EMAIL <email>[ <handle>] -> OK (code mailed)
     *   CODE <email> <code> -> OK account <addr> token <token>
     *   ACCOUNT <tag> -> OK <text>   BIND <userid> -> OK   ACCOUNT DELETE <addr> -> OK
     *   JOIN|PART <room> -> OK (JOIN: ERR 400/403 refused; ERR 403 "only addresses at <domain>
     *     can create")   INVITE <room> <addr> -> OK
     *   MSG <target> :<escaped text> -> OK sent <id>; ERR 403 "not connected..." to a DM peer
     *   HISTORY <target> <n 1..200> -> OK history <N> + N MSG
     *   READ <from>[ <upToId>] -> OK
     *   RECEIPTS <addr> -> OK receipts <addr> delivered=<id> read=<id>
     *   KNOCK <target>[ :<note>] -> OK <text>         KNOCKS -> OK knocks <N> + N KNOCKED
     *   ACCEPT|DECLINE <from>[ <target>] -> OK
     *   ROOMINFO[ <room>] -> OK roominfo <N> + N ROOMINFO
     *   ROOMSET <room> name[ :<name>] | ROOMSET <room> icon <icon|->
     *     -> OK roominfo <N> + N ROOMINFO
     *   WHO <room> -> OK <room> <addr>[*] ... (* = online)       (a trailing * marks online)
     *   DEVICE ADD ios|android <appId> <token> -> OK device <id>   DEVICE DEL <id> -> OK
     *   DEVICES -> OK devices <N> + N DEVICE
     *   AGENT ADD <name> -> OK agent <addr> claim <hex> expires <time>   AGENT DEL <addr> -> OK
     *   AGENTS seen hosted -> OK agents <N> + N AGENT
     *   AGENT ALLOWED <agent> -> OK allowed <N> + N ALLOWED
     *   AGENT ALLOW|DENY <agent> <target> -> OK
     *   ROLES -> OK roles <N> + N ROLEDEF (ERR 400: none)
     *   ROLE LIST <room> -> OK assigned <N> + N ASSIGNED
     *   ROLE SET <agent> <room> <role|none> -> OK
     *   BLOCK|UNBLOCK <addr> -> OK         BLOCKS -> OK blocks <N> + N BLOCKED
     *   REPORT <addr>[ <msgId>][ :<reason>] -> OK reported <id>
     *   NOTIFY[ on|off][ preview|private] -> OK notify on|off preview|private
     *   PRIME -> OK prime off[ available] | OK prime <addr> on rooms=<r1,r2|-> today=<n> daily=<n>
     *     ok|failing (ERR 400: not offered)   PRIME ON -> OK prime <addr> on ...   PRIME OFF -> OK
     *   HOST OFFER | HOST <agent> (ERR 404: not hosted) | HOST SET <agent> <provider>[ <model>]
     *     [ :<key>] -> replies: see Host.kt
     *   HOST PROMPT <agent> :<escaped prompt> -> OK          HOST DEL <agent> -> OK
     */

    const val VERSION = "q2/1"

    /** Default TLS port and the raw ports. */
    const val DEFAULT_PORT = 443
    const val RAW_PORT = 2222
    const val LEGACY_RAW_PORT = 7000

    /** Maximum message text length. */
    const val MAX_TEXT = 16000

    private val ADDR_RE = Regex("""[A-Za-z0-9._-]+@[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*""")
    private val ROOM_RE = Regex("""#[A-Za-z0-9][A-Za-z0-9._-]*""")

    fun isAddress(s: String): Boolean = ADDR_RE.matches(s)
    fun isRoom(s: String): Boolean = ROOM_RE.matches(s)
    /** Registration domain of an address (the substring after @). */
    fun domainOf(addr: String): String = addr.substringAfterLast('@')

    /**
     * Domain quoted by a 403 room-creation refusal, or null when the error is anything else.
     */
    fun roomCreateRefusedDomain(e: Throwable): String? {
        if (e !is ProtocolException || e.code != 403) return null
        return Regex("""^only addresses at (\S+) can create""").find(e.text)?.groupValues?.get(1)
    }

    // ── Escaping (only \ and line breaks are escaped; everything else passes raw) ──

    fun escape(text: String): String = buildString {
        var i = 0
        while (i < text.length) {
            when (val c = text[i]) {
                '\\' -> append("\\\\")
                '\n' -> append("\\n")
                '\r' -> { if (i + 1 < text.length && text[i + 1] == '\n') { append("\\n"); i++ } else append("\\n") }
                else -> append(c)
            }
            i++
        }
    }

    fun unescape(text: String): String = buildString {
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\\' && i + 1 < text.length) {
                when (text[i + 1]) {
                    'n' -> { append('\n'); i += 2; continue }
                    '\\' -> { append('\\'); i += 2; continue }
                }
            }
            append(c); i++
        }
    }

    // ── Server line parsing ──

    fun parse(line: String): ServerLine {
        val l = line.trimEnd('\r', '\n')
        val sp = l.indexOf(' ')
        val verb = if (sp == -1) l else l.substring(0, sp)
        val rest = if (sp == -1) "" else l.substring(sp + 1)
        return when {
            verb.startsWith("qtwo") || verb.startsWith("q2") -> ServerLine.Banner(verb, l)
            verb == "OK" -> ServerLine.Ok(rest)
            verb == "PONG" -> ServerLine.Pong(rest)
            verb == "ERR" -> {
                val code = rest.substringBefore(' ').toIntOrNull()
                if (code == null) ServerLine.Unknown(l)
                else ServerLine.Err(code, if (' ' in rest) rest.substringAfter(' ') else "")
            }
            verb == "MSG" -> parseMsg(rest)?.let { ServerLine.Msg(it) } ?: ServerLine.Unknown(l)
            verb == "JOIN" || verb == "PART" || verb == "INVITED" -> {
                val p = rest.split(' ')
                if (p.size < 2) ServerLine.Unknown(l)
                else when (verb) {
                    "JOIN" -> ServerLine.Join(p[0], p[1])
                    "PART" -> ServerLine.Part(p[0], p[1])
                    else -> ServerLine.Invited(p[0], p[1], p.getOrNull(2))
                }
            }
            verb == "KNOCKED" -> {
                val m = Regex("""^(\S+) (\S+) (\d+)(?: :?(.*))?$""").find(rest)
                if (m == null) ServerLine.Unknown(l)
                else ServerLine.Knocked(
                    Knock(
                        room = m.groupValues[1],
                        from = m.groupValues[2],
                        ts = m.groupValues[3].toLong(),
                        body = m.groupValues[4]
                    )
                )
            }
            verb == "ACCEPTED" -> {
                if (rest.isEmpty() || ' ' in rest) ServerLine.Unknown(l) else ServerLine.Accepted(rest)
            }
            verb == "DEVICE" -> {
                val p = rest.split(' ')
                val id = p.getOrNull(0)?.toLongOrNull()
                val last = p.getOrNull(4)?.toLongOrNull()
                if (p.size != 5 || id == null || last == null) ServerLine.Unknown(l)
                else ServerLine.Device(id, p[1], p[2], p[3], last)
            }
            verb == "ALLOWED" -> {
                val p = rest.split(' ')
                val exp = p.getOrNull(3)?.toLongOrNull()
                if (p.size != 4 || exp == null) ServerLine.Unknown(l)
                else ServerLine.Allowed(p[0], p[1], p[2] == "knocked", exp)
            }
            verb == "ROLEDEF" -> {
                val m = Regex("""^(\S+) (\S+) (\S+)(?: :?(.*))?$""").find(rest)
                if (m == null) ServerLine.Unknown(l)
                else ServerLine.RoleDef(
                    m.groupValues[1], m.groupValues[2],
                    m.groupValues[3], m.groupValues[4]
                )
            }
            verb == "ASSIGNED" -> {
                val p = rest.split(' ')
                if (p.size != 3) ServerLine.Unknown(l)
                else ServerLine.Assigned(p[0], p[1], p[2])
            }
            verb == "BLOCKED" -> {
                val p = rest.split(' ')
                val at = p.getOrNull(1)?.toLongOrNull()
                if (p.size != 2 || at == null) ServerLine.Unknown(l)
                else ServerLine.Blocked(p[0], at)
            }
            verb == "RECEIPT" -> {
                val p = rest.split(' ')
                val cursor = p.getOrNull(2)?.toLongOrNull()
                if (p.size != 3 || cursor == null || p[1] !in setOf("delivered", "read")) {
                    ServerLine.Unknown(l)
                } else ServerLine.Receipt(p[0], p[1] == "read", cursor)
            }
            verb == "ROOMINFO" -> {
                // "-" marks an unset field
                val m = Regex("""^(\S+) (\S+) (\S+)(?: :?(.*))?$""").find(rest)
                if (m == null) ServerLine.Unknown(l)
                else {
                    ServerLine.RoomInfo(
                        room = m.groupValues[1],
                        icon = m.groupValues[2].takeIf { it != "-" },
                        by = m.groupValues[3].takeIf { it != "-" },
                        name = m.groupValues[4].trim()
                            .takeIf { it.isNotEmpty() }
                    )
                }
            }
            verb == "TYPING" -> {
                val p = rest.split(' ')
                val count = p.getOrNull(2)?.toIntOrNull()
                if (p.size != 3 || count == null) ServerLine.Unknown(l)
                else ServerLine.Typing(p[0], p[1], count)
            }
            verb == "AGENT" -> {
                // 3 to 5 fields; the optional fifth is hosted=<domain> or "-"
                val p = rest.split(' ')
                if (p.size < 3 || p.size >= 6) ServerLine.Unknown(l)
                else ServerLine.Agent(
                    addr = p[0],
                    claimed = p[1] == "claimed",
                    online = p[2] == "online",
                    status = p[1],
                    lastSeen = p.getOrNull(3)?.toLongOrNull(),
                    hosted = p.getOrNull(4)?.removePrefix("hosted=")?.takeIf { it != "-" && it.isNotEmpty() },
                )
            }
            else -> ServerLine.Unknown(l)
        }
    }

    private fun parseMsg(rest: String): Message? {
        // id, time, two text fields, then the (optionally ':'-prefixed) escaped body
        val p = rest.split(' ', limit = 5)
        if (p.size < 5) return null
        val id = p[0].toLongOrNull() ?: return null
        val ts = p[1].toLongOrNull() ?: return null
        var wire = p[4]
        if (wire.startsWith(":")) wire = wire.substring(1)
        return Message(id, ts, p[2], p[3], unescape(wire))
    }

    // ── Data records parsed out of OK payloads ──

    data class Hello(val addr: String, val rooms: List<String>, val queued: Int, val sendOnly: Boolean)
    data class Proof(val txtName: String, val txtValue: String, val wellKnownUrl: String, val code: String)
    data class Member(val addr: String, val online: Boolean)

    /**
     * `hello <addr> [rooms=…] [queued=N]`, or `hello <addr> (send-only)`.
     */
    fun parseHello(okText: String): Hello? {
        val p = okText.split(' ')
        if (p.size < 2 || p[0] != "hello") return null
        if (p.getOrNull(2) == "(send-only)") return Hello(p[1], emptyList(), 0, sendOnly = true)
        val roomsRaw = p.firstOrNull { it.startsWith("rooms=") }?.removePrefix("rooms=")
        val rooms = if (roomsRaw == null || roomsRaw == "-" || roomsRaw.isEmpty()) emptyList()
        else roomsRaw.split(',')
        val queued = p.firstOrNull { it.startsWith("queued=") }?.removePrefix("queued=")?.toIntOrNull() ?: 0
        return Hello(p[1], rooms, queued, sendOnly = false)
    }

    /**
     * Extracts the TXT record name/value, verification code and HTTPS URL from a registration reply.
     */
    fun parseRegister(okText: String): Proof? {
        val re = Regex("""publish TXT (\S+) "((?:qtwo|q2)-verify=([0-9a-f]+))".*?(https://\S+)""")
        val m = re.find(okText) ?: return null
        return Proof(
            txtName = m.groupValues[1],
            txtValue = m.groupValues[2],
            wellKnownUrl = m.groupValues[4],
            code = m.groupValues[3]
        )
    }

    /**
     * Parsed from a `dnssetup {…}` reply.
     */
    data class DnsSetup(
        val provider: String?,
        val connectUrl: String?,
        val connectProvider: String?,
        val dashboardUrl: String?,
        val dashboardProvider: String?
    )

    fun parseDnsSetup(okText: String): DnsSetup? {
        if (!okText.startsWith("dnssetup {")) return null
        // a quoted string, honouring backslash escapes inside it
        val inner = """"((?:[^"\\]|\\.)*)""""
        fun obj(key: String): Map<String, String>? {
            val m = Regex("\"" + key + "\":\\{([^}]*)\\}").find(okText) ?: return null
            val body = m.groupValues[1]
            return Regex("""$inner:$inner""").findAll(body).associate {
                it.groupValues[1] to unescapeDns(it.groupValues[2])
            }
        }
        val provider = obj("provider")?.get("name")
        val connect = obj("connect")
        val dashboard = obj("dashboard")
        return DnsSetup(
            provider = provider,
            connectUrl = connect?.get("url")?.takeIf { it.startsWith("https://") },
            connectProvider = connect?.get("provider"),
            dashboardUrl = dashboard?.get("url")?.takeIf { it.startsWith("https://") },
            dashboardProvider = dashboard?.get("provider"),
        )
    }

    /** Decodes a dnssetup string value. */
    private fun unescapeDns(s: String): String =
        Regex("""\\u([0-9a-fA-F]{4})""").replace(s) { it.groupValues[1].toInt(16).toChar().toString() }
            .let { Regex("""\\(.)""").replace(it) { m -> m.groupValues[1] } }

    fun parseToken(okText: String): String? = Regex("""^token (\S+)""").find(okText)?.groupValues?.get(1)

    // ── Email tokens and handles ──
    fun parseEmailToken(okText: String): Pair<String, String>? {
        val m = Regex("""^account (\S+) token (\S+)""").find(okText) ?: return null
        return m.groupValues[1] to m.groupValues[2]
    }
    fun parseAvailable(okText: String): String? = Regex("""^available (\S+)""").find(okText)?.groupValues?.get(1)

    fun isEmail(s: String): Boolean = s.length <= 254 && EMAIL_RE.matches(s)
    private val EMAIL_RE = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)+""")

    /** Candidate handle from an email's local part: `+tag` dropped, lowercased, dots→dashes,
     *  capped to 30 chars. */
    fun suggestHandle(email: String): String {
        val local = email.substringBefore('@').substringBefore('+').lowercase()
        return local.replace('.', '-').replace(Regex("[^a-z0-9_-]"), "").replace(Regex("[-_]{2,}"), "-")
            .trim('-').take(30).trimEnd('-')
    }

    /** Roster from a member-list payload; a trailing `*` marks online. */
    fun parseWho(okText: String): List<Member> {
        val body = okText.removeSuffix("(* = online)").trim()
        val parts = body.split(' ')
        // skip the first token
        return parts.drop(1).filter { it.isNotEmpty() }.map { tok ->
            if (tok.endsWith("*")) Member(tok.dropLast(1), true) else Member(tok, false)
        }
    }

    /** `sent <id>` → the server-assigned message id. */
    fun parseSentId(okText: String): Long? = Regex("""^sent (\d+)""").find(okText)?.groupValues?.get(1)?.toLong()

    /** Count from a `history` reply. */
    fun parseHistoryCount(okText: String): Int? = parseListCount("history", okText)

    /** Count from a reply that starts with [word]. */
    fun parseListCount(word: String, okText: String): Int? =
        Regex("^" + word + " (\\d+)").find(okText)?.groupValues?.get(1)?.toInt()

    /** `device <id>` → the id the server assigned. */
    fun parseDeviceId(okText: String): Long? = Regex("""^device (\d+)""").find(okText)?.groupValues?.get(1)?.toLong()

    /** `agent <addr> claim <code> expires <ts>` → an agent claim. */
    fun parseAgentClaim(okText: String): AgentClaim? =
        Regex("""^agent (\S+) claim ([0-9a-f]+) expires (\d+)""").find(okText)?.let {
            AgentClaim(it.groupValues[1], it.groupValues[2], it.groupValues[3].toLong())
        }
    data class AgentClaim(val addr: String, val code: String, val expires: Long)

    /** `receipts <room> delivered=<n> read=<n>` → the delivered and read values. */
    fun parseReceipts(okText: String): Receipts? {
        val m = Regex("""^receipts \S+ delivered=(\d+) read=(\d+)""").find(okText) ?: return null
        return Receipts(m.groupValues[1].toLong(), m.groupValues[2].toLong())
    }
    data class Receipts(val delivered: Long, val read: Long)

    // ── Notification settings ──
    /** `notify <state> <preview-mode> …` → our current settings. */
    fun parseNotify(okText: String): NotifySetting? {
        val p = okText.split(' ')
        if (p.size < 3 || p[0] != "notify") return null
        return NotifySetting(on = p[1] == "on", preview = p[2] == "preview")
    }
    data class NotifySetting(val on: Boolean, val preview: Boolean)
}
