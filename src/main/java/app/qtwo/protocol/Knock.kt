/*
 * A request to talk: someone knocked on a room, on this address or on one of its agents.
 */
package app.qtwo.protocol

/** A knock by [from] at [ts] (epoch seconds) on [room], with the note [body]. */
data class Knock(val room: String, val from: String, val ts: Long, val body: String) {
    /** What was knocked on: a room id or an address. */
    val target: String get() = room

    val isRoom: Boolean get() = target.startsWith('#')

    /** Whether the knock is aimed at one of [me]'s agents, `<myLocal>.<name>@<myDomain>`. */
    fun isForAgent(me: String): Boolean =
        target.substringAfterLast('@') == me.substringAfterLast('@') &&
            target.substringBefore('@').startsWith(me.substringBefore('@') + ".")
}
