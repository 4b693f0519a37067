/*
 * Matches server text against fixed regular expressions: parseState turns a whole status line into
 * State, and parse turns a trimmed body from a Prime sender into Event. Each tries the simplest
 * form first and returns null when no form matches; in parse, the phrase after the task number
 * chooses the Kind.
 */
package app.qtwo.protocol

/**
 * Reads Prime's status line and the notifications sent from Prime addresses, whose local part
 * ends in `.prime`.
 */
object Prime {

    /** Whether [addr]'s local part ends in `.prime`. */
    fun isPrime(addr: String): Boolean = addr.substringBefore('@').endsWith(".prime")

    /** The last dot-separated part of the address's local part: `todo.prime@host.example` -> `prime`. */
    fun shortName(addr: String): String = addr.substringBefore('@').substringAfterLast('.')

    /** Prime's status: off, or on at [addr] for [rooms]. */
    data class State(
        val available: Boolean,
        val addr: String?,
        val rooms: List<String>,
        val today: Int,
        val daily: Int,
        val failing: Boolean,
    ) {
        // Prime counts as on only when an address was parsed; the off form always leaves addr
        // null.
        val on: Boolean get() = addr != null
    }

    /**
     * Read Prime's status line from a reply's text. `null` when the text is not such a line.
     */
    fun parseState(okText: String): State? {
        // Group 1 is empty unless the line ends with " available", so "prime off available" gives
        // available = true.
        Regex("^prime off( available)?$").find(okText)?.let {
            return State(it.groupValues[1].isNotEmpty(), null, emptyList(), 0, 0, false)
        }
        // Example: "prime a.prime@h on rooms=- today=2 daily=5 ok" gives no rooms, today 2, daily
        // 5 and not failing, while rooms=x,y gives [x, y].
        val m = Regex("^prime (\\S+) on rooms=(\\S+) today=(\\d+) daily=(\\d+) (ok|failing)$")
            .find(okText) ?: return null
        val g = m.groupValues
        return State(
            available = true,
            addr = g[1],
            rooms = if (g[2] == "-") emptyList() else g[2].split(','),
            today = g[3].toInt(),
            daily = g[4].toInt(),
            failing = g[5] == "failing",
        )
    }

    /** What Prime is telling the user about one of their tasks. */
    enum class Kind { Assigned, Done, Fix, Late, Cancelled }

    data class Event(
        /** The number of the task it concerns. */
        val task: Int,
        val kind: Kind,
        /** The agent named in the notification, if any. */
        val agent: String?,
        /** The line the user reads. */
        val summary: String,
    )

    /**
     * Read a message body as one of Prime's notifications, or null for anything else.
     *
     * Only messages from a Prime address are read.
     */
    fun parse(from: String, text: String): Event? {
        if (!isPrime(from)) return null
        val body = text.trim()
        /**
         * The whole trimmed body must match, final period included.
         */
        Regex("""^T-(\d+) done \(msg \d+\)\.$""").find(body)?.let {
            return Event(it.groupValues[1].toInt(), Kind.Done, null, "done")
        }
        val m = Regex("""^@(\S+@\S+) T-(\d+)(: | isn't done yet\. | was due at | is cancelled)""")
            .find(body) ?: return null
        val agent = m.groupValues[1]
        val task = m.groupValues[2].toInt()
        /**
         * This is the text after the matched phrase, up to the first newline. Only Assigned and
         * Fix use it, and Fix falls back to a default when it is empty.
         */
        val first = body.substring(m.range.last + 1).substringBefore('\n').trim()
        return when (m.groupValues[3]) {
            " was due at " -> Event(task, Kind.Late, agent, "late, reminded")
            " isn't done yet. " -> Event(task, Kind.Fix, agent, first.ifEmpty { "asked to fix it" })
            ": " -> Event(task, Kind.Assigned, agent, first)
            else -> Event(task, Kind.Cancelled, agent, "cancelled")
        }
    }
}
