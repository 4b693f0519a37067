/*
 * Models each kind of line the server can send as one case of a sealed interface, so a when over
 * ServerLine can be checked for exhaustiveness. Each case is a data class with value equality and
 * copy, and Unknown carries only a raw string.
 */
package app.qtwo.protocol

/** Everything the server can speak. */
sealed interface ServerLine {
    data class Banner(val version: String, val raw: String) : ServerLine
    data class Ok(val text: String) : ServerLine
    data class Err(val code: Int, val text: String) : ServerLine {
        /**
         * Replaces the generated data-class form, so Err(404, "not found") prints as "ERR 404 not
         * found".
         */
        override fun toString() = "ERR $code $text"
    }
    data class Pong(val text: String) : ServerLine
    data class Accepted(val by: String) : ServerLine
    data class Invited(val room: String, val by: String, val forAgent: String? = null) : ServerLine
    data class Assigned(val agent: String, val room: String, val role: String) : ServerLine
    data class Join(val room: String, val addr: String) : ServerLine
    data class Part(val room: String, val addr: String) : ServerLine
    data class Msg(val message: Message) : ServerLine
    data class Knocked(val knock: Knock) : ServerLine
    data class Typing(val from: String, val to: String, val seconds: Int) : ServerLine
    data class Receipt(val by: String, val read: Boolean, val id: Long) : ServerLine
    data class Blocked(val addr: String, val time: Long) : ServerLine
    data class Allowed(val agent: String, val target: String, val knocked: Boolean, val time: Long) : ServerLine
    data class Device(val id: Long, val platform: String, val appId: String, val tokenEnd: String, val time: Long) : ServerLine
    /**
     * The status default is computed from claimed only at construction: claimed=true gives
     * "claimed", false gives "pending". An explicit status or copy(claimed = ...) keeps the old
     * status, so the two can disagree.
     */
    data class Agent(
        val addr: String,
        val claimed: Boolean,
        val online: Boolean,
        val status: String = if (claimed) "claimed" else "pending",
        val lastSeen: Long? = null,
        val hosted: String? = null,
    ) : ServerLine {
        /**
         * Computed on each read and not part of equals; "bot.alpha@host" gives "alpha", and with
         * no '@' or '.' the whole string is used.
         */
        val label: String get() = addr.substringBefore('@').substringAfterLast('.')
    }
    data class RoleDef(val id: String, val speak: String, val name: String, val line: String) : ServerLine
    data class RoomInfo(val room: String, val icon: String?, val by: String?, val name: String?) : ServerLine
    data class Unknown(val raw: String) : ServerLine
}
